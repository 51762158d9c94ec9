/*
 * Runs DriveService against a local DriveStandIn server. Before each test a server is started and
 * the palmfinance.drive.url system property is pointed at it; after the test the property is
 * cleared and the server stopped. The property is set before any DriveService is made. The sync
 * test walks the whole path: folder lookup and creation, two uploads, a filtered listing, a
 * download, a lookup by name and a deletion.
 */
package com.finance.palmfinance.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveServiceTest {

	private DriveStandIn mDrive;
	private Context mContext;

	@Before
	public void setUp() throws IOException {
		mDrive = new DriveStandIn();
		mDrive.start();
		System.setProperty("palmfinance.drive.url", mDrive.getUrl());
		mContext = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		System.clearProperty("palmfinance.drive.url");
		mDrive.stop();
	}

	@Test
	public void synchFilesGoThroughTheAppFolder() throws IOException {
		// A Google-type account is registered with the shadow AccountManager so the name handed to
		// DriveService exists on the device.
		shadowOf(AccountManager.get(mContext)).addAccount(new Account("user@example.com", "com.google"));
		DriveService ds = new DriveService(mContext, "user@example.com");

		// A folder that has not been made yet gives null, not an exception.
		assertNull(ds.getFolderId("PalmFinance_Synch"));
		ds.createFolder(null, "PalmFinance_Synch");
		String folderId = ds.getFolderId("PalmFinance_Synch");
		assertNotNull(folderId);

		byte[] peer = "<palmfinance_synch>peer's change</palmfinance_synch>".getBytes("UTF-8");
		ds.uploadFile("synch_palm_deviceA_01012024120000.xml", "The Palm finance xml export", folderId, "text/xml", temp("own".getBytes("UTF-8")));
		ds.uploadFile("synch_palm_deviceB_01012024120000.xml", "The Palm finance xml export", folderId, "text/xml", temp(peer));

		// The query drops this device's own file by title and keeps only non-trashed files in the
		// folder, so only the peer's upload should come back.
		List<File> gfiles = ds.getFileList("mimeType='text/xml' and title contains 'synch_palm_' and not title contains 'deviceA"
				+ "' and '" + folderId + "' in parents and trashed = false");
		assertEquals(1, gfiles.size());
		File gfile = gfiles.get(0);
		assertEquals("synch_palm_deviceB_01012024120000.xml", gfile.getTitle());
		assertNotNull(gfile.getModifiedDate());
		// The download must return exactly the bytes uploaded from the temp file.
		assertArrayEquals(peer, read(ds.downloadFile(gfile)));

		assertEquals(gfile.getId(), ds.getFileInFolder("synch_palm_deviceB_01012024120000.xml", folderId, "text/xml").getId());
		ds.deleteFile(gfile.getId());
		// After deletion, a lookup by name in the folder gives null.
		assertNull(ds.getFileInFolder("synch_palm_deviceB_01012024120000.xml", folderId, "text/xml"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void noAccountAsksForOne() throws IOException {
		// A null account name is expected to end in IllegalArgumentException, which
		// android.accounts.Account throws for an empty name.
		new DriveService(mContext, null).getFolderId("PalmFinance_Synch");
	}

	/**
	 * uploadFile takes a path, so the bytes are written to a temp file that is removed when the
	 * JVM exits.
	 */
	private static String temp(byte[] bytes) throws IOException {
		java.io.File file = java.io.File.createTempFile("drive", ".xml");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
		return file.getAbsolutePath();
	}

	/**
	 * Copies in 1 KB chunks until read signals the end with -1, then closes the stream.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
