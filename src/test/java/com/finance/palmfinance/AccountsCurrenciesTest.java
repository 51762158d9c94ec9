/*
 * Drives the Accounts and Currencies pages of the main screen under Robolectric as a user would:
 * it types into search views, taps rows to open the quick-action popup, confirms dialogs and walks
 * the account, currency and colour edit screens, then reads the rows that the lists render. Each
 * test builds a new main activity through open. A started activity is only recorded by its shadow,
 * so the helpers build it and pass its result back by hand. Operations are inserted straight
 * through the content provider, so the pages have balances and usage to show.
 */
package com.finance.palmfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The Accounts and Currencies pages of the main screen, and the account, currency and colour
 * screens started from them, driven as a user drives them. The fresh database holds six currencies
 * (RUB, GBP, USD, BYR, EUR, UAH, ids 1-6) and three accounts (in RUB, USD and EUR, ids 1-3).
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsCurrenciesTest {
	/**
	 * These are the pager positions of the two pages under test. fragment() builds its lookup tag
	 * from this index, so if the page order in the pager changes, every test breaks.
	 */
	private static final int ACCOUNTS = 1, CURRENCIES = 4;

	/**
	 * open sets this. The helpers that read menus, action bars or started activities use the
	 * latest main screen.
	 */
	private PalmFinanceActivity main;

	/**
	 * With a direct executor the background work ends inside execute, so one idle() afterwards is
	 * enough to deliver the posted result to the lists.
	 */
	@Before
	public void setUp() {
		// AsyncTasks run their background part at once; their results wait for the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// --- issue 3: the pages ---

	@Test
	public void searchOnAccountsFiltersAndClosingShowsAll() {
		ListFragment page = open(ACCOUNTS);
		SearchView search = searchView();
		// Passing true submits the query. The lower-case "usd" is still expected to find "Account
		// in USD", so the page's filter is taken to ignore case.
		search.setQuery("usd", true);
		idle();
		assertEquals(listOf("Account in USD"), column(page, R.id.acc_descr));

		// Closing the search has to bring back all three seed accounts.
		closeSearch(search);
		assertEquals(3, column(page, R.id.acc_descr).size());
	}

	@Test
	public void searchOnCurrenciesFiltersAndClosingShowsAll() {
		ListFragment page = open(CURRENCIES);
		SearchView search = searchView();
		search.setQuery("eur", true);
		idle();
		assertEquals(listOf("EUR"), column(page, R.id.curr_charcode));

		closeSearch(search);
		assertEquals(6, column(page, R.id.curr_charcode).size());
	}

	@Test
	public void sumActionOpensTotalsPerCurrency() {
		// Account 2 (USD) gets -100.5. Account 3 (EUR) gets 200 and 1000, which is 1200 in total.
		// Account 1 (RUB) gets nothing, so its total stays 0.00.
		addOperation(2, 3, -100.5);
		addOperation(3, 5, 200);
		addOperation(3, 5, 1000);
		ListFragment page = open(ACCOUNTS);
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.actionbar_acc);
		// The sum action is taken to be the last child of the action bar, so a button added after
		// it would break this lookup.
		ImageButton sum = (ImageButton) bar.getChildAt(bar.getChildCount() - 1);
		sum.performClick();
		// idleFor also moves the clock on by two seconds, so delayed main-looper work such as the
		// drawer opening runs before the text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		TextView total = (TextView) page.getView().findViewById(R.id.text_field_total);
		// There is one line per account in id order, each with the currency's short label. The
		// thousands are grouped by a space, so 1200 shows as "1 200.00 €".
		assertEquals("0.00 руб.\n-100.50 $\n1 200.00 €", total.getText().toString());
		assertEquals(listOf("0.00 руб.", "-100.50 $", "1 200.00 €"), column(page, R.id.balance));
	}

	@Test
	public void deleteAccountRemovesItsOperationsAfterConfirmation() {
		addOperation(2, 3, -10);
		addOperation(2, 3, -20);
		addOperation(3, 5, 5);
		ListFragment page = open(ACCOUNTS);
		// Row 1 is "Account in USD", which holds both -10 and -20.
		clickRow(page, 1);
		clickPopupItem(R.string.menu_delete);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The @N1 placeholder in the template is replaced by the number of operations that will go
		// with the account, here 2.
		String expected = main.getString(R.string.delete_account_message).replace("@N1", "2");
		assertEquals(expected, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Only account 2 and its two operations go. The single operation on account 3 stays.
		assertEquals(listOf("Счет в РУБ", "Account in EUR"), column(page, R.id.acc_descr));
		assertEquals(0, count(DbProvider.CONTENT_OPER_URI, "account = 2"));
		assertEquals(1, count(DbProvider.CONTENT_OPER_URI, "account = 3"));
	}

	@Test
	public void deleteUnusedCurrencyAfterConfirmation() {
		ListFragment page = open(CURRENCIES);
		clickRow(page, 1);    // GBP: no account or operation uses it
		clickPopupItem(R.string.menu_delete);
		confirm();

		// The list keeps the seed order, with only GBP missing.
		assertEquals(listOf("RUB", "USD", "BYR", "EUR", "UAH"), column(page, R.id.curr_charcode));
	}

	@Test
	public void deleteCurrencyIsRefusedWhileAccountsOrOperationsUseIt() {
		addOperation(1, 4, 7);    // an operation in BYR, which no account has
		ListFragment page = open(CURRENCIES);
		clickRow(page, 2);    // USD: the account "Account in USD"
		clickPopupItem(R.string.menu_delete);
		confirm();
		// The number in parentheses counts the accounts that use the currency. USD is used by one
		// account.
		assertEquals(main.getString(R.string.toast_delete_suspend_curr_acc) + " (1)", ShadowToast.getTextOfLatestToast());

		clickRow(page, 3);    // BYR
		clickPopupItem(R.string.menu_delete);
		confirm();
		// BYR has no account but one operation, so this refusal uses the operations message.
		// Neither delete removed a row, so all six currencies remain.
		assertEquals(main.getString(R.string.toast_delete_suspend_curr_oper) + " (1)", ShadowToast.getTextOfLatestToast());
		assertEquals(6, column(page, R.id.curr_charcode).size());
	}

	@Test
	public void journalOnAccountShowsItsOperations() {
		addOperation(2, 3, -10);
		addOperation(2, 3, -20);
		addOperation(3, 5, 5);
		ListFragment page = open(ACCOUNTS);
		clickRow(page, 1);
		clickPopupItem(R.string.menu_journal);
		idle();

		// The journal action turns the pager to page 0 and limits its list to the chosen account's
		// operations.
		assertEquals(0, PalmFinanceActivity.mViewPager.getCurrentItem());
		Adapter journal = fragment(0).getListAdapter();
		assertEquals(2, journal.getCount());
		for (int i = 0; i < journal.getCount(); i++) {
			Cursor row = (Cursor) journal.getItem(i);
			assertEquals("Account in USD", row.getString(row.getColumnIndex("acc_descr")));
		}
		View journalPage = fragment(0).getView();
		ViewGroup bar = (ViewGroup) journalPage.findViewById(R.id.actionbar_oper);
		bar.getChildAt(bar.getChildCount() - 1).performClick();    // the sum action opens the totals drawer
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The third selection line of the totals drawer has to be visible and name the account
		// filter.
		TextView account = (TextView) journalPage.findViewById(R.id.text_selection3);
		assertTrue(account.isShown());
		assertEquals("Account: 'Account in USD'", account.getText().toString());
	}

	// --- issue 5: the account screen ---

	@Test
	public void addAccountWithCurrencyAndColour() {
		ListFragment page = open(ACCOUNTS);
		// This taps the "Add" title. The account screen is started for a result, and its shadow
		// keeps the intent so the test can build the screen and later answer the request.
		clickTitle(R.id.actionbar_acc);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		Activity edit = Robolectric.buildActivity(EditAccountsActivity.class, started.intent).setup().get();

		type(edit, R.id.edit_f_descr, "Wallet");
		type(edit, R.id.edit_f_ldescr, "cash in pocket");
		edit.findViewById(R.id.button_curr).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);    // U.S. Dollar
		edit.findViewById(R.id.button_f_color).performClick();
		pickColour(edit, 4);    // RED
		edit.findViewById(R.id.button_ok).performClick();
		// returnResult checks that the edit screen finished, then delivers its result to main,
		// which reloads the page.
		returnResult(edit, started);

		// The new account is expected as the fourth row, after the three seed accounts. With no
		// operations, its balance reads 0.00 in dollars.
		assertEquals("Wallet", column(page, R.id.acc_descr).get(3));
		assertEquals("0.00 $", column(page, R.id.balance).get(3));
		TextView name = (TextView) rowView(page, 3).findViewById(R.id.acc_descr);
		// The row's name is drawn in the picked colour, and the stored record below holds the same
		// colour value.
		assertEquals(Color.RED, name.getCurrentTextColor());
		assertEquals(1, count(DbProvider.CONTENT_ACC_URI,
				"descr = 'Wallet' and curr = 3 and long_descr = 'cash in pocket' and acc_color = " + Color.RED));
	}

	@Test
	public void editAccountFromQuickAction() {
		// A positive 12.5 on the USD account checks that the balance still shows after the rename.
		addOperation(2, 3, 12.5);
		ListFragment page = open(ACCOUNTS);
		clickRow(page, 1);
		clickPopupItem(R.string.menu_edit);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		Activity edit = Robolectric.buildActivity(EditAccountsActivity.class, started.intent).setup().get();
		assertEquals("Account in USD", ((EditText) edit.findViewById(R.id.edit_f_descr)).getText().toString());
		// The currency button shows the char code of the account's currency, not its name.
		assertEquals("USD", ((TextView) edit.findViewById(R.id.button_curr)).getText().toString());

		type(edit, R.id.edit_f_descr, "Dollars");
		edit.findViewById(R.id.button_ok).performClick();
		returnResult(edit, started);

		assertEquals(listOf("Счет в РУБ", "Dollars", "Account in EUR"), column(page, R.id.acc_descr));
		assertEquals("12.50 $", column(page, R.id.balance).get(1));
	}

	@Test
	public void accountNeedsNameAndCurrency() {
		open(ACCOUNTS);
		clickTitle(R.id.actionbar_acc);
		Activity edit = Robolectric.buildActivity(EditAccountsActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();

		// With nothing filled in, the name check fires first. Once a name is typed, the currency
		// check fires.
		edit.findViewById(R.id.button_ok).performClick();
		assertEquals(edit.getString(R.string.toast_descr_null), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.edit_f_descr, "Wallet");
		edit.findViewById(R.id.button_ok).performClick();
		assertEquals(edit.getString(R.string.toast_acc_curr_not_selected), ShadowToast.getTextOfLatestToast());
		// The screen stays open and nothing is written, so there are still only the three seed
		// accounts.
		assertFalse(edit.isFinishing());
		assertEquals(3, count(DbProvider.CONTENT_ACC_URI, null));
	}

	// --- issue 5: the currency screen ---

	@Test
	public void addCurrencyByHand() {
		ListFragment page = open(CURRENCIES);
		clickTitle(R.id.actionbar_curr);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		Activity edit = Robolectric.buildActivity(EditCurrencyActivity.class, started.intent).setup().get();

		type(edit, R.id.edit_f_numcode, "756");
		type(edit, R.id.edit_f_charcode, "CHF");
		type(edit, R.id.edit_f_descr, "Fr.");
		type(edit, R.id.edit_f_ldescr, "Swiss franc");
		edit.findViewById(R.id.button_ok).performClick();
		returnResult(edit, started);

		// The new currency comes after the six seed rows, at index 6, with its long name in the
		// second column.
		assertEquals("CHF", column(page, R.id.curr_charcode).get(6));
		assertEquals("Swiss franc", column(page, R.id.curr_ldescr).get(6));
		assertEquals(1, count(DbProvider.CONTENT_CURR_URI, "num_code = 756 and char_code = 'CHF' and descr = 'Fr.'"));
	}

	@Test
	public void addCurrencyFilledFromSystemList() {
		ListFragment page = open(CURRENCIES);
		clickTitle(R.id.actionbar_curr);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		Activity edit = Robolectric.buildActivity(EditCurrencyActivity.class, started.intent).setup().get();

		// btn_fill opens a list of system currency codes. Picking one fills the char code and the
		// short name from java.util.Currency.
		edit.findViewById(R.id.btn_fill).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> codes = listOf(shadowOf(dialog).getItems());
		// Finding JPY by its text keeps the test independent of the order of the list.
		shadowOf(dialog).clickOnItem(codes.indexOf("JPY"));
		assertEquals("JPY", text(edit, R.id.edit_f_charcode));
		// The expected symbol comes from Currency in the test's default locale, so this assertion
		// follows whatever that locale gives.
		assertEquals(Currency.getInstance("JPY").getSymbol(), text(edit, R.id.edit_f_descr));
		edit.findViewById(R.id.button_ok).performClick();
		returnResult(edit, started);

		assertEquals("JPY", column(page, R.id.curr_charcode).get(6));
	}

	@Test
	public void editCurrencyFromQuickAction() {
		ListFragment page = open(CURRENCIES);
		clickRow(page, 4);    // EUR
		clickPopupItem(R.string.menu_edit);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		Activity edit = Robolectric.buildActivity(EditCurrencyActivity.class, started.intent).setup().get();
		// The edit screen opens filled with the stored numeric and char codes of EUR.
		assertEquals("978", text(edit, R.id.edit_f_numcode));
		assertEquals("EUR", text(edit, R.id.edit_f_charcode));

		type(edit, R.id.edit_f_ldescr, "Euro");
		edit.findViewById(R.id.button_ok).performClick();
		returnResult(edit, started);

		assertEquals("Euro", column(page, R.id.curr_ldescr).get(4));
		// An edit updates the row in place: EUR stays at index 4 and the count stays six.
		assertEquals(6, column(page, R.id.curr_charcode).size());
	}

	@Test
	public void currencyNeedsCharCodeAndName() {
		open(CURRENCIES);
		clickTitle(R.id.actionbar_curr);
		Activity edit = Robolectric.buildActivity(EditCurrencyActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();

		// The char code is checked before the name. A name alone fails on the missing code. A code
		// with the name cleared again fails on the name.
		type(edit, R.id.edit_f_descr, "Fr.");
		edit.findViewById(R.id.button_ok).performClick();
		assertEquals(edit.getString(R.string.toast_charcode_null), ShadowToast.getTextOfLatestToast());
		type(edit, R.id.edit_f_charcode, "CHF");
		type(edit, R.id.edit_f_descr, "");
		edit.findViewById(R.id.button_ok).performClick();
		assertEquals(edit.getString(R.string.toast_descr_null), ShadowToast.getTextOfLatestToast());
		// After both refusals the screen stays open and no seventh currency is stored.
		assertFalse(edit.isFinishing());
		assertEquals(6, count(DbProvider.CONTENT_CURR_URI, null));
	}

	// --- issue 17: reloading the accounts ---

	@Test
	public void searchOnAccountsClosesTheListItReplaces() {
		ListFragment page = open(ACCOUNTS);
		// This keeps the cursor the adapter holds before the search. The test then asserts that
		// swapping in the filtered cursor closed it.
		Cursor shown = ((CursorAdapter) page.getListAdapter()).getCursor();
		searchView().setQuery("usd", true);
		idle();
		assertTrue(shown.isClosed());
		assertEquals(listOf("Account in USD"), column(page, R.id.acc_descr));
	}

	// --- helpers ---

	/** Starts the main screen and turns to a page. */
	private ListFragment open(int pageNo) {
		// A new main activity on every call, so each test sees freshly loaded pages. mViewPager is
		// static, so it points at the latest main screen built.
		main = Robolectric.buildActivity(PalmFinanceActivity.class).setup().get();
		// The first idle lets the initial loads finish before the page switch. The second lets the
		// chosen page build its list.
		idle();
		PalmFinanceActivity.mViewPager.setCurrentItem(pageNo);
		idle();
		return fragment(pageNo);
	}

	private ListFragment fragment(int pageNo) {
		// FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>".
		// That is how a page is found here without a reference to the adapter.
		return (ListFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + pageNo);
	}

	private static void idle() {
		// Runs everything queued on the main looper now, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SearchView searchView() {
		// The search view is the action view of an options-menu item, so it exists only after the
		// menu has been created.
		return (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView();
	}

	/** The close button first empties the query, then closes the search. */
	private static void closeSearch(SearchView search) {
		// The close button has a platform id, so it is looked up by name in the "android" package
		// rather than through the app's R.
		int closeId = search.getResources().getIdentifier("search_close_btn", "id", "android");
		search.findViewById(closeId).performClick();
		search.findViewById(closeId).performClick();
		idle();
	}

	/** What the list shows in one view of each row. */
	private static List<String> column(ListFragment page, int viewId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < page.getListAdapter().getCount(); i++) {
			// Each row is rendered afresh from the adapter with no recycled view, so the text
			// reflects the adapter's current cursor and not what the ListView last drew.
			texts.add(((TextView) rowView(page, i).findViewById(viewId)).getText().toString());
		}
		return texts;
	}

	private static View rowView(ListFragment page, int position) {
		ListView list = page.getListView();
		return list.getAdapter().getView(position, null, list);
	}

	private static void clickRow(ListFragment page, int position) {
		// populateItems lays out the list's item views so the shadow has a child to click. The
		// click opens the popup that clickPopupItem reads next.
		shadowOf(page.getListView()).populateItems();
		shadowOf(page.getListView()).performItemClick(position);
	}

	private static void clickPopupItem(int titleId) {
		// The popup is the latest one the application shadow recorded. Its content view is read as
		// a flat list of TextView items, matched by their text.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		String title = RuntimeEnvironment.getApplication().getString(titleId);
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView item = (TextView) items.getChildAt(i);
			if (title.equals(item.getText().toString())) {
				item.performClick();
				idle();
				return;
			}
		}
		// Failing with the title reports a renamed or missing popup item by name, instead of
		// letting a later assertion fail.
		throw new AssertionError("no popup item " + title);
	}

	/** Clicks the "Add" title of a page's action bar. */
	private void clickTitle(int actionBarId) {
		ViewGroup bar = (ViewGroup) main.findViewById(actionBarId);
		String title = main.getString(R.string.menu_add);
		for (int i = 0; i < bar.getChildCount(); i++) {
			View child = bar.getChildAt(i);
			// Only a TextView whose text is the "Add" string is clicked. Image buttons in the same
			// bar are skipped.
			if (child instanceof TextView && title.equals(((TextView) child).getText().toString())) {
				child.performClick();
				return;
			}
		}
		throw new AssertionError("no title " + title);
	}

	private static void confirm() {
		// Accepts whichever alert dialog was shown last, then lets the work it posts finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Answers the colour picker that the account screen started, by picking a row in it. */
	private static void pickColour(Activity edit, int row) {
		// The colour list is started for a result by the account screen, not by main. So its
		// result goes back to edit, which then shows the picked colour.
		ShadowActivity.IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		Activity colours = Robolectric.buildActivity(ListColors.class, started.intent).setup().get();
		ListView list = ((android.app.ListActivity) colours).getListView();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
		returnResult(colours, started, edit);
	}

	private void returnResult(Activity finished, ShadowActivity.IntentForResult started) {
		returnResult(finished, started, main);
	}

	private static void returnResult(Activity finished, ShadowActivity.IntentForResult started, Activity caller) {
		// Asserting that the screen is finishing first makes a screen that refused to close fail
		// here, rather than in a later list check.
		assertTrue(finished.isFinishing());
		ShadowActivity shadow = shadowOf(finished);
		// The original request intent lets the caller's shadow match the pending request, so
		// onActivityResult gets the right request code.
		shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}

	private static void addOperation(int account, int curr, double sum) {
		ContentValues values = new ContentValues();
		values.put("account", account);
		values.put("curr", curr);
		values.put("summa", sum);
		// out is 1 for a negative sum and 0 otherwise, so the row's sign and its out flag agree.
		values.put("out", sum < 0 ? 1 : 0);
		values.put("category", 0);
		values.put("descr", "op " + sum);
		values.put("creation_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		// The uid joins the account and the sum. For account 2 and -10 it gives "uid-2--10.0".
		values.put("uid", "uid-" + account + "-" + sum);
		RuntimeEnvironment.getApplication().getContentResolver().insert(DbProvider.CONTENT_OPER_URI, values);
	}

	private static int count(android.net.Uri uri, String where) {
		// A null where counts every row of the table.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, where, null, null);
		int n = cursor.getCount();
		cursor.close();
		return n;
	}

	@SafeVarargs
	private static <T> List<T> listOf(T... items) {
		List<T> list = new ArrayList<T>();
		for (T item : items) list.add(item);
		return list;
	}
}
