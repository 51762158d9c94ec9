/*
 * Robolectric tests that drive the main screen's Categories and Templates pages. Each test seeds
 * the content provider directly, then acts through the UI (quick-action popups, context menus,
 * dialogs, action bar buttons and category editors) and checks provider rows, toasts and list
 * adapters. Every test opens the main screen through openPage. Editors started for result are
 * built as separate activities, and returnTo feeds their results back by hand. setUp makes
 * AsyncTask loads run on the test thread, and idle() drains the main looper after each UI step so
 * that rows, dialogs and toasts exist before they are inspected.
 */
package com.finance.palmfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * The Categories and Templates pages (issue 3) and adding or editing categories (issue 5), driven
 * from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoriesTemplatesTest {
	/**
	 * Pager indices passed to mViewPager.setCurrentItem: 0 is the operations journal, 2 the
	 * templates page and 3 the categories page; index 1 is not used here.
	 */
	private static final int PAGE_OPERATIONS = 0;
	private static final int PAGE_TEMPLATES = 2;
	private static final int PAGE_CATEGORIES = 3;

	/**
	 * Shared per-test state: cr is set in setUp, while controller and main stay null until
	 * openPage runs.
	 */
	private ContentResolver cr;
	private ActivityController<PalmFinanceActivity> controller;
	private PalmFinanceActivity main;

	@Before
	public void setUp() {
		cr = RuntimeEnvironment.getApplication().getContentResolver();
		// The operations journal loads in an AsyncTask; run it on the test thread.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
	}

	@After
	public void tearDown() {
		// The null check covers a test that fails before openPage, such as during seeding;
		// otherwise the main activity is taken through pause, stop and destroy.
		if (controller != null) controller.pause().stop().destroy();
	}

	// ---- issue 3: Categories page ----

	@Test
	public void deleteCategoryAfterConfirmation() {
		// A group with two children; expandGroup followed by idle is needed before child rows are
		// laid out and can be found.
		long food = insertCat("Food", true, 0);
		long bread = insertCat("Bread", false, food);
		insertCat("Milk", false, food);
		openPage(PAGE_CATEGORIES);
		ExpandableListView elv = catList();
		elv.expandGroup(0);
		idle();

		// Child 0 is Bread, since Milk is the one left afterwards.
		tapChild(elv, 0, 0);
		pickQuickAction(R.string.menu_delete);
		confirm();

		// Deleting removes the row and writes one record to the deleted-records table with tname
		// 'ref_categories', and the adapter drops to the single remaining child.
		assertEquals(0, count(DbProvider.CONTENT_CAT_URI, "_id = " + bread));
		assertEquals(1, count(DbProvider.CONTENT_DELRECS_URI, "tname = 'ref_categories'"));
		assertEquals(1, elv.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("Milk", childText(elv, 0, 0, R.id.cat_descr));
	}

	@Test
	public void deleteCategoryRefusedWhileOperationsUseIt() {
		long food = insertCat("Food", true, 0);
		long bread = insertCat("Bread", false, food);
		insertOper(bread, "Baguette");
		insertOper(bread, "Rye loaf");
		openPage(PAGE_CATEGORIES);
		ExpandableListView elv = catList();
		elv.expandGroup(0);
		idle();

		contextMenu(elv, childRow(elv, 0, 0), R.string.menu_delete);
		confirm();

		// The toast is followed by the number of operations using the category in parentheses; the
		// two inserted operations give " (2)".
		assertEquals(text(R.string.toast_delete_suspend_cat) + " (2)", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(DbProvider.CONTENT_CAT_URI, "_id = " + bread));
		// A refused delete writes no deleted-records row at all, not only none for categories.
		assertEquals(0, count(DbProvider.CONTENT_DELRECS_URI, null));
	}

	@Test
	public void deleteEmptyGroupAfterConfirmation() {
		insertCat("Car", true, 0);
		long home = insertCat("Home", true, 0);
		openPage(PAGE_CATEGORIES);
		ExpandableListView elv = catList();

		// Groups are listed Car then Home, so group index 1 is the empty Home group that gets
		// deleted.
		contextMenu(elv, groupRow(elv, 1), R.string.menu_delete);
		confirm();

		assertEquals(0, count(DbProvider.CONTENT_CAT_URI, "_id = " + home));
		assertEquals(1, count(DbProvider.CONTENT_DELRECS_URI, "tname = 'ref_categories'"));
		assertEquals(1, elv.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void deleteGroupRefusedWhileItHasCategories() {
		long food = insertCat("Food", true, 0);
		insertCat("Bread", false, food);
		openPage(PAGE_CATEGORIES);
		ExpandableListView elv = catList();

		contextMenu(elv, groupRow(elv, 0), R.string.menu_delete);
		confirm();

		// One child category under Food gives the suffix " (1)".
		assertEquals(text(R.string.toast_delete_suspend_group_cat) + " (1)", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(DbProvider.CONTENT_CAT_URI, "_id = " + food));
	}

	@Test
	public void journalOnCategoryOpensOperationsFilteredToIt() {
		long food = insertCat("Food", true, 0);
		long bread = insertCat("Bread", false, food);
		long milk = insertCat("Milk", false, food);
		insertOper(bread, "Baguette");
		insertOper(milk, "Whole milk");
		openPage(PAGE_CATEGORIES);
		ExpandableListView elv = catList();
		elv.expandGroup(0);
		idle();

		tapChild(elv, 0, 0);
		pickQuickAction(R.string.menu_journal);
		idle();

		// The Journal action switches the pager to page 0. Because the AsyncTask runs inline, the
		// journal adapter is already filtered to Bread, so only Baguette shows out of the two
		// operations.
		assertEquals(PAGE_OPERATIONS, PalmFinanceActivity.mViewPager.getCurrentItem());
		ListAdapter journal = ((ListFragment) fragment(OperationFragment.class)).getListAdapter();
		assertEquals(1, journal.getCount());
		Cursor row = (Cursor) journal.getItem(0);
		assertEquals("Baguette", row.getString(row.getColumnIndex("descr")));
	}

	@Test
	public void expandAndCollapseAllCategories() {
		long food = insertCat("Food", true, 0);
		insertCat("Bread", false, food);
		long car = insertCat("Car", true, 0);
		insertCat("Fuel", false, car);
		openPage(PAGE_CATEGORIES);
		ExpandableListView elv = catList();
		// Child 0 of this bar is the title, which clickTitleChoice uses to add; children 1 and 2
		// follow.
		ActionBar bar = (ActionBar) main.findViewById(R.id.actionbar_cat);

		bar.getChildAt(1).performClick(); // expand all
		assertTrue(elv.isGroupExpanded(0) && elv.isGroupExpanded(1));
		bar.getChildAt(2).performClick(); // collapse all
		assertFalse(elv.isGroupExpanded(0) || elv.isGroupExpanded(1));
	}

	// ---- issue 3: Templates page ----

	@Test
	public void deleteTemplateAfterConfirmation() {
		// Both templates get out = 1, so they fall into the same group 0.
		long rent = insertPattern(1, "Rent", -500);
		insertPattern(1, "Phone", -20);
		openPage(PAGE_TEMPLATES);
		ExpandableListView elv = (ExpandableListView) main.findViewById(R.id.ExplistPat);
		elv.expandGroup(0);
		idle();

		// "Phone" sorts first, "Rent" second
		View row = childRow(elv, 0, 1).findViewById(R.id.Linear_row1);
		// This row reacts to a touch down and up pair rather than to an item click; the pair opens
		// the quick-action popup.
		touch(row, MotionEvent.ACTION_DOWN);
		touch(row, MotionEvent.ACTION_UP);
		pickQuickAction(R.string.menu_delete);
		confirm();

		assertEquals(0, count(DbProvider.CONTENT_PATTERN_URI, "_id = " + rent));
		assertEquals(1, elv.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("Phone", childText(elv, 0, 0, R.id.pat_descr));
	}

	@Test
	public void expandAndCollapseAllTemplates() {
		insertPattern(0, "Salary", 1000);
		insertPattern(1, "Rent", -500);
		openPage(PAGE_TEMPLATES);
		ExpandableListView elv = (ExpandableListView) main.findViewById(R.id.ExplistPat);
		ActionBar bar = (ActionBar) main.findViewById(R.id.actionbar_pat);

		// after the title: add expense, add income, add transfer, expand all, collapse all
		bar.getChildAt(4).performClick();
		// Templates with different out values form two groups, and expand all opens both.
		assertTrue(elv.isGroupExpanded(0) && elv.isGroupExpanded(1));
		bar.getChildAt(5).performClick();
		assertFalse(elv.isGroupExpanded(0) || elv.isGroupExpanded(1));
	}

	@Test
	public void recreatedMainScreenRegistersTheTemplatesReceiverOnce() {
		openPage(PAGE_TEMPLATES);
		// recreate destroys the activity and builds a new one, so a receiver left registered by
		// the old PatternFragment would show up as a second entry.
		controller.recreate();
		idle();
		int registered = 0;
		// Counts registered receivers whose class is declared inside PatternFragment; exactly one
		// means each instance registers only its own.
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.getBroadcastReceiver().getClass().getEnclosingClass() == PatternFragment.class)
				registered++;
		assertEquals(1, registered);
	}

	// ---- issue 5: add and edit categories ----

	@Test
	public void addGroupFromTitleThenCategoryFromGroupMenu() {
		openPage(PAGE_CATEGORIES);
		ExpandableListView elv = catList();

		clickTitleChoice(1); // Category group
		// The title dialog's group choice starts the editor for result; startedEditor builds it
		// from that intent.
		EditCategoriesActivity group = startedEditor(main);
		type(group, R.id.edit_f_descr, "Food");
		type(group, R.id.edit_f_ldescr, "Groceries");
		click(group, R.id.button_ok);
		returnTo(main, group);

		Cursor g = one(DbProvider.CONTENT_CAT_URI, "descr = 'Food'");
		assertEquals(1, g.getInt(g.getColumnIndex("is_group")));
		// A group made from the title is stored at top level, with parent 0 and is_group 1.
		assertEquals(0, g.getInt(g.getColumnIndex("parent")));
		assertEquals("Groceries", g.getString(g.getColumnIndex("long_descr")));
		long food = g.getLong(g.getColumnIndex("_id"));
		assertEquals(1, elv.getExpandableListAdapter().getGroupCount());

		// Add from a group's context menu opens an editor whose parent button already shows that
		// group.
		contextMenu(elv, groupRow(elv, 0), R.string.menu_add);
		EditCategoriesActivity cat = startedEditor(main);
		assertEquals("Food", ((Button) cat.findViewById(R.id.button_parent)).getText().toString());
		type(cat, R.id.edit_f_descr, "Bread");
		click(cat, R.id.button_ok);
		returnTo(main, cat);

		Cursor c = one(DbProvider.CONTENT_CAT_URI, "descr = 'Bread'");
		assertEquals(food, c.getLong(c.getColumnIndex("parent")));
		assertEquals(0, c.getInt(c.getColumnIndex("is_group")));
		// A category saved without picking a colour gets 0xFFBEBEBE, an opaque grey.
		assertEquals(0xFFBEBEBE, c.getInt(c.getColumnIndex("cat_color")));
		assertEquals(1, elv.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void addCategoryPickingItsGroupInTheDialog() {
		insertCat("Car", true, 0);
		long food = insertCat("Food", true, 0);
		openPage(PAGE_CATEGORIES);

		clickTitleChoice(0); // Category
		EditCategoriesActivity cat = startedEditor(main);
		Button parent = (Button) cat.findViewById(R.id.button_parent);
		// Before a group is picked, the parent button shows the select_group prompt.
		assertEquals(text(R.string.select_group), parent.getText().toString());
		parent.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // groups sorted: Car, Food
		assertEquals("Food", parent.getText().toString());
		type(cat, R.id.edit_f_descr, "Bread");
		click(cat, R.id.button_ok);

		// The result is checked directly here; nothing is handed back to main because the test
		// only inspects the stored row.
		assertEquals(Activity.RESULT_OK, shadowOf(cat).getResultCode());
		assertEquals(food, column(one(DbProvider.CONTENT_CAT_URI, "descr = 'Bread'"), "parent"));
	}

	@Test
	public void addCategoryWithANewGroupMadeFromTheDialog() {
		openPage(PAGE_CATEGORIES);

		clickTitleChoice(0); // Category
		EditCategoriesActivity cat = startedEditor(main);
		click(cat, R.id.button_parent);
		confirm(); // the dialog's "Add" button
		// The group editor is started from the category editor, not from main, so its intent is
		// read from cat.
		EditCategoriesActivity group = startedEditor(cat);
		type(group, R.id.edit_f_descr, "Travel");
		click(group, R.id.button_ok);
		// With cat as the caller, returnTo only delivers the result, and the new group's name then
		// appears on cat's parent button.
		returnTo(cat, group);

		assertEquals("Travel", ((Button) cat.findViewById(R.id.button_parent)).getText().toString());
		type(cat, R.id.edit_f_descr, "Tickets");
		click(cat, R.id.button_ok);

		// Column 0 of the provider's default projection is taken as the new group's id.
		long travel = one(DbProvider.CONTENT_CAT_URI, "descr = 'Travel' AND is_group = 1").getLong(0);
		assertEquals(travel, column(one(DbProvider.CONTENT_CAT_URI, "descr = 'Tickets'"), "parent"));
	}

	@Test
	public void editCategory() {
		long food = insertCat("Food", true, 0);
		long bread = insertCat("Bread", false, food);
		Cursor before = one(DbProvider.CONTENT_CAT_URI, "_id = " + bread);
		// The uid is captured before editing; an unchanged uid afterwards shows the edit updated
		// the row in place and did not reinsert it.
		String uid = before.getString(before.getColumnIndex("uid"));
		openPage(PAGE_CATEGORIES);
		ExpandableListView elv = catList();
		elv.expandGroup(0);
		idle();

		contextMenu(elv, childRow(elv, 0, 0), R.string.menu_edit);
		EditCategoriesActivity cat = startedEditor(main);
		assertEquals("Bread", ((EditText) cat.findViewById(R.id.edit_f_descr)).getText().toString());
		assertEquals("Food", ((Button) cat.findViewById(R.id.button_parent)).getText().toString());
		type(cat, R.id.edit_f_descr, "Bakery");
		click(cat, R.id.button_ok);
		returnTo(main, cat);

		Cursor c = one(DbProvider.CONTENT_CAT_URI, "_id = " + bread);
		assertEquals("Bakery", c.getString(c.getColumnIndex("descr")));
		assertEquals(food, c.getLong(c.getColumnIndex("parent")));
		assertEquals(uid, c.getString(c.getColumnIndex("uid")));
		assertEquals("Bakery", childText(elv, 0, 0, R.id.cat_descr));
	}

	@Test
	public void editGroup() {
		long food = insertCat("Food", true, 0);
		openPage(PAGE_CATEGORIES);
		ExpandableListView elv = catList();

		contextMenu(elv, groupRow(elv, 0), R.string.menu_edit);
		EditCategoriesActivity group = startedEditor(main);
		// The group editor hides the colour section and uses the group title.
		assertEquals(View.GONE, group.findViewById(R.id.linearLayout_group_color).getVisibility());
		assertEquals(text(R.string.title_group_cat), group.getTitle().toString());
		type(group, R.id.edit_f_descr, "Groceries");
		click(group, R.id.button_ok);
		returnTo(main, group);

		Cursor c = one(DbProvider.CONTENT_CAT_URI, "_id = " + food);
		assertEquals("Groceries", c.getString(c.getColumnIndex("descr")));
		assertEquals(1, c.getInt(c.getColumnIndex("is_group")));
		assertEquals("Groceries", ((TextView) groupRow(elv, 0).findViewById(R.id.text1)).getText().toString());
	}

	@Test
	public void categoryNeedsANameAndAGroup() {
		openPage(PAGE_CATEGORIES);

		clickTitleChoice(0); // Category
		EditCategoriesActivity cat = startedEditor(main);
		// A name of only spaces counts as empty and is rejected with toast_descr_null.
		type(cat, R.id.edit_f_descr, "   ");
		click(cat, R.id.button_ok);
		assertEquals(text(R.string.toast_descr_null), ShadowToast.getTextOfLatestToast());

		// A valid name still fails when no group was picked, since title choice 0 starts without a
		// parent.
		type(cat, R.id.edit_f_descr, "Bread");
		click(cat, R.id.button_ok);
		assertEquals(text(R.string.warning_group_not_selected), ShadowToast.getTextOfLatestToast());

		// Both rejections keep the editor open and leave the category table empty.
		assertFalse(cat.isFinishing());
		assertEquals(0, count(DbProvider.CONTENT_CAT_URI, null));
	}

	@Test
	public void colourPickedInListColorsIsSavedWithTheCategory() {
		long food = insertCat("Food", true, 0);
		openPage(PAGE_CATEGORIES);
		ExpandableListView elv = catList();

		contextMenu(elv, groupRow(elv, 0), R.string.menu_add);
		EditCategoriesActivity cat = startedEditor(main);
		type(cat, R.id.edit_f_descr, "Bread");
		click(cat, R.id.button_f_color);
		// The colour button starts ListColors for result; the picker is built from that same
		// intent so it can reply.
		IntentForResult pick = shadowOf(cat).getNextStartedActivityForResult();
		assertEquals(ListColors.class.getName(), pick.intent.getComponent().getClassName());
		ListColors colors = Robolectric.buildActivity(ListColors.class, pick.intent).setup().get();
		ListView palette = colors.getListView();
		idle();
		palette.performItemClick(palette.getChildAt(4), 4, 4); // RED
		// The picker's result code and intent are passed back to the editor by hand, just as
		// returnTo does for editors.
		shadowOf(cat).receiveResult(pick.intent, shadowOf(colors).getResultCode(), shadowOf(colors).getResultIntent());
		click(cat, R.id.button_ok);
		returnTo(main, cat);

		assertEquals(Color.RED, column(one(DbProvider.CONTENT_CAT_URI, "parent = " + food), "cat_color"));
		elv.expandGroup(0);
		idle();
		// The saved colour is also used as the text colour of the child row's description.
		assertEquals(Color.RED, ((TextView) childRow(elv, 0, 0).findViewById(R.id.cat_descr)).getCurrentTextColor());
	}

	// ---- helpers ----

	private void openPage(int page) {
		// Builds a fresh main activity through its full lifecycle and overwrites controller, so
		// tearDown only destroys the last screen opened.
		controller = Robolectric.buildActivity(PalmFinanceActivity.class).setup();
		main = controller.get();
		// mViewPager is static on PalmFinanceActivity, so it is reached through the class.
		PalmFinanceActivity.mViewPager.setCurrentItem(page);
		idle();
	}

	private static void idle() {
		// Runs every task queued on the main looper, such as layout passes, dialog display and
		// posted clicks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private ExpandableListView catList() {
		return (ExpandableListView) main.findViewById(R.id.Explist);
	}

	private Fragment fragment(Class<?> type) {
		// Returns the first attached fragment of that type and fails the test when none is
		// attached.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) return f;
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private View flatRow(ExpandableListView elv, long packed) {
		idle();
		// Converts the packed position to a flat list index and subtracts the first visible
		// position, because getChildAt only indexes laid-out rows. Example: with Food expanded
		// over Bread and Milk, child (0,1) is flat 2, and with the first visible position at 0
		// that is getChildAt(2).
		int flat = elv.getFlatListPosition(packed);
		View row = elv.getChildAt(flat - elv.getFirstVisiblePosition());
		// A null row means the position is collapsed or off screen, which is reported as a
		// failure.
		assertNotNull("row " + flat + " is not laid out", row);
		return row;
	}

	private View groupRow(ExpandableListView elv, int group) {
		return flatRow(elv, ExpandableListView.getPackedPositionForGroup(group));
	}

	private View childRow(ExpandableListView elv, int group, int child) {
		return flatRow(elv, ExpandableListView.getPackedPositionForChild(group, child));
	}

	private String childText(ExpandableListView elv, int group, int child, int viewId) {
		return ((TextView) childRow(elv, group, child).findViewById(viewId)).getText().toString();
	}

	/** A tap on a child row, as the list reports it. */
	private void tapChild(ExpandableListView elv, int group, int child) {
		View row = childRow(elv, group, child);
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// Passes the flat position and the adapter's child id, the same arguments the list gives
		// its click listeners on a real tap.
		elv.performItemClick(row, flat, elv.getExpandableListAdapter().getChildId(group, child));
		idle();
	}

	private static void touch(View v, int action) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event at local (5, 5) with down time equal to event time; recycle
		// returns it to the pool after dispatch.
		MotionEvent e = MotionEvent.obtain(now, now, action, 5f, 5f, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Clicks the item with this title in the QuickAction popup. */
	private void pickQuickAction(int titleId) {
		// The latest popup created in the application is the quick action. Its content view's
		// direct children are TextViews, matched against the localized title.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertNotNull("no quick action popup", popup);
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			TextView item = (TextView) items.getChildAt(i);
			if (item.getText().toString().equals(text(titleId))) {
				item.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no quick action " + text(titleId));
	}

	/** A long press on a list row opens the context menu; then the item with this title is picked. */
	private void contextMenu(ExpandableListView elv, View row, int titleId) {
		// showContextMenuForChild returns true only when a menu was shown. Robolectric presents it
		// as an AlertDialog whose adapter items are MenuItems, matched by title.
		assertTrue(elv.showContextMenuForChild(row));
		idle();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getTitle().toString().equals(text(titleId))) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no context menu item " + text(titleId));
	}

	/** Presses the latest dialog's positive button (OK, or Add in the group dialog). */
	private void confirm() {
		// The positive button is taken from the most recent dialog, so the dialog to confirm must
		// be the last one shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps the Categories page title ("Add") and picks 0 = category or 1 = category group. */
	private void clickTitleChoice(int which) {
		ActionBar bar = (ActionBar) main.findViewById(R.id.actionbar_cat);
		// Child 0 of the Categories bar, the title, opens the choice dialog; the choice is picked
		// by its index in the list.
		bar.getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
	}

	private EditCategoriesActivity startedEditor(Activity from) {
		// This consumes the next recorded start-for-result, so each call sees a different start.
		IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("no activity started", started);
		assertEquals(EditCategoriesActivity.class.getName(), started.intent.getComponent().getClassName());
		EditCategoriesActivity editor = Robolectric.buildActivity(EditCategoriesActivity.class, started.intent).setup().get();
		// The start intent is kept so returnTo can hand the result back under the same request.
		startedWith.put(editor, started.intent);
		return editor;
	}

	/**
	 * Keyed by editor instance. JUnit 4 makes a new test instance for each test, so the map starts
	 * empty every time.
	 */
	private final Map<Activity, Intent> startedWith = new HashMap<Activity, Intent>();

	/** The editor has finished with a result; hand it back to the screen that started it, which then resumes. */
	private void returnTo(Activity caller, EditCategoriesActivity editor) {
		// The editor must already have called finish; otherwise no result has been set.
		assertTrue(editor.isFinishing());
		shadowOf(caller).receiveResult(startedWith.get(editor), shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		// Only main is cycled through pause and resume, as on return from an editor; an editor
		// caller receives just the result.
		if (caller == main) controller.pause().resume();
		idle();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		// Idling after the click lets dialogs, toasts and started activities appear before the
		// test looks for them.
		a.findViewById(id).performClick();
		idle();
	}

	/**
	 * Inserts a category row directly; groups here use parent 0, and cat_color starts at 0. A
	 * random uid keeps each row distinct, and parseId returns the new id from the inserted URI.
	 */
	private long insertCat(String descr, boolean group, long parent) {
		ContentValues v = new ContentValues();
		v.put("descr", descr);
		v.put("long_descr", "");
		v.put("is_group", group);
		v.put("parent", parent);
		v.put("uid", UUID.randomUUID().toString());
		v.put("synch", 1);
		v.put("cat_color", 0);
		return ContentUris.parseId(cr.insert(DbProvider.CONTENT_CAT_URI, v));
	}

	/**
	 * An operation of -10.0 with out = 1 in account 1 and currency 1, tied to the given category
	 * so deletes and the journal filter can see it.
	 */
	private void insertOper(long category, String descr) {
		ContentValues v = new ContentValues();
		v.put("out", 1);
		v.put("account", 1);
		v.put("category", category);
		v.put("curr", 1);
		v.put("descr", descr);
		v.put("summa", -10.0);
		v.put("uid", UUID.randomUUID().toString());
		cr.insert(DbProvider.CONTENT_OPER_URI, v);
	}

	/**
	 * The template's out value decides which group it is listed under, and category_s is 0.
	 * Returns the new row's id.
	 */
	private long insertPattern(int out, String descr, double sum) {
		ContentValues v = new ContentValues();
		v.put("out", out);
		v.put("account_s", 1);
		v.put("curr_s", 1);
		v.put("category_s", 0);
		v.put("descr", descr);
		v.put("summa_s", sum);
		return ContentUris.parseId(cr.insert(DbProvider.CONTENT_PATTERN_URI, v));
	}

	private int count(Uri uri, String where) {
		// A null where counts every row; the cursor is closed before the count is returned.
		Cursor c = cr.query(uri, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The only row matching where, positioned on it. */
	private Cursor one(Uri uri, String where) {
		// Fails unless exactly one row matches, and returns the cursor still open and moved to
		// that row.
		Cursor c = cr.query(uri, null, where, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		return c;
	}

	private static long column(Cursor c, String name) {
		// The column is read as a long, so int values such as colours compare through widening.
		return c.getLong(c.getColumnIndex(name));
	}
}
