/*
 * Tests backup and restore to device storage and to Google Drive, and synchronisation between two
 * devices. DriveService is pointed at a local DriveStandIn through the palmfinance.drive.url
 * property, which is set before each test and cleared after it. The app does its work on
 * AsyncTasks and threads, so every step that starts work is followed by waitUntil, waitForDialog
 * or toastAfter. These spin the main looper until a dialog or toast marks the end of that work.
 * The sync test keeps two DbProvider instances and swaps which one answers the app's authority,
 * together with each device's synch preferences.
 */
package com.finance.palmfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.finance.palmfinance.drive.DriveService;
import com.finance.palmfinance.drive.DriveStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Backup and restore of the whole database, on the device's storage (main menu) and on Google
 * Drive (SynchActivity, ExportCsvActivity upload) through the Drive stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupSyncTest {

	/**
	 * This account is registered with AccountManager and stored as the chosen account.
	 */
	private static final String ACCOUNT = "user@example.com";

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ContentResolver mCr = mApp.getContentResolver();
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	/**
	 * A new DriveStandIn is started for every test, so Drive holds no folders or files at the
	 * start.
	 */
	private DriveStandIn mDrive;

	@Before
	public void startDrive() throws Exception {
		mDrive = new DriveStandIn();
		mDrive.start();
		// This has to be set before any DriveService is built, because the constructor reads the
		// property once.
		System.setProperty("palmfinance.drive.url", mDrive.getUrl());
		// the device has a Google account
		shadowOf(AccountManager.get(mApp)).addAccount(new Account(ACCOUNT, "com.google"));
	}

	@After
	public void stopDrive() {
		// Clearing it sends any DriveService built afterwards back to Drive's own address.
		System.clearProperty("palmfinance.drive.url");
		mDrive.stop();
	}

	@Test
	public void backupFromMenuWritesXmlAndShowsSuccess() throws Exception {
		PalmFinanceActivity main = Robolectric.buildActivity(PalmFinanceActivity.class).setup().get();

		// The backup runs in the background. waitForDialog returns once its result dialog is
		// showing.
		shadowOf(main).clickMenuItem(R.id.backup_data);
		final AlertDialog done = waitForDialog();

		assertEquals(main.getString(R.string.title_backup_succes), shadowOf(done).getTitle());
		File[] files = backups();
		assertEquals(1, files.length);
		// The name is palm_, then groups of two, two and four digits, then six digits, ending in
		// .xml.
		assertTrue(files[0].getName().matches("palm_\\d\\d-\\d\\d-\\d{4}_\\d{6}\\.xml"));
		String xml = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
		assertTrue(xml.contains("<palmfinance>"));
		assertTrue(xml.contains("Account in USD"));
	}

	@Test
	public void restoreListsNewestFirstAndKeepsTransferTemplateCurrencies() throws Exception {
		// A transfer template (out = 2) from account 2 in USD to account 3 in EUR. The restore has
		// to keep its currencies, 3 and 5.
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
		// Dismissing the success dialog keeps it from standing in front of the restore list.
		done.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		File newest = backups()[0];
		// A second, older backup. Its modification time is set one day (86 400 000 ms) before the
		// real one, so the restore list has to show it second.
		File older = new File(newest.getParentFile(), "palm_01-01-2020_000000.xml");
		Files.write(older.toPath(), "<palmfinance></palmfinance>".getBytes("UTF-8"));
		older.setLastModified(newest.lastModified() - 86400000L);
		// after the backup the data change: the template and an account go
		mCr.delete(DbProvider.CONTENT_PATTERN_URI, null, null);
		// Deleting account 3 leaves two accounts. The restore has to bring back all three.
		mCr.delete(DbProvider.CONTENT_ACC_URI, "_id = 3", null);

		shadowOf(main).clickMenuItem(R.id.restore_data);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = choose.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals(newest.getName(), items.getItem(0));
		assertEquals(older.getName(), items.getItem(1));
		// No item is clicked, so the restore uses the dialog's preselected entry. Only the newest
		// file holds the three accounts.
		choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The two earlier dialogs are passed in, so the wait ends on the restore's result and not
		// on a dialog already seen.
		AlertDialog restored = waitForDialog(done, choose);

		assertEquals(main.getString(R.string.menu_restore), shadowOf(restored).getTitle());
		assertEquals(3, count(DbProvider.CONTENT_ACC_URI, null));
		Cursor c = mCr.query(DbProvider.CONTENT_PATTERN_URI, new String[] {"curr_s", "curr_r", "descr", "category_s"}, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("USD to EUR", c.getString(2));
		assertEquals(3, c.getInt(0));
		assertEquals(5, c.getInt(1));
		// empty columns come back empty, not as the text "null"
		assertTrue(c.isNull(3));
		c.close();
		// After the restore, every account has an empty synch column.
		assertEquals(3, count(DbProvider.CONTENT_ACC_URI, "synch IS NULL"));
	}

	@Test
	public void firstDriveActionAsksForAccountThenGoesOn() throws Exception {
		final SynchActivity synch = Robolectric.buildActivity(SynchActivity.class).setup().get();

		// No account name is stored, so the first Drive action starts the account picker. The test
		// answers it as the picker would, with the account's name.
		synch.findViewById(R.id.btn_backup).performClick();
		waitUntil(() -> shadowOf(synch).peekNextStartedActivityForResult() != null);
		Intent picker = shadowOf(synch).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.getAction());
		shadowOf(synch).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

		// The chosen name is saved under "accountName", which later Drive actions read instead of
		// asking again.
		assertEquals(ACCOUNT, mPrefs.getString("accountName", null));
		AlertDialog name = waitForDialog();
		assertEquals(synch.getString(R.string.title_enter_file_name), shadowOf(name).getTitle());
		// The PalmFinance_Synch folder has to exist on Drive by the time the name dialog shows.
		assertNotNull(new DriveService(mApp, ACCOUNT).getFolderId("PalmFinance_Synch"));
	}

	@Test
	public void driveBackupUnderTypedNameAndRestoreIt() throws Exception {
		// Storing the account name up front means no picker is started.
		mPrefs.edit().putString("accountName", ACCOUNT).commit();
		// a top-level group: no parent
		ContentValues group = new ContentValues();
		group.put("descr", "Home");
		group.put("out", 1);
		group.put("is_group", 1);
		// The group is inserted with no parent column, so the restore has to bring it back with
		// parent NULL.
		mCr.insert(DbProvider.CONTENT_CAT_URI, group);
		SynchActivity synch = Robolectric.buildActivity(SynchActivity.class).setup().get();
		synch.findViewById(R.id.btn_backup).performClick();
		AlertDialog backup = waitForDialog();
		((EditText) shadowOf(backup).getView()).setText("before_trip");
		// toastAfter clicks OK on the name dialog and waits for the toast that ends the upload.
		assertEquals(synch.getString(R.string.toast_base_uploaded_success), toastAfter(backup.getButton(AlertDialog.BUTTON_POSITIVE)));

		DriveService ds = new DriveService(mApp, ACCOUNT);
		// The typed name is stored on Drive with ".xml" added, inside the synch folder.
		assertNotNull(ds.getFileInFolder("before_trip.xml", ds.getFolderId("PalmFinance_Synch"), "text/xml"));
		mCr.delete(DbProvider.CONTENT_ACC_URI, "_id = 3", null);

		synch.findViewById(R.id.btn_restore).performClick();
		AlertDialog restore = waitForDialog(backup);
		((EditText) shadowOf(restore).getView()).setText("before_trip");
		assertEquals(synch.getString(R.string.toast_base_downloaded_success), toastAfter(restore.getButton(AlertDialog.BUTTON_POSITIVE)));
		assertEquals(3, count(DbProvider.CONTENT_ACC_URI, null));
		// Besides the deleted account, the parentless group comes back with a NULL parent.
		assertEquals(1, count(DbProvider.CONTENT_CAT_URI, "descr = 'Home' AND parent IS NULL"));
	}

	@Test
	public void driveRestoreThatCannotBeWrittenKeepsTheData() throws Exception {
		mPrefs.edit().putString("accountName", ACCOUNT).commit();
		DriveService ds = new DriveService(mApp, ACCOUNT);
		// The folder and the file are put on Drive directly. The restore then finds a backup whose
		// two rows carry the same _id.
		ds.createFolder(null, "PalmFinance_Synch");
		// a backup holding the same row twice
		String row = "<row target_table=\"ref_currency\" _id=\"1\" num_code=\"643\" char_code=\"RUB\" uid=\"u1\"/>";
		File file = new File(mApp.getFilesDir(), "twice.xml");
		Files.write(file.toPath(), ("<palmfinance_synch>" + row + row + "</palmfinance_synch>").getBytes("UTF-8"));
		ds.uploadFile("twice.xml", "", ds.getFolderId("PalmFinance_Synch"), "text/xml", file.getPath());
		SynchActivity synch = Robolectric.buildActivity(SynchActivity.class).setup().get();

		synch.findViewById(R.id.btn_restore).performClick();
		AlertDialog restore = waitForDialog();
		((EditText) shadowOf(restore).getView()).setText("twice");
		String toast = toastAfter(restore.getButton(AlertDialog.BUTTON_POSITIVE));

		// Any toast but the success one passes, so the failure text itself is not pinned down.
		assertTrue(toast, !toast.equals(synch.getString(R.string.toast_base_downloaded_success)));
		// The seed data remains: three accounts and six currencies.
		assertEquals(3, count(DbProvider.CONTENT_ACC_URI, null));
		assertEquals(6, count(DbProvider.CONTENT_CURR_URI, null));
	}

	@Test
	public void driveButtonsWithoutNetworkShowToast() throws Exception {
		mPrefs.edit().putString("accountName", ACCOUNT).commit();
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// This leaves no active network.
		shadowOf(cm).setActiveNetworkInfo(null);
		SynchActivity synch = Robolectric.buildActivity(SynchActivity.class).setup().get();

		// Each of the three Drive buttons is expected to stop with the same network toast.
		for (int id : new int[] {R.id.btn_synch, R.id.btn_backup, R.id.btn_restore})
			assertEquals(synch.getString(R.string.toast_error_access_net), toastAfter(synch.findViewById(id)));
		// Nothing reached Drive, so the synch folder was never made.
		assertEquals(null, new DriveService(mApp, ACCOUNT).getFolderId("PalmFinance_Synch"));
	}

	@Test
	public void exportCsvUploadLandsInDriveFolder() throws Exception {
		mPrefs.edit().putString("accountName", ACCOUNT).commit();
		PalmFinanceActivity main = Robolectric.buildActivity(PalmFinanceActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.export_csv);
		// The export screen is started with a plain intent, not for a result.
		ExportCsvActivity export = Robolectric.buildActivity(ExportCsvActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		((EditText) export.findViewById(R.id.edit_filename)).setText("operations");
		assertEquals(export.getString(R.string.toast_file_success_uploaded), toastAfter(export.findViewById(R.id.button_gdocs)));

		DriveService ds = new DriveService(mApp, ACCOUNT);
		String folder = ds.getFolderId("PalmFinance_Export");
		assertNotNull(folder);
		// The first file listed in the export folder has to be the typed name with ".csv" added.
		assertEquals("operations.csv", ds.getFileList("'" + folder + "' in parents and trashed = false").get(0).getTitle());
	}

	@Test
	public void syncCarriesOperationsBetweenTwoDevices() throws Exception {
		// def_acc is set to 2, and the shared preferences stay the same across both devices.
		mPrefs.edit().putString("accountName", ACCOUNT).putString("def_acc", "2").commit();
		// Device A uses the provider the app already registered. Device B gets a new provider over
		// a database in a folder of its own.
		Device a = new Device("deviceA", (DbProvider) mCr.acquireContentProviderClient(DbProvider.AUTHORITY).getLocalContentProvider());
		Device b = new Device("deviceB", newDatabase("deviceB"));
		String done = mApp.getString(R.string.toast_synch_completed);

		use(a);
		addOperation("Lunch", "100");
		addOperation("Dinner", "50");
		addOperation("Cinema", "40");
		addOperation("Bus", "10");
		// A's first sync uploads its file, backup_palm_deviceA.xml, named after its deviceId.
		assertEquals(done, sync());
		DriveService ds = new DriveService(mApp, ACCOUNT);
		String folder = ds.getFolderId("PalmFinance_Synch");
		assertNotNull(ds.getFileInFolder("backup_palm_deviceA.xml", folder, "text/xml"));

		use(b);
		// B starts with no operations. Its first sync pulls A's four, and expenses are stored
		// negative, so 100 reads -100.
		assertEquals(0, count(DbProvider.CONTENT_OPER_URI, null));
		assertEquals(done, sync());
		assertEquals(-100.0, sum("Lunch"), 0.0);
		// changes on both devices before either synchronises again
		addOperation("Taxi", "30");
		journalAction("Cinema", R.string.menu_edit);
		journalAction("Bus", R.string.menu_delete);
		// Confirms the delete dialog that journalAction left open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		use(a);
		journalAction("Lunch", R.string.menu_edit);
		journalAction("Dinner", R.string.menu_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A uploads its edit of Lunch to 120 and its deletion of Dinner. B has not yet uploaded
		// Taxi, Cinema or Bus.
		assertEquals(done, sync());

		use(b);
		assertEquals(done, sync());
		// After B's second sync, both sides' edits show as -120, and both deletions are gone.
		assertEquals(-120.0, sum("Cinema"), 0.0);
		assertEquals(-120.0, sum("Lunch"), 0.0);
		assertEquals(0, count(DbProvider.CONTENT_OPER_URI, "descr IN ('Dinner', 'Bus')"));
		use(a);
		assertEquals(done, sync());
		// A's next sync brings B's changes, so both databases now hold the same rows.
		assertEquals(-30.0, sum("Taxi"), 0.0);
		assertEquals(-120.0, sum("Cinema"), 0.0);
		assertEquals(-120.0, sum("Lunch"), 0.0);
		assertEquals(0, count(DbProvider.CONTENT_OPER_URI, "descr IN ('Dinner', 'Bus')"));
		// no operation sets plan: it stays empty on both ways, backup and changes
		assertEquals(0, count(DbProvider.CONTENT_OPER_URI, "plan IS NOT NULL"));
	}

	/** One of the two devices: its id and its own database. */
	private static class Device {
		final String id;
		final DbProvider db;
		/**
		 * Holds this device's own copy of the firstSynch preference while the other device is in
		 * use.
		 */
		boolean firstSynch = true;

		Device(String id, DbProvider db) {
			this.id = id;
			this.db = db;
		}
	}

	private Device mDevice;

	// switches the app to this device: its database and its synch preferences
	private void use(Device device) {
		// Both devices share one preferences file, so the outgoing device's firstSynch flag is
		// saved before the other's is written.
		if (mDevice != null)
			mDevice.firstSynch = mPrefs.getBoolean("firstSynch", true);
		// Points the app's authority at this device's provider, so every later query and insert
		// goes to its database.
		ShadowContentResolver.registerProviderInternal(DbProvider.AUTHORITY, device.db);
		mPrefs.edit().putString("deviceId", device.id).putBoolean("firstSynch", device.firstSynch).commit();
		mDevice = device;
	}

	// a fresh install's database, in a folder of its own
	private DbProvider newDatabase(final String name) {
		final File dir = new File(mApp.getFilesDir(), name);
		dir.mkdirs();
		DbProvider db = new DbProvider();
		ProviderInfo info = new ProviderInfo();
		info.authority = DbProvider.AUTHORITY;
		// getDatabasePath is overridden, so the provider's database file goes under
		// filesDir/<name> instead of the app's database directory. This keeps device B's data
		// apart from A's.
		db.attachInfo(new ContextWrapper(mApp) {
			@Override
			public File getDatabasePath(String file) {
				return new File(dir, file);
			}
		}, info);
		return db;
	}

	private String sync() throws Exception {
		SynchActivity synch = Robolectric.buildActivity(SynchActivity.class).setup().get();
		// Each sync builds a new SynchActivity and returns the toast that ends its work.
		return toastAfter(synch.findViewById(R.id.btn_synch));
	}

	// a new expense on the default account, as the Operations page's add action opens the editor
	private void addOperation(String descr, String sum) {
		Intent intent = new Intent(mApp, EditOperationActivity.class).putExtra("type_transaction", 1).putExtra("in_out", 1);
		EditOperationActivity edit = Robolectric.buildActivity(EditOperationActivity.class, intent).setup().get();
		((EditText) edit.findViewById(R.id.edit_f_descr)).setText(descr);
		((EditText) edit.findViewById(R.id.edit_f_sum)).setText(sum);
		edit.findViewById(R.id.button_ok).performClick();
		// The editor finishes only when the save passes its checks, so a refused save fails here.
		assertTrue(edit.isFinishing());
	}

	// picks an item of the QuickAction popup of a journal row; "Edit" sets the sum to 120
	private void journalAction(final String descr, int item) throws Exception {
		// A new main screen reloads the journal. Its list fills asynchronously, so the test waits
		// until the row appears.
		PalmFinanceActivity main = Robolectric.buildActivity(PalmFinanceActivity.class).setup().get();
		ListView list = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof OperationFragment)
				list = ((OperationFragment) f).getListView();
		final ListView journal = list;
		waitUntil(() -> row(journal, descr) >= 0);
		int pos = row(journal, descr);
		// Calling performItemClick with a newly made row view triggers the app's item listener as
		// a tap would, and opens the QuickAction popup.
		journal.performItemClick(journal.getAdapter().getView(pos, null, journal), pos, journal.getAdapter().getItemId(pos));
		PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
		click(popup.getContentView(), main.getString(item));
		if (item == R.string.menu_edit) {
			EditOperationActivity edit = Robolectric.buildActivity(EditOperationActivity.class,
					shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
			((EditText) edit.findViewById(R.id.edit_f_sum)).setText("120");
			edit.findViewById(R.id.button_ok).performClick();
			assertTrue(edit.isFinishing());
		}
	}

	private static int row(ListView list, String descr) {
		ListAdapter adapter = list.getAdapter();
		// The adapter may still be null while the list loads, and the search then reports -1.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Cursor c = (Cursor) adapter.getItem(i);
			if (descr.equals(c.getString(c.getColumnIndex("descr"))))
				return i;
		}
		return -1;
	}

	/**
	 * Searches depth-first for a TextView with exactly this text. The first match whose
	 * performClick returns true stops the search.
	 */
	private static boolean click(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view.performClick();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (click(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private double sum(String descr) {
		Cursor c = mCr.query(DbProvider.CONTENT_OPER_URI, new String[] {"summa"}, "descr = ?", new String[] {descr}, null);
		// Exactly one row with this description has to exist, so a sync that duplicated rows fails
		// here.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		double sum = c.getDouble(0);
		c.close();
		return sum;
	}

	// clicks the view and waits for the toast that the work it starts ends with
	private static String toastAfter(View view) throws Exception {
		// The count is taken before the click, so only a toast shown after it ends the wait.
		final int shown = ShadowToast.shownToastCount();
		view.performClick();
		waitUntil(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	// the palm_*.xml backups on the storage, newest first
	private static File[] backups() {
		File dir = new File(Environment.getExternalStorageDirectory(), "PALMFINANCE");
		// Only palm_*.xml files count. Sorting by modification time, newest first, puts a file one
		// day older second.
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
				// Progress dialogs are skipped, and so is any dialog passed in as seen before. The
				// wait ends on the new result dialog.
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
			// Each round drains the main looper and then checks the condition. The 10 ms sleep
			// gives the background threads time between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
		}
	}
}
