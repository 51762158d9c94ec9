/*
 * Drives the app in Robolectric from the launcher's password screen to the main screen's pager,
 * with the journal rows seeded straight through the content provider beforehand. Helpers then read
 * what the UI shows by building row views from the list adapters and joining their visible texts.
 * After each click or load, the main looper is idled so that posted results reach the views.
 * AsyncTask work is made synchronous in runTasksInline before every test. A few assertions also
 * read the provider directly to compare what is stored with what is shown.
 */
package com.finance.palmfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 3: the start from the launcher, the password lock and the main screen's Operations page.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Before
	public void runTasksInline() {
		// The journal loads through AsyncTask: run each task's background part when it is started.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			// Runs on the calling thread, so the background part has finished before execute
			// returns. Anything the task posts back still waits in the main looper until idle()
			// runs it.
			public void execute(Runnable r) {
				r.run();
			}
		});
	}

	@Test
	public void launcherOpensTheMainScreenWithTheSeededAccounts() {
		// A 1250.0 income on account 2 in currency 3 must show up as the second account's balance,
		// "1 250.00 $", with a space grouping the thousands.
		operation("Salary", 2, 3, 1250.0, 0, null);
		PalmFinanceActivity main = launch();

		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++)
			titles.add(pager.getAdapter().getPageTitle(i).toString());
		// The five page titles come back in this fixed order, and the page indexes used elsewhere
		// (0 journal, 1 accounts, 2 templates) depend on it.
		assertEquals(Arrays.asList("Operations", "Accounts", "Templates", "Categories", "Currencies"), titles);

		// The accounts page is made current and the looper idled so that its fragment exists
		// before page(main, 1) looks it up by tag.
		pager.setCurrentItem(1);
		idle();
		List<String> accounts = rows(page(main, 1));
		assertEquals(3, accounts.size());
		// The first account row is only checked for its name and a zero balance, since no
		// operation was seeded on it.
		assertTrue(accounts.get(0), accounts.get(0).contains("Счет в РУБ") && accounts.get(0).contains("0.00 руб."));
		assertTrue(accounts.get(1), accounts.get(1).contains("Account in USD") && accounts.get(1).contains("1 250.00 $"));
		assertTrue(accounts.get(2), accounts.get(2).contains("Account in EUR") && accounts.get(2).contains("0.00 €"));
	}

	@Test
	public void passwordLockRefusesAWrongPasswordAndOpensOnTheRightOne() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("key_check_password", true).putString("key_password", "2468").commit();
		// setup() takes the lock through create, start and resume, so it is on screen when the
		// buttons are clicked.
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class, launcherIntent()).setup().get();
		EditText password = (EditText) lock.findViewById(R.id.edit_password);

		password.setText("1357");
		lock.findViewById(R.id.button_ok).performClick();
		assertEquals(lock.getString(R.string.toast_incorrect_password), ShadowToast.getTextOfLatestToast());
		// A wrong password must leave the lock open and start nothing; getNextStartedActivity
		// returns null when the queue of started intents is empty.
		assertNull(shadowOf(lock).getNextStartedActivity());
		assertFalse(lock.isFinishing());

		password.setText("2468");
		lock.findViewById(R.id.button_ok).performClick();
		Intent next = shadowOf(lock).getNextStartedActivity();
		// The right password starts PalmFinanceActivity and finishes the lock. The intent it
		// started is then built into a real activity to check that it opens on page 0.
		assertEquals(PalmFinanceActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(lock.isFinishing());
		PalmFinanceActivity main = Robolectric.buildActivity(PalmFinanceActivity.class, next).setup().get();
		idle();
		assertEquals(0, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
	}

	@Test
	public void cancellingThePasswordClosesWithoutOpeningTheMainScreen() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("key_check_password", true).putString("key_password", "2468").commit();
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class, launcherIntent()).setup().get();

		// Cancel finishes the lock without queuing any intent.
		lock.findViewById(R.id.button_cancel).performClick();
		assertTrue(lock.isFinishing());
		assertNull(shadowOf(lock).getNextStartedActivity());
	}

	@Test
	public void searchFiltersTheJournalAndClosingShowsAll() {
		operation("Coffee", 2, 3, -3.5, 0, null);
		operation("Rent", 2, 3, -700.0, 0, null);
		// This row is on account 3 in currency 5, and its text also contains "Coffee", so the
		// search must match it too.
		operation("Coffee beans", 3, 5, -12.0, 0, null);
		PalmFinanceActivity main = launch();
		assertEquals(3, rows(page(main, 0)).size());
		// The cursor behind the unfiltered list is kept here to check, after the search, that the
		// adapter closed it when the filtered cursor arrived.
		Cursor shown = ((CursorAdapter) ((ListView) page(main, 0).findViewById(android.R.id.list)).getAdapter()).getCursor();

		SearchView search = search(main, "coffee");
		List<String> found = rows(page(main, 0));
		// The lowercase query finds both "Coffee" rows, so the match ignores case; "Rent" drops
		// out, leaving 2 of the 3 rows.
		assertEquals(2, found.size());
		// the list's previous cursor is closed once the new one is shown
		assertTrue(shown.isClosed());
		for (String row : found)
			assertTrue(row, row.contains("Coffee"));

		// The close button first clears the text, then closes the search.
		View close = search.findViewById(androidId(search, "search_close_btn"));
		close.performClick();
		// The first click only empties the query text; the second closes the search view, which
		// brings back all 3 rows after the idle.
		close.performClick();
		idle();
		assertEquals(3, rows(page(main, 0)).size());
	}

	@Test
	public void sumActionShowsTheTotalsPerCurrency() {
		operation("Salary", 2, 3, 100.0, 0, null);
		// Worked totals: account 2 in currency 3 gets 100 - 30.5 = 69.50 $, and account 3 in
		// currency 5 gets -20.00 €. One line is shown per currency, joined by a newline.
		operation("Lunch", 2, 3, -30.5, 0, null);
		operation("Taxi", 3, 5, -20.0, 0, null);
		PalmFinanceActivity main = launch();
		View journal = page(main, 0);

		// openTotals waits until the drawer stops moving, so isOpened reflects the final state
		// rather than the animation.
		openTotals(journal);
		assertTrue(((SlidingDrawer) journal.findViewById(R.id.drawer_oper)).isOpened());
		assertEquals("69.50 $\n-20.00 €", text(journal, R.id.text_field_total));
	}

	@Test
	public void searchTextWithAQuoteIsSearchedForLiterally() {
		operation("Tea at O'Brien's", 2, 3, -4.0, 0, null);
		operation("Rent", 2, 3, -700.0, 0, null);
		PalmFinanceActivity main = launch();

		// The query holds an apostrophe, and only the row containing it must come back; the search
		// text is matched as plain text.
		search(main, "o'brien");
		List<String> found = rows(page(main, 0));
		assertEquals(1, found.size());
		assertTrue(found.get(0), found.get(0).contains("Tea at O'Brien's"));
	}

	@Test
	public void journalAndTotalsKeepToTheDefaultPeriod() {
		// By default the journal runs from the first day of the month before last to the end of
		// next month.
		Calendar old = Calendar.getInstance();
		// Three months back always falls before the first day of the month before last, so this
		// row is outside the default period.
		old.add(Calendar.MONTH, -3);
		operation("Old rent", 2, 3, -700.0, 0, null, old.getTime());
		operation("Lunch", 2, 3, -30.5, 0, null);
		PalmFinanceActivity main = launch();
		View journal = page(main, 0);

		List<String> shown = rows(journal);
		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).contains("Lunch"));
		openTotals(journal);
		// The total leaves out the -700.0 row from outside the period: only the -30.50 $ of
		// "Lunch" is summed.
		assertEquals("-30.50 $", text(journal, R.id.text_field_total));
	}

	@Test
	public void deleteRemovesTheOperationAfterItsConfirmation() {
		operation("Rent", 2, 3, -700.0, 0, null);
		operation("Coffee", 2, 3, -3.5, 0, null);
		PalmFinanceActivity main = launch();
		ListView list = (ListView) page(main, 0).findViewById(android.R.id.list);

		// The row is found by its text, because the journal's order on screen is not the insertion
		// order.
		int rent = positionOf(list, "Rent");
		tapRowAndPick(list, rent, main.getString(R.string.menu_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The provider still holds both rows in _id order, that is, in the order they were
		// inserted.
		assertEquals(Arrays.asList("Rent", "Coffee"), descriptions());

		tapRowAndPick(list, rent, main.getString(R.string.menu_delete));
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// A second delete request brings up the confirmation again, this time checked by its title
		// before it is accepted.
		assertEquals(main.getString(R.string.title_delete), shadowOf(confirm).getTitle().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// The provider holds only the row that was not deleted, and the journal shows the same
		// single row.
		assertEquals(Arrays.asList("Coffee"), descriptions());
		List<String> left = rows(page(main, 0));
		assertEquals(1, left.size());
		assertTrue(left.get(0), left.get(0).contains("Coffee"));
	}

	@Test
	public void deletingOneHalfOfATransferDeletesBoth() {
		// Both halves of a transfer share ids 1 and the uid "pair-1", and differ in account and
		// sign.
		operation("To savings", 2, 3, -50.0, 1, "pair-1");
		operation("To savings", 3, 3, 50.0, 1, "pair-1");
		operation("Coffee", 2, 3, -3.5, 0, null);
		PalmFinanceActivity main = launch();
		ListView list = (ListView) page(main, 0).findViewById(android.R.id.list);

		// positionOf returns the first row whose text contains "To savings", which may be either
		// half. Deleting that one half must also remove the other half.
		tapRowAndPick(list, positionOf(list, "To savings"), main.getString(R.string.menu_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(Arrays.asList("Coffee"), descriptions());
	}

	@Test
	public void removeAdsSaysBillingIsNotSupportedAndTheBannerShows() {
		PalmFinanceActivity main = launch();
		LinearLayout ads = (LinearLayout) main.findViewById(R.id.linearAdMob);
		// With no purchase made, the ad container holds exactly one child, and it is an AdView.
		assertEquals(1, ads.getChildCount());
		assertTrue(ads.getChildAt(0) instanceof AdView);

		// The remove-ads menu item opens a dialog whose title and message both say that billing is
		// not supported.
		shadowOf(main).clickMenuItem(R.id.remove_ads);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.billing_not_supported_title), shadowOf((AlertDialog) dialog).getTitle().toString());
		assertEquals(main.getString(R.string.billing_not_supported_message), shadowOf((AlertDialog) dialog).getMessage().toString());
	}

	/**
	 * The component is set explicitly, so Robolectric builds PasswordActivity itself, as if it
	 * were started from the launcher.
	 */
	private static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), PasswordActivity.class);
	}

	/**
	 * Relies on the lock starting the main screen as soon as it is set up. getNextStartedActivity
	 * takes the intent off the lock's queue, and that intent is then built into the real main
	 * activity.
	 */
	private static PalmFinanceActivity launch() {
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class, launcherIntent()).setup().get();
		Intent next = shadowOf(lock).getNextStartedActivity();
		PalmFinanceActivity main = Robolectric.buildActivity(PalmFinanceActivity.class, next).setup().get();
		// Lets the first journal load, posted back through the looper, fill the list before any
		// test reads it.
		idle();
		return main;
	}

	private static void idle() {
		// Runs every task that is already due on the main looper. Tasks with a delay still wait,
		// which is why openTotals advances the clock instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void operation(String descr, int account, int curr, double summa, int ids, String uid) {
		// Stamps the row with the current time, which keeps it inside the journal's default
		// period.
		operation(descr, account, curr, summa, ids, uid, new Date());
	}

	private static void operation(String descr, int account, int curr, double summa, int ids, String uid, Date date) {
		ContentValues values = new ContentValues();
		// The date is formatted in local time as "yyyy-MM-dd HH:mm:ss", and the journal's period
		// filter is applied to this column.
		values.put("creation_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
		// The sign of summa decides the out flag: -3.5 gives true and 1250.0 gives false. The
		// amount itself keeps its sign.
		values.put("out", summa < 0);
		values.put("account", account);
		values.put("curr", curr);
		values.put("descr", descr);
		values.put("summa", summa);
		// uid and ids are what tie the two halves of a transfer together; plain operations pass
		// null and 0.
		values.put("uid", uid);
		values.put("synch", 1);
		values.put("ids", ids);
		RuntimeEnvironment.getApplication().getContentResolver().insert(DbProvider.CONTENT_OPER_URI, values);
	}

	private static List<String> descriptions() {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(DbProvider.CONTENT_OPER_URI, new String[] {"descr"}, null, null, "_id");
		List<String> result = new ArrayList<String>();
		while (c.moveToNext())
			result.add(c.getString(0));
		c.close();
		return result;
	}

	/** The view of one pager page. */
	private static View page(PalmFinanceActivity main, int position) {
		// FragmentPagerAdapter tags each page fragment as "android:switcher:" + pager id + ":" +
		// position. The lookup returns null for a page that has not been created yet.
		return main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position).getView();
	}

	/** The rows the page's list shows, each as its non-empty texts joined by " | ". */
	private static List<String> rows(View page) {
		ListView list = (ListView) page.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		// Counts every adapter row, not just the rows laid out on screen, because rowOf builds
		// each row's view itself.
		for (int i = 0; i < list.getCount(); i++)
			rows.add(rowOf(list, i));
		return rows;
	}

	private static String rowOf(ListView list, int position) {
		// Passing null as the convert view makes the adapter build a fresh row bound to its
		// current cursor, so the row does not depend on layout or scrolling.
		View row = list.getAdapter().getView(position, null, list);
		List<String> texts = new ArrayList<String>();
		collect(row, texts);
		StringBuilder sb = new StringBuilder();
		for (String t : texts)
			sb.append(sb.length() > 0 ? " | " : "").append(t);
		return sb.toString();
	}

	private static int positionOf(ListView list, String descr) {
		for (int i = 0; i < list.getCount(); i++)
			if (rowOf(list, i).contains(descr))
				return i;
		throw new AssertionError("no row with " + descr);
	}

	private static void collect(View v, List<String> texts) {
		// Only the view's own visibility is checked, not its parents'. Empty texts are skipped, so
		// a row with no visible text gives "".
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0)
			texts.add(((TextView) v).getText().toString());
		// The walk is depth first, so a parent's text comes before its children's, in child order.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), texts);
	}

	/** Opens the search of the action bar, types the text and submits it. */
	private static SearchView search(PalmFinanceActivity main, String text) {
		// The SearchView is the action view of the options menu item, so the menu must already
		// have been created by setup().
		SearchView search = (SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.search).getActionView();
		// Clicking the search icon expands the iconified SearchView before any text is put in.
		search.findViewById(androidId(search, "search_button")).performClick();
		// Passing true submits the query at once, as the keyboard's search key would.
		search.setQuery(text, true);
		idle();
		return search;
	}

	private static int androidId(View v, String name) {
		// SearchView's inner views have no public R ids, so they are looked up by name in the
		// "android" package. getIdentifier returns 0 when no id has that name.
		return v.getResources().getIdentifier(name, "id", "android");
	}

	/** Clicks the sum action and lets the totals drawer slide open, frame by frame. */
	private static void openTotals(View journal) {
		// The sum action is told apart from the other buttons only by the drawable it was created
		// from.
		action(journal, R.id.actionbar_oper, R.drawable.ic_action_sum).performClick();
		SlidingDrawer drawer = (SlidingDrawer) journal.findViewById(R.id.drawer_oper);
		// Advances the looper clock 16 ms at a time while the drawer is moving. The limit of 500
		// frames (8 simulated seconds) keeps a drawer that never settles from hanging the test.
		for (int frame = 0; drawer.isMoving() && frame < 500; frame++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The action button of a page's action bar that shows this drawable. */
	private static View action(View page, int barId, int drawable) {
		ViewGroup bar = (ViewGroup) page.findViewById(barId);
		for (int i = 0; i < bar.getChildCount(); i++) {
			View child = bar.getChildAt(i);
			// Robolectric records which resource each drawable was created from, so the button is
			// matched by R.drawable id rather than by position in the bar.
			if (child instanceof ImageButton
					&& shadowOf(((ImageButton) child).getDrawable()).getCreatedFromResId() == drawable)
				return child;
		}
		// Reached only when no ImageButton in the bar shows this drawable.
		throw new AssertionError("no action with drawable " + drawable);
	}

	/** Taps a journal row and picks an item of the QuickAction popup by its title. */
	private static void tapRowAndPick(ListView list, int position, String title) {
		// The click hands the adapter's own id for the position to the list's item click listener,
		// as a real tap would.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		// The QuickAction is taken from the application's most recently shown popup window,
		// whichever screen opened it.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView item = (TextView) items.getChildAt(i);
			// The title must equal the item's text exactly; each item is cast to TextView, so a
			// child of any other type would fail here.
			if (item.getText().toString().equals(title)) {
				item.performClick();
				return;
			}
		}
		throw new AssertionError("no popup item " + title);
	}
}
