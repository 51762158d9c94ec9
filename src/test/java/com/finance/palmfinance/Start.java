package com.finance.palmfinance;

import com.finance.palmfinance.drive.DriveStandIn;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README "Start"): starts the Drive stand-in, then runs StartScreen, which opens
 * the app in Robolectric as the launcher does, prints the main screen and saves target/start.png.
 * Run with: mvn -q test-compile exec:exec
 */
public class Start {

	public static void main(String[] args) throws Exception {
		DriveStandIn drive = new DriveStandIn();
		drive.start();
		System.setProperty("palmfinance.drive.url", drive.getUrl());
		Result result;
		try {
			result = new JUnitCore().run(StartScreen.class);
		} finally {
			drive.stop();
		}
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
