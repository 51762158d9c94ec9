/*
 * Drives the reports, report filter, expense chart and CSV export through real activities under
 * Robolectric, against operations inserted through the app's content provider. AsyncTask work is
 * parked on a paused executor, and settle() drains it together with the main looper, so each test
 * calls settle() after any action that reloads data. Activities are never launched by Robolectric
 * itself: each helper reads the intent the previous screen started and builds that activity from
 * it. Filter results are handed back with receiveResult, which stands in for the platform's result
 * delivery.
 */
package com.finance.palmfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import org.achartengine.GraphicalActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Issue 6: the reports, the filter, the chart and the CSV export, each started from the main screen's
 * menu. The operations fall in March 2024, the report period the user chose last time
 * (date_s_chart/date_e_chart, as ParamsActivity saves it); the default currency is the first, RUB.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

	/**
	 * Every AsyncTask queues its background work here instead of running it, so nothing happens
	 * until settle() calls runAll().
	 */
	private final PausedExecutorService mBackground = new PausedExecutorService();

	@Before
	public void setUp() {
		// Must come before any activity is built, or its first load would run on the real executor
		// and escape settle().
		ShadowPausedAsyncTask.overrideExecutor(mBackground);
		// commit() writes synchronously, so the report period is already stored when an activity
		// reads it in onCreate.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("date_s_chart", "2024-03-01 00:00:00")
				.putString("date_e_chart", "2024-03-31 23:59:59").commit();
	}

	/**
	 * Cash opens at 100 from the February salary, then 100+200-30 = 270 on 05.03, 270-20 = 250,
	 * 250-100 = 150. Card has no March operations and keeps its 50. The USD and April operations
	 * are left out. Total opening is 100+50 = 150 and closing is 150+50 = 200.
	 */
	@Test
	public void balancesByDayAndByMonth() {
		operations();
		Activity report = fromMenu(R.id.rep_bal_dates);

		assertEquals("Period: from 01.03.2024 to 31.03.2024", text(report, R.id.text_selection1));
		assertEquals("Currency: RUB", text(report, R.id.text_selection2));
		assertEquals(list(
				"Date|Account|Opening balance|Debit|Credit|Closing balance",
				"01.03.2024|Card|50.00|0.00|0.00|50.00",
				"05.03.2024|Cash|100.00|200.00|-30.00|270.00",
				"12.03.2024|Cash|270.00|0.00|-20.00|250.00",
				"20.03.2024|Cash|250.00|0.00|-100.00|150.00",
				"Total||150.00|200.00|-150.00|200.00"), rows(report));

		((Spinner) report.findViewById(R.id.spinnerDateGroup)).setSelection(1);
		// Changing the grouping spinner reloads the table in the background, so the rows are read
		// only after draining.
		settle();
		assertEquals(list(
				"Date|Account|Opening balance|Debit|Credit|Closing balance",
				"Mar, 2024|Cash|100.00|200.00|-150.00|150.00",
				"Mar, 2024|Card|50.00|0.00|0.00|50.00",
				"Total||150.00|200.00|-150.00|200.00"), rows(report));
	}

	@Test
	public void accountsByCategories() {
		// Cash nets 200-30-20-100 = 50, and Expenses is Car fuel -50 plus Rent -100. Card has no
		// March operations and gets no row.
		operations();
		Activity report = fromMenu(R.id.rep_acc_cat_period);

		assertEquals("Category: All", text(report, R.id.text_selection4));
		assertEquals(list(
				"Description|Amount",
				"Cash|50.00",
				"Income|200.00",
				"Salary|200.00",
				"Expenses|-150.00",
				"Car fuel|-50.00",
				"Rent|-100.00",
				"Total|50.00"), rows(report));
	}

	@Test
	public void accountsByCategoryGroups() {
		// Salary has no parent group, so its 200 appears under "<>"; Car fuel and Rent add up to
		// -150 under their group Home.
		operations();
		Activity report = fromMenu(R.id.rep_acc_group_cat_period);

		assertEquals(list(
				"Description|Amount",
				"Cash|50.00",
				"<>|200.00",
				"Home|-150.00",
				"Total|50.00"), rows(report));
	}

	@Test
	public void reportFilterKeepsSpacesInCategoryNames() {
		operations();
		Activity report = fromMenu(R.id.rep_acc_cat_period);

		// The first action button opens ParamsActivity for a result; the test builds it from the
		// requested intent and hands the result back by hand.
		actionButton(report, R.id.actionbar_reports, 0).performClick();
		Intent asked = shadowOf(report).getNextStartedActivityForResult().intent;
		ParamsActivity params = Robolectric.buildActivity(ParamsActivity.class, asked).setup().get();
		params.findViewById(R.id.button_cat).performClick();
		pick(1); // "     Car fuel", a child of the group Home
		assertEquals("'Car fuel'", text(params, R.id.button_cat));
		params.findViewById(R.id.button_ok).performClick();
		shadowOf(report).receiveResult(asked, shadowOf(params).getResultCode(), shadowOf(params).getResultIntent());
		// Only Cash's two fuel expenses remain, -30 and -20, giving -50 at every level.
		settle();

		assertEquals("Category: 'Car fuel'", text(report, R.id.text_selection4));
		assertEquals(list(
				"Description|Amount",
				"Cash|-50.00",
				"Expenses|-50.00",
				"Car fuel|-50.00",
				"Total|-50.00"), rows(report));
	}

	@Test
	public void reportFilterTakesTheTappedCurrency() {
		operations();
		Activity report = fromMenu(R.id.rep_bal_dates);

		actionButton(report, R.id.actionbar_reports, 0).performClick();
		Intent asked = shadowOf(report).getNextStartedActivityForResult().intent;
		ParamsActivity params = Robolectric.buildActivity(ParamsActivity.class, asked).setup().get();
		params.findViewById(R.id.button_curr).performClick();
		settle();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The click passes the child view, position 2 and id 3, so the selection must follow the
		// tapped row's id.
		items.performItemClick(items.getChildAt(2), 2, 3); // USD, the third row, id 3
		params.findViewById(R.id.button_ok).performClick();
		shadowOf(report).receiveResult(asked, shadowOf(params).getResultCode(), shadowOf(params).getResultIntent());
		settle();

		assertEquals("Currency: USD", text(report, R.id.text_selection2));
		List<String> rows = rows(report);
		// The only USD operation in March is the -500 expense, and nothing precedes it, so opening
		// is 0 and closing is 0-500.
		assertEquals("Total||0.00|0.00|-500.00|-500.00", rows.get(rows.size() - 1));
	}

	@Test
	public void operationsFilterRebuildsTheJournal() {
		operations();
		PalmFinanceActivity main = main();
		// The journal's own period has no fixture operations, so an empty list here shows the
		// filter alone fills it.
		assertEquals(0, journal(main).getCount()); // the journal's own period has no operations

		actionButton(main, R.id.actionbar_oper, 3).performClick();
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		ParamsActivity params = Robolectric.buildActivity(ParamsActivity.class, asked).setup().get();
		// DatePickerDialog months are zero-based, so 2 is March and the range is 1 to 31 March.
		date(params, R.id.button_date_s, 2024, 2, 1);
		date(params, R.id.button_date_e, 2024, 2, 31);
		((Spinner) params.findViewById(R.id.spinner_inout)).setSelection(2); // expense
		settle();
		params.findViewById(R.id.button_acc).performClick();
		pick(3); // Cash, after the three example accounts
		params.findViewById(R.id.button_ok).performClick();
		shadowOf(main).receiveResult(asked, shadowOf(params).getResultCode(), shadowOf(params).getResultIntent());
		settle();

		ListView journal = journal(main);
		// Cash has three March expenses (-30, -20, -100); the February and March salaries are
		// income and are excluded.
		assertEquals(3, journal.getCount());
		for (int i = 0; i < journal.getCount(); i++) {
			android.database.Cursor row = (android.database.Cursor) journal.getItemAtPosition(i);
			assertEquals("Cash", row.getString(row.getColumnIndex("acc_descr")));
			assertTrue(row.getDouble(row.getColumnIndex("summa")) < 0);
		}
		// Applying the filter also stores its start date under date_s, apart from the report
		// period keys.
		assertEquals("2024-03-01 00:00:00", PreferenceManager.getDefaultSharedPreferences(main).getString("date_s", null));
	}

	@Test
	public void reportToCsv() throws Exception {
		operations();
		Activity report = fromMenu(R.id.rep_acc_group_cat_period);

		actionButton(report, R.id.actionbar_reports, 1).performClick();
		// The second action button of a report opens the CSV export screen.
		ExportCsvActivity export = next(report, ExportCsvActivity.class);
		((EditText) export.findViewById(R.id.edit_filename)).setText("groups");
		((CheckBox) export.findViewById(R.id.checkBox_header_fields)).setChecked(true);
		((Spinner) export.findViewById(R.id.spinner_field_separator)).setSelection(1);
		((Spinner) export.findViewById(R.id.spinner_decimal_separator)).setSelection(1);
		// Spinner index 1 gives ';' as field separator and ',' as decimal mark, as the expected
		// text shows.
		settle();
		export.findViewById(R.id.button_sd).performClick();
		settle();

		assertEquals("The file was saved to the SD card", ShadowToast.getTextOfLatestToast());
		// The file starts with a byte-order mark, and each amount is followed by a space before
		// the line break.
		assertEquals("\uFEFFaccount;category;sum\n"
				+ "Cash;<>;200,00 \n"
				+ "Cash;Home;-150,00 \n", csv("groups"));
	}

	@Test
	public void operationsToCsv() throws Exception {
		// Currency id 3 is expected to print as "$" in the currency column.
		long cash = account("Cash", 3);
		long fuel = category("Car fuel", 0, 0);
		// The operations are dated by today() rather than March.
		operation(cash, fuel, 1, -12.5, today(), "fuel", "station");
		operation(cash, fuel, 0, 100, today(), "refund", "card");
		operation(cash, fuel, 1, -3, today(), "oil, filter", "the \"best\" one");
		PalmFinanceActivity main = main();

		shadowOf(main).clickMenuItem(R.id.export_csv);
		ExportCsvActivity export = next(main, ExportCsvActivity.class);
		((EditText) export.findViewById(R.id.edit_filename)).setText("operations");
		((CheckBox) export.findViewById(R.id.checkBox_header_fields)).setChecked(true);
		export.findViewById(R.id.button_sd).performClick();
		settle();

		// Default separators keep ',' between fields and print amounts as -12.5 or 100, without
		// forced decimals.
		String csv = csv("operations");
		assertTrue(csv, csv.startsWith("\uFEFFdate,type,account,category,sum,currency,description,full_description\n"));
		assertTrue(csv, csv.contains(today() + ",Expense,Cash,Car fuel,-12.5,$,fuel,station\n"));
		assertTrue(csv, csv.contains(today() + ",Income,Cash,Car fuel,100,$,refund,card\n"));
		// a field holding the separator or a quote is quoted
		assertTrue(csv, csv.contains(today() + ",Expense,Cash,Car fuel,-3,$,\"oil, filter\",\"the \"\"best\"\" one\"\n"));
	}

	@Test
	public void exportWithoutFileNameSaysSo() {
		operations();
		Activity report = fromMenu(R.id.rep_acc_group_cat_period);
		actionButton(report, R.id.actionbar_reports, 1).performClick();
		ExportCsvActivity export = next(report, ExportCsvActivity.class);

		export.findViewById(R.id.button_sd).performClick();
		settle();

		assertEquals("Enter a file name", ShadowToast.getTextOfLatestToast());
		// An empty name would have produced "PALMFINANCE/.csv", so its absence shows nothing was
		// written.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "PALMFINANCE/.csv").exists());
	}

	@Test
	public void expenseChartByCategoryAndByGroup() {
		// Rent is 100 of the 150 spent (66.67%) and Car fuel 50 (33.33%); with grouping both fold
		// into Home at 100%.
		operations();
		Activity chart = fromMenu(R.id.chart);

		chart.findViewById(R.id.button_out).performClick();
		assertEquals(list("Rent 66.67% 100.00 руб.: 100.0", "Car fuel 33.33% 50.00 руб.: 50.0"),
				slices(next(chart, GraphicalActivity.class)));

		((CheckBox) chart.findViewById(R.id.checkBox_GroupCategories)).setChecked(true);
		// Each click starts a new chart activity, which next() consumes from the started-activity
		// queue.
		chart.findViewById(R.id.button_out).performClick();
		assertEquals(list("Home 100% 150.00 руб.: 150.0"), slices(next(chart, GraphicalActivity.class)));
	}

	@Test
	public void chartWithoutDataSaysSo() {
		// No operations are inserted, so the income chart has nothing to draw for the stored
		// period.
		Activity chart = fromMenu(R.id.chart);

		chart.findViewById(R.id.button_in).performClick();

		assertNull(shadowOf(chart).getNextStartedActivity());
		// The toast ends with the raw period strings as stored in preferences.
		assertEquals(chart.getString(R.string.toast_not_data_period) + " 2024-03-01 00:00:00 - 2024-03-31 23:59:59",
				ShadowToast.getTextOfLatestToast());
	}

	// Accounts Cash and Card in RUB (id 1); categories Home (group) with Car fuel and Rent, and Salary.
	private void operations() {
		// February operations set opening balances, and the April one falls just outside the
		// period end.
		long cash = account("Cash", 1);
		long card = account("Card", 1);
		// This id is not created here; it relies on an account already present in the database.
		long usd = 2; // the example account in USD
		long home = category("Home", 1, 0);
		long fuel = category("Car fuel", 0, home);
		long rent = category("Rent", 0, home);
		long salary = category("Salary", 0, 0);
		operation(cash, salary, 0, 100, "2024-02-20 09:00:00", "old", "");
		operation(card, salary, 0, 50, "2024-02-25 09:00:00", "old", "");
		operation(cash, salary, 0, 200, "2024-03-05 10:00:00", "pay", "");
		operation(cash, fuel, 1, -30, "2024-03-05 18:00:00", "fuel", "");
		operation(cash, fuel, 1, -20, "2024-03-12 18:00:00", "fuel", "");
		operation(cash, rent, 1, -100, "2024-03-20 12:00:00", "rent", "");
		operation(usd, fuel, 1, -500, "2024-03-10 12:00:00", "other currency", "");
		operation(cash, salary, 0, 999, "2024-04-01 00:00:01", "next month", "");
	}

	/**
	 * Returns the new row id, parsed by insert() from the last segment of the returned URI.
	 */
	private static long account(String descr, int curr) {
		ContentValues cv = new ContentValues();
		cv.put("descr", descr);
		cv.put("curr", curr);
		cv.put("acc_color", 0);
		return insert(DbProvider.CONTENT_ACC_URI, cv);
	}

	/**
	 * A parent of 0 makes a top-level category; isGroup 1 marks a group that others can name as
	 * parent.
	 */
	private static long category(String descr, int isGroup, long parent) {
		ContentValues cv = new ContentValues();
		cv.put("descr", descr);
		cv.put("is_group", isGroup);
		cv.put("parent", parent);
		cv.put("cat_color", 0);
		return insert(DbProvider.CONTENT_CAT_URI, cv);
	}

	/**
	 * The operation's currency is copied from its account, so an account's operations all share
	 * its currency.
	 */
	private static void operation(long acc, long cat, int out, double sum, String date, String descr, String ldescr) {
		ContentValues cv = new ContentValues();
		cv.put("account", acc);
		cv.put("category", cat);
		cv.put("curr", currOf(acc));
		cv.put("out", out);
		cv.put("summa", sum);
		cv.put("creation_date", date);
		cv.put("descr", descr);
		cv.put("long_descr", ldescr);
		insert(DbProvider.CONTENT_OPER_URI, cv);
	}

	/**
	 * The whole SQL statement goes in the selection argument of the raw-query URI, and the first
	 * column of the first row is read. An unknown account id leaves the cursor empty and getString
	 * fails.
	 */
	private static String currOf(long acc) {
		android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(DbProvider.CONTENT_OPER_QUERY, null, "Select curr from ref_accounts where _id = " + acc, null, null);
		c.moveToFirst();
		String curr = c.getString(0);
		c.close();
		return curr;
	}

	/**
	 * Throws if the provider returns null instead of a row URI.
	 */
	private static long insert(Uri uri, ContentValues cv) {
		Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(uri, cv);
		return Long.parseLong(row.getLastPathSegment());
	}

	/**
	 * Gives noon on the current day, in the same format the fixture dates use.
	 */
	private static String today() {
		return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + " 12:00:00";
	}

	/**
	 * setup() runs the lifecycle through resume; settle() then lets its initial loads finish.
	 */
	private PalmFinanceActivity main() {
		PalmFinanceActivity main = Robolectric.buildActivity(PalmFinanceActivity.class).setup().get();
		settle();
		return main;
	}

	/**
	 * The started class is resolved by name so one helper can open any report or chart from the
	 * menu.
	 */
	private Activity fromMenu(int item) {
		PalmFinanceActivity main = main();
		shadowOf(main).clickMenuItem(item);
		Intent started = shadowOf(main).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) classOf(started);
		Activity activity = Robolectric.buildActivity(cls, started).setup().get();
		settle();
		return activity;
	}

	/**
	 * A missing class turns into a test failure rather than a checked exception.
	 */
	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Fails if the next started activity is not of the expected class.
	 */
	private <T extends Activity> T next(Activity from, Class<T> cls) {
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), started.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, started).setup().get();
		settle();
		return activity;
	}

	/**
	 * Running the main looper can queue more background tasks, so the loop repeats until none are
	 * left.
	 */
	private void settle() {
		do {
			mBackground.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (mBackground.hasQueuedTasks());
	}

	/**
	 * Counts only ImageButton children, so n is the zero-based index among action buttons, not
	 * among all children.
	 */
	private static ImageButton actionButton(Activity activity, int bar, int n) {
		ViewGroup actionBar = (ActionBar) activity.findViewById(bar);
		for (int i = 0; i < actionBar.getChildCount(); i++) {
			if (actionBar.getChildAt(i) instanceof ImageButton && n-- == 0)
				return (ImageButton) actionBar.getChildAt(i);
		}
		throw new AssertionError("no action " + n);
	}

	/**
	 * The item is clicked with no view, then the positive button confirms the choice; the dialog
	 * must be the most recent one shown.
	 */
	private void pick(int item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		items.performItemClick(null, item, items.getItemIdAtPosition(item));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * The month is zero-based, as in DatePickerDialog.
	 */
	private void date(Activity params, int button, int year, int month, int day) {
		params.findViewById(button).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	/**
	 * Returns the first view with the list id inside the pager.
	 */
	private static ListView journal(PalmFinanceActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		return (ListView) pager.findViewById(android.R.id.list);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Cells are trimmed, so indented child categories such as "     Car fuel" compare as plain
	 * names.
	 */
	private static List<String> rows(Activity report) {
		TableLayout table = (TableLayout) report.findViewById(R.id.table);
		List<String> rows = new ArrayList<String>();
		for (int r = 0; r < table.getChildCount(); r++) {
			TableRow row = (TableRow) table.getChildAt(r);
			StringBuilder sb = new StringBuilder();
			for (int c = 0; c < row.getChildCount(); c++) {
				if (c > 0) sb.append('|');
				sb.append(((TextView) row.getChildAt(c)).getText().toString().trim());
			}
			rows.add(sb.toString());
		}
		return rows;
	}

	/**
	 * Walks two levels of first children under the content view and reads each TextView there as
	 * one slice line.
	 */
	private static List<String> slices(GraphicalActivity chart) {
		ViewGroup list = (ViewGroup) ((ViewGroup) chart.findViewById(android.R.id.content)).getChildAt(0);
		list = (ViewGroup) list.getChildAt(0);
		List<String> slices = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			slices.add(((TextView) list.getChildAt(i)).getText().toString());
		return slices;
	}

	private static String csv(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "PALMFINANCE/" + name + ".csv");
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Builds an ArrayList so assertEquals compares element by element with the collected rows.
	 */
	private static List<String> list(String... items) {
		List<String> list = new ArrayList<String>();
		for (String s : items) list.add(s);
		return list;
	}
}
