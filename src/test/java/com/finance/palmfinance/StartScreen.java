/*
 * Opens the app the way the launcher does and reports what its first screen shows.
 * PasswordActivity is built from a MAIN/LAUNCHER intent, the activity it starts is built as the
 * main screen, and the main looper is drained. The title, the page titles and the rows of two
 * pages are then printed, and the window is drawn into target/start.png. AsyncTask background work
 * is forced to run inline, so the lists already hold their rows when they are read. printRows
 * finds each page's fragment by its ViewPager tag, and texts walks each row's view tree, joining
 * the visible, non-empty texts.
 */
package com.finance.palmfinance;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Run by Start (not a test: surefire runs only *Test classes). Opens PasswordActivity with the
 * launcher intent, follows it to the main screen, prints what the screen shows and saves a
 * screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		// Lists load through AsyncTask: run each background part when its task is started.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), PasswordActivity.class);
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class, launcher).setup().get();
		// This expects no stored password: otherwise the lock screen starts nothing, next is null
		// and the following line throws NullPointerException.
		Intent next = shadowOf(lock).getNextStartedActivity();
		System.out.println("Launcher: PasswordActivity started " + next.getComponent().getShortClassName());
		PalmFinanceActivity main = Robolectric.buildActivity(PalmFinanceActivity.class, next).setup().get();
		// Draining the looper runs work posted to the main thread, such as AsyncTask results,
		// before any view is read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title: " + main.getTitle() + " (action bar: " + main.getActionBar().getTitle() + ")");
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		PagerAdapter pages = pager.getAdapter();
		StringBuilder titles = new StringBuilder();
		// Titles are joined with ", " and no leading separator; three pages print as "A, B, C".
		for (int i = 0; i < pages.getCount(); i++)
			titles.append(i == 0 ? "" : ", ").append(pages.getPageTitle(i));
		System.out.println("Pages: " + titles);
		// The current page is printed, then page 1; when page 1 is the current page it appears
		// twice. Page 1 is found only if its fragment has already been created.
		printRows(main, pages, pager.getCurrentItem());
		printRows(main, pages, 1);

		View decor = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap throws
		// IllegalArgumentException if either side is zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream fails if the target
		// folder does not exist.
		File png = new File("target/start.png");
		OutputStream out = new FileOutputStream(png);
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	/** Prints the rows of one page's list, each as its texts joined by " | ". */
	private static void printRows(PalmFinanceActivity main, PagerAdapter pages, int page) {
		// FragmentPagerAdapter tags its fragments "android:switcher:" + view id + ":" + position,
		// so page 1 is looked up as android:switcher:<viewpager id>:1. A page whose fragment does
		// not exist gives null here.
		View view = main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page).getView();
		ListView list = (ListView) view.findViewById(android.R.id.list);
		System.out.println(pages.getPageTitle(page) + " page (" + list.getCount() + " rows):");
		for (int i = 0; i < list.getCount(); i++) {
			StringBuilder row = new StringBuilder();
			// A null convertView makes the adapter build a fresh row for every position, whether
			// or not that row is on screen.
			texts(list.getAdapter().getView(i, null, list), row);
			System.out.println("  " + row);
		}
	}

	/**
	 * Walks the tree depth-first, parent before children, so texts print in layout order. Only
	 * each TextView's own visibility is checked, and buttons count as TextViews.
	 */
	private static void texts(View v, StringBuilder row) {
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
			row.append(row.length() > 0 ? " | " : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), row);
	}
}
