package com.finance.palmfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Backup and restore of the whole database, on the device's storage (main menu) and on Google
 * Drive (SynchActivity, ExportCsvActivity upload) through the Drive stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupSyncTest {

	private final ContentResolver mCr = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void backupFromMenuWritesXmlAndShowsSuccess() throws Exception {
		PalmFinanceActivity main = Robolectric.buildActivity(PalmFinanceActivity.class).setup().get();

		shadowOf(main).clickMenuItem(R.id.backup_data);
		final AlertDialog done = waitForDialog();

		assertEquals(main.getString(R.string.title_backup_succes), shadowOf(done).getTitle());
		File[] files = backups();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("palm_\\d\\d-\\d\\d-\\d{4}_\\d{6}\\.xml"));
		String xml = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		assertTrue(xml.contains("<palmfinance>"));
		assertTrue(xml.contains("Account in USD"));
	}

	@Test
	public void restoreListsNewestFirstAndKeepsTransferTemplateCurrencies() throws Exception {
		ContentValues pattern = new ContentValues();
		pattern.put("out", 2);
		pattern.put("account_s", 2);
		pattern.put("account_r", 3);
		pattern.put("curr_s", 3);
		pattern.put("curr_r", 5);
		pattern.put("summa_s", 100.0);
		pattern.put("summa_r", 90.0);
		pattern.put("descr", "USD to EUR");
		mCr.insert(DbProvider.CONTENT_PATTERN_URI, pattern);
		PalmFinanceActivity main = Robolectric.buildActivity(PalmFinanceActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.backup_data);
		AlertDialog done = waitForDialog();
		done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		File newest = backups()[0];
		File older = new File(newest.getParentFile(), "palm_01-01-2020_000000.xml");
		Files.write(older.toPath(), "<palmfinance></palmfinance>".getBytes("UTF-8"));
		older.setLastModified(newest.lastModified() - 86400000L);
		// after the backup the data change: the template and an account go
		mCr.delete(DbProvider.CONTENT_PATTERN_URI, null, null);
		mCr.delete(DbProvider.CONTENT_ACC_URI, "_id = 3", null);

		shadowOf(main).clickMenuItem(R.id.restore_data);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = choose.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals(newest.getName(), items.getItem(0));
		assertEquals(older.getName(), items.getItem(1));
		choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog restored = waitForDialog(done, choose);

		assertEquals(main.getString(R.string.menu_restore), shadowOf(restored).getTitle());
		assertEquals(3, count(DbProvider.CONTENT_ACC_URI, null));
		Cursor c = mCr.query(DbProvider.CONTENT_PATTERN_URI, new String[] {"curr_s", "curr_r", "descr"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("USD to EUR", c.getString(2));
		assertEquals(3, c.getInt(0));
		assertEquals(5, c.getInt(1));
		c.close();
	}

	// the palm_*.xml backups on the storage, newest first
	private static File[] backups() {
		File dir = new File(Environment.getExternalStorageDirectory(), "PALMFINANCE");
		File[] files = dir.listFiles((d, name) -> name.startsWith("palm_") && name.endsWith(".xml"));
		assertNotNull(files);
		java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		return files;
	}

	private int count(android.net.Uri uri, String where) {
		Cursor c = mCr.query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	// the result dialog that the backup/restore task shows when it ends (not one of those before)
	private static AlertDialog waitForDialog(final AlertDialog... before) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && !(d instanceof ProgressDialog) && d.isShowing()
						&& !java.util.Arrays.asList(before).contains(d);
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Runs the main looper until the condition holds: the app's work runs on AsyncTask and plain
	 * threads that post their results back to it. Fails after 60 s.
	 */
	static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}
}
