/*
 * Checks the editor screens (operation, transfer, template and calculator), each opened the way a
 * user does: from the main screen's action bars, journal rows, template rows or another editor.
 * setUp builds the main screen directly and seeds one category under a group. Every open() clicks
 * something and builds whichever activity was started for a result, and mRequests remembers each
 * one's intent. finishTo and returnTo then hand the child's result back to its parent. Results are
 * checked twice: through the UI helpers, journal() and templates(), and through provider rows
 * joined with "|", which also pins down how amounts and signs are stored.
 */
package com.finance.palmfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.finance.palmfinance.calc.Calc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Issue 4: operations, transfers, templates and the calculator, each started where the user
 * starts it (the Operations and Templates pages of the main screen).
 */
@RunWith(RobolectricTestRunner.class)
public class OperationsTest {
	/**
	 * The main screen's controller is kept, not just the activity, so that finishTo can pause and
	 * resume it around a child's result.
	 */
	private ActivityController<PalmFinanceActivity> mMain;
	/**
	 * The _id of "Groceries", the first child of the first group. pickCategory always picks it,
	 * and stored rows are compared against it.
	 */
	private long mCategory;

	@Before
	public void setUp() {
		// the journal loads in an AsyncTask: run it at once, its result comes through the looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The main screen is built with no intent, skipping the password screen, and the idle lets
		// the first journal load land.
		mMain = Robolectric.buildActivity(PalmFinanceActivity.class).setup();
		idle();
		// a fresh install has no categories: a group "Food" with a category "Groceries"
		ContentValues cv = new ContentValues();
		cv.put("descr", "Food");
		cv.put("is_group", 1);
		// parent 0 places "Food" at the top level; its own _id then becomes the parent of
		// "Groceries".
		cv.put("parent", 0);
		long group = id(resolverInsert(DbProvider.CONTENT_CAT_URI, cv));
		cv.clear();
		cv.put("descr", "Groceries");
		cv.put("is_group", 0);
		cv.put("parent", group);
		mCategory = id(resolverInsert(DbProvider.CONTENT_CAT_URI, cv));
	}

	@Test
	public void addExpenseAndIncomeFromOperationsPage() {
		// Action 1 of the Operations bar is the expense action, and the editor it starts is built
		// by open().
		EditOperationActivity oper = open(EditOperationActivity.class, operAction(1));
		pickAccount(oper, R.id.button_acc, 1);
		// Account 1 shows currency "RUB", and its stored curr column is 1.
		assertEquals("RUB", text(oper, R.id.text_f_curr));
		pickCategory(oper, R.id.button_cat);
		assertEquals("Groceries", text(oper, R.id.button_cat));
		Calendar today = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(oper, day, 10, 30);
		type(oper, R.id.edit_f_sum, "150");
		type(oper, R.id.edit_f_descr, "Bread");
		click(oper, R.id.button_ok);
		finishTo(oper);

		oper = open(EditOperationActivity.class, operAction(2));
		pickAccount(oper, R.id.button_acc, 2);
		// The income is typed as "-20,5" but stored as 20.5 with out 0. A comma is taken as the
		// decimal point, and the sign is set by the kind of operation.
		type(oper, R.id.edit_f_sum, "-20,5");
		type(oper, R.id.edit_f_descr, "Salary");
		click(oper, R.id.button_ok);
		finishTo(oper);

		// For example, 10 hours and 30 minutes on the picked day is stored as "yyyy-mm-dd
		// 10:30:00" in local time, with zero seconds.
		String date = String.format("%tY-%<tm-%<td 10:30:00", day);
		List<String> rows = rows("descr", "summa", "out", "account", "category", "curr", "creation_date");
		// The expense typed as 150 is stored as -150 with out 1, and carries account 1, the picked
		// category and currency 1.
		assertEquals("Bread|-150|1|1|" + mCategory + "|1|" + date, rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith("Salary|20.5|0|2|0|3|"));
		// The day header is the two-digit day, the full month name, the year and the weekday name,
		// in the default locale.
		String header = "%1$td %1$tB %1$tY, %1$tA|";
		// The journal lists the newest day first: today's income comes before yesterday's expense,
		// each under its own day header.
		assertEquals(Arrays.asList(String.format(header, today) + "Salary|20.50 $",
				String.format(header, day) + "Bread|-150.00 руб."), journal());
	}

	@Test
	public void operationChecksShowToasts() {
		EditOperationActivity oper = open(EditOperationActivity.class, operAction(1));
		type(oper, R.id.edit_f_sum, "10");
		// The checks run in this order: a missing account is reported before the sum. An empty sum
		// and a zero sum both give the same toast.
		click(oper, R.id.button_ok);
		assertEquals(string(R.string.toast_acc_not_selected), ShadowToast.getTextOfLatestToast());
		pickAccount(oper, R.id.button_acc, 1);
		type(oper, R.id.edit_f_sum, "");
		click(oper, R.id.button_ok);
		assertEquals(string(R.string.toast_sum_not_selected), ShadowToast.getTextOfLatestToast());
		type(oper, R.id.edit_f_sum, "0");
		click(oper, R.id.button_ok);
		assertEquals(string(R.string.toast_sum_not_selected), ShadowToast.getTextOfLatestToast());
		// After three refused attempts, the editor is still open and nothing has been written.
		assertTrue(!oper.isFinishing() && rows("_id").isEmpty());
	}

	@Test
	public void editAndCopyOperationFromJournal() {
		addExpense(1, "Bread", "150");
		long id = Long.parseLong(rows("_id").get(0));

		tapJournalRow(0);
		EditOperationActivity oper = open(EditOperationActivity.class, popupItem(R.string.menu_edit));
		assertEquals("Bread", text(oper, R.id.edit_f_descr));
		// The editor shows the stored amount with its sign and two decimals.
		assertEquals("-150.00", text(oper, R.id.edit_f_sum));
		type(oper, R.id.edit_f_sum, "75");
		pickAccount(oper, R.id.button_acc, 2);
		click(oper, R.id.button_ok);
		finishTo(oper);
		// Editing keeps the row's _id. The new account 2 changes curr to 3, and the sum typed as
		// 75 is stored as -75.
		assertEquals("[" + id + "|Bread|-75|2|3]", rows("_id", "descr", "summa", "account", "curr").toString());

		// The copy is opened from the long-press context menu, not from the QuickAction.
		oper = open(EditOperationActivity.class, contextMenuItem(0, R.string.menu_copy));
		type(oper, R.id.edit_f_descr, "Bread again");
		click(oper, R.id.button_ok);
		finishTo(oper);
		List<String> rows = rows("descr", "summa", "account", "uid");
		assertEquals(2, rows.size());
		assertTrue(rows.get(1), rows.get(1).startsWith("Bread again|-75|2|"));
		// The "|uid" tail of the copy must not be the tail of the original, so a copy gets its own
		// uid.
		assertTrue(!rows.get(0).endsWith(rows.get(1).substring(rows.get(1).lastIndexOf('|'))));
		assertEquals(2, journal().size());
	}

	@Test
	public void addTransfer() {
		addTransfer("100", "1.5");
		// A transfer is stored as two rows: the sender row (out 1, -100 in currency 1) and the
		// receiver row (out 0, 1.5 in currency 3). Both carry ids 1 and the same uid.
		List<String> rows = rows("descr", "account", "curr", "out", "summa", "ids", "uid");
		assertEquals(2, rows.size());
		// The tail is taken with its leading "|", so it can be appended straight to the expected
		// string.
		String uid = rows.get(0).substring(rows.get(0).lastIndexOf('|'));
		assertEquals("Exchange|1|1|1|-100|1" + uid, rows.get(0));
		assertEquals("Exchange|2|3|0|1.5|1" + uid, rows.get(1));
		assertEquals(2, journal().size());
	}

	@Test
	public void editAndDeleteTransferFromJournal() {
		addTransfer("100", "1.5");
		// Row 1 of the journal is opened. The editor it starts must still show both halves:
		// -100.00 sent and 1.50 received.
		tapJournalRow(1);
		TransferActivity transfer = open(TransferActivity.class, popupItem(R.string.menu_edit));
		assertEquals("-100.00", text(transfer, R.id.edit_f_sum_sender));
		assertEquals("1.50", text(transfer, R.id.edit_f_sum_recipient));
		type(transfer, R.id.edit_f_sum_sender, "200");
		type(transfer, R.id.edit_f_sum_recipient, "3");
		pickAccount(transfer, R.id.button_acc_recipient, 3);
		click(transfer, R.id.button_ok);
		finishTo(transfer);
		List<String> rows = rows("account", "curr", "summa", "uid");
		String uid = rows.get(0).substring(rows.get(0).lastIndexOf('|'));
		// Moving the receiver to account 3 changes its currency to 5. The uid is still shared by
		// both rows after the edit.
		assertEquals("[1|1|-200" + uid + ", 3|5|3" + uid + "]", rows.toString());

		tapJournalRow(0);
		// Deleting through row 0 after confirming removes both rows of the pair from the provider
		// and from the journal.
		popupItem(R.string.menu_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(rows("_id").isEmpty());
		assertEquals(0, journal().size());
	}

	@Test
	public void transferNeedsTheReceivedAmount() {
		TransferActivity transfer = open(TransferActivity.class, operAction(3));
		pickAccount(transfer, R.id.button_acc_sender, 1);
		pickAccount(transfer, R.id.button_acc_recipient, 2);
		type(transfer, R.id.edit_f_sum_sender, "100");
		click(transfer, R.id.button_ok);
		// With no received amount the transfer is refused with a toast, and the screen stays open.
		assertEquals(string(R.string.toast_sum_not_selected_recipient), ShadowToast.getTextOfLatestToast());
		assertTrue(!transfer.isFinishing() && rows("_id").isEmpty());
		type(transfer, R.id.edit_f_sum_recipient, "1.5");
		click(transfer, R.id.button_ok);
		finishTo(transfer);

		tapJournalRow(0);
		transfer = open(TransferActivity.class, popupItem(R.string.menu_edit));
		type(transfer, R.id.edit_f_sum_recipient, "");
		// The earlier toast is cleared so that the assertion below can only see a toast raised by
		// this click.
		ShadowToast.reset();
		click(transfer, R.id.button_ok);
		assertEquals(string(R.string.toast_sum_not_selected_recipient), ShadowToast.getTextOfLatestToast());
		assertTrue(!transfer.isFinishing());
		// The refused edit leaves both stored amounts as they were.
		assertEquals("[-100, 1.5]", rows("summa").toString());
	}

	/**
	 * Each account dialog keeps the row the user taps, not the row its cursor was left on (the
	 * list's selection here, the last bound row on a touch screen).
	 */
	@Test
	public void accountDialogsTakeTheTappedAccount() {
		// The accounts come in the provider's default order, and the second one is expected to be
		// a USD account.
		String second = table(DbProvider.CONTENT_ACC_URI, "descr").get(1);
		EditOperationActivity oper = open(EditOperationActivity.class, operAction(1));
		// tapSecondAccount passes 0 as the item id, so the screens pass only if they take the
		// account from the tapped position.
		tapSecondAccount(oper, R.id.button_acc);
		assertEquals(second + "|USD", text(oper, R.id.button_acc) + "|" + text(oper, R.id.text_f_curr));
		TransferActivity transfer = open(TransferActivity.class, operAction(3));
		tapSecondAccount(transfer, R.id.button_acc_sender);
		assertEquals(second + "|USD", text(transfer, R.id.button_acc_sender) + "|"
				+ text(transfer, R.id.text_f_curr_sender));
		EditPatternActivity pattern = open(EditPatternActivity.class, patAction(1));
		tapSecondAccount(pattern, R.id.button_acc_sender);
		assertEquals(second + "|USD", text(pattern, R.id.button_acc_sender) + "|"
				+ text(pattern, R.id.text_f_curr_sender));
	}

	/** The operation screen opened for a transfer saves the operation on OK. */
	@Test
	public void operationOpenedAsTransferIsSaved() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditOperationActivity.class)
				.putExtra("type_transaction", EditOperationActivity.ID_TRANSFER).putExtra("in_out", 1);
		EditOperationActivity oper = Robolectric.buildActivity(EditOperationActivity.class, intent).setup().get();
		pickAccount(oper, R.id.button_acc, 1);
		type(oper, R.id.edit_f_sum, "40");
		type(oper, R.id.edit_f_descr, "Cash");
		click(oper, R.id.button_ok);
		assertTrue(oper.isFinishing());
		// Opened with in_out 1 as a transfer, the screen still saves one plain row: 40 is stored
		// as -40 with out 1.
		assertEquals("[Cash|-40|1|1]", rows("descr", "summa", "out", "account").toString());
	}

	@Test
	public void calculatorChainAndFunctions() {
		EditOperationActivity oper = open(EditOperationActivity.class, operAction(1));
		type(oper, R.id.edit_f_sum, "20");
		Calc calc = openCalc(oper, R.id.button_calc);
		// The calculator opens showing the editor's current sum, "20".
		assertEquals("20", text(calc, R.id.txtInput));
		press(calc, "+", "3", "*", "6", "0");
		// The stack keeps "20+3*" while "60" is being typed, so * is held to be applied before +.
		assertEquals("20+3*", text(calc, R.id.txtStack));
		press(calc, "=");
		// "=" gives 20 + 3*60 = 200.
		assertEquals("200", text(calc, R.id.txtInput));
		press(calc, "+", "1", "0", "%");
		// "+ 1 0 %" turns the 10 into 10 percent of 200, which shows as 20; "=" then gives 200 +
		// 20 = 220.
		assertEquals("20", text(calc, R.id.txtInput));
		press(calc, "=");
		assertEquals("220", text(calc, R.id.txtInput));
		press(calc, "1", "6", "√");
		assertEquals("4", text(calc, R.id.txtInput));
		press(calc, "1/x");
		assertEquals("0.25", text(calc, R.id.txtInput));
		// √16 = 4 and 1/x gives 0.25; ± makes it -0.25, and * 2 = gives -0.5.
		press(calc, "±", "*", "2", "=");
		assertEquals("-0.5", text(calc, R.id.txtInput));
		press(calc, "±", "OK");
		// After ± and OK, the result 0.5 is delivered back to the editor and written into its sum
		// field.
		returnTo(oper, calc);
		assertEquals("0.5", text(oper, R.id.edit_f_sum));
	}

	@Test
	public void calculatorClearKeysAndEsc() {
		EditOperationActivity oper = open(EditOperationActivity.class, operAction(1));
		type(oper, R.id.edit_f_sum, "");
		Calc calc = openCalc(oper, R.id.button_calc);
		assertEquals("0", text(calc, R.id.txtInput));
		// "←" drops the last digit, so "123" becomes "12".
		press(calc, "1", "2", "3", "←");
		assertEquals("12", text(calc, R.id.txtInput));
		// CE clears only the entry being typed: 0 is shown while "12+" stays pending, so "7 ="
		// then gives 12 + 7 = 19.
		press(calc, "+", "5", "CE");
		assertEquals("0", text(calc, R.id.txtInput));
		press(calc, "7", "=");
		assertEquals("19", text(calc, R.id.txtInput));
		press(calc, "*", "3", "C");
		// C clears both the entry and the stack.
		assertEquals("0|", text(calc, R.id.txtInput) + "|" + text(calc, R.id.txtStack));
		press(calc, "8", "Esc");
		returnTo(oper, calc);
		// Esc returns RESULT_CANCELED, and the sum field stays empty.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(calc).getResultCode());
		assertEquals("", text(oper, R.id.edit_f_sum));
	}

	@Test
	public void calculatorAfterALoneMinusAndAnUndefinedResult() {
		EditOperationActivity oper = open(EditOperationActivity.class, operAction(1));
		type(oper, R.id.edit_f_sum, "");
		Calc calc = openCalc(oper, R.id.button_calc);
		// 5, then ±, then ← leaves a lone minus; ± on it gives 0, and + 2 = then gives 2.
		press(calc, "5", "±", "←", "±");
		assertEquals("0", text(calc, R.id.txtInput));
		press(calc, "+", "2", "=");
		assertEquals("2", text(calc, R.id.txtInput));
		press(calc, "C", "0", "/", "0", "=");
		// After 0/0 = the input shows 0 and the stack still holds "0/", so the division stays
		// pending.
		assertEquals("0|0/", text(calc, R.id.txtInput) + "|" + text(calc, R.id.txtStack));
		press(calc, "4", "=");
		// 4 = then finishes it as 0/4 = 0 and empties the stack.
		assertEquals("0|", text(calc, R.id.txtInput) + "|" + text(calc, R.id.txtStack));
	}

	@Test
	public void addTemplatesFromTemplatesPage() {
		addTemplate(1, "Rent", "500", 1, null, null);
		addTemplate(2, "Bonus", "-30", 2, null, null);
		addTemplate(3, "To euro", "100", 1, 3, "1.2");
		assertEquals("[Rent|1|1|1|-500|null|null, Bonus|0|2|3|30|null|null, To euro|2|1|1|-100|3|1.2]",
				table(DbProvider.CONTENT_PATTERN_URI, "descr", "out", "account_s", "curr_s", "summa_s",
						"account_r", "summa_r").toString());
		List<String> page = templates();
		// The Templates page shows three group titles, each with one template, and every amount
		// without its sign: 6 entries in all.
		assertTrue(page.toString(), page.containsAll(Arrays.asList(string(R.string.group_cash_flow),
				"Rent|500.00 руб.", string(R.string.group_cash_income), "Bonus|30.00 $",
				string(R.string.group_cash_transfer), "To euro|100.00 руб.")) && page.size() == 6);
	}

	@Test
	public void editTemplateFromTemplatesPage() {
		addTemplate(1, "Rent", "500", 1, null, null);
		// Template rows are opened by touch; the QuickAction then offers an edit item.
		touchTemplate("Rent");
		EditPatternActivity pattern = open(EditPatternActivity.class, popupItem(R.string.menu_edit));
		assertEquals("-500.00", text(pattern, R.id.edit_f_sum_sender));
		type(pattern, R.id.edit_f_descr, "Rent, flat");
		type(pattern, R.id.edit_f_sum_sender, "550");
		click(pattern, R.id.button_ok);
		finishTo(pattern);
		// The edited expense keeps out 1, and the 550 typed in is stored as -550.
		assertEquals("[Rent, flat|1|-550]",
				table(DbProvider.CONTENT_PATTERN_URI, "descr", "out", "summa_s").toString());
	}

	@Test
	public void createTemplateFromOperation() {
		addExpense(1, "Bread", "150");
		tapJournalRow(0);
		EditPatternActivity pattern = open(EditPatternActivity.class,
				popupItem(R.string.menu_create_templates));
		// A template made from an operation shows the spin_cash view and takes over the
		// operation's description, account, category, currency and sum.
		assertEquals(View.VISIBLE, pattern.findViewById(R.id.spin_cash).getVisibility());
		assertEquals("Bread", text(pattern, R.id.edit_f_descr));
		click(pattern, R.id.button_ok);
		finishTo(pattern);
		assertEquals("[Bread|1|1|" + mCategory + "|1|-150]", table(DbProvider.CONTENT_PATTERN_URI,
				"descr", "out", "account_s", "category_s", "curr_s", "summa_s").toString());
	}

	@Test
	public void templateButtonCreatesOperation() {
		addTemplate(1, "Rent", "500", 1, null, null);
		addTemplate(3, "To euro", "100", 1, 3, "1.2");
		// The template's row button starts the operation editor already filled in from the
		// template.
		EditOperationActivity oper = open(EditOperationActivity.class, templateButton("Rent"));
		assertEquals("Rent", text(oper, R.id.edit_f_descr));
		click(oper, R.id.button_ok);
		finishTo(oper);
		TransferActivity transfer = open(TransferActivity.class, templateButton("To euro"));
		// The transfer template's received amount 1.2 is shown as "1.20" in the transfer editor it
		// starts.
		assertEquals("1.20", text(transfer, R.id.edit_f_sum_recipient));
		click(transfer, R.id.button_ok);
		finishTo(transfer);
		List<String> rows = rows("descr", "account", "out", "summa", "ids");
		// The plain operation gets ids null, while the transfer's two rows carry ids 1. The two
		// templates remain, and none is consumed.
		assertEquals("[Rent|1|1|-500|null, To euro|1|1|-100|1, To euro|3|0|1.2|1]", rows.toString());
		assertEquals(2, table(DbProvider.CONTENT_PATTERN_URI, "_id").size());
	}

	@Test
	public void voiceButtonsWithoutRecognizerShowToast() {
		String toast = string(R.string.toast_voice_not_installed);
		Activity[] screens = { open(EditOperationActivity.class, operAction(1)),
				open(TransferActivity.class, operAction(3)),
				open(EditPatternActivity.class, patAction(1)) };
		for (Activity screen : screens) {
			for (int button : new int[] { R.id.button_sp_descr, R.id.button_sp_ldescr }) {
				ShadowToast.reset();
				click(screen, button);
				// With no speech recognizer available, each voice button only shows a toast and
				// starts no activity.
				assertEquals(toast, ShadowToast.getTextOfLatestToast());
				// peekNextStartedActivityForResult reads the queue without taking anything from
				// it.
				assertEquals(null, shadowOf(screen).peekNextStartedActivityForResult());
			}
		}
	}

	// ---- helpers: jobs that other tests build on ----

	private void addExpense(long account, String descr, String sum) {
		// Creates one expense the way a user does, with the seeded category, and returns once the
		// main screen has taken the result.
		EditOperationActivity oper = open(EditOperationActivity.class, operAction(1));
		pickAccount(oper, R.id.button_acc, account);
		pickCategory(oper, R.id.button_cat);
		type(oper, R.id.edit_f_sum, sum);
		type(oper, R.id.edit_f_descr, descr);
		click(oper, R.id.button_ok);
		finishTo(oper);
	}

	/** A transfer from the RUB account to the USD account. */
	private void addTransfer(String sent, String received) {
		// Accounts 1 and 2 are expected to be in RUB and USD, and the assertion below checks that
		// before any amount is typed.
		TransferActivity transfer = open(TransferActivity.class, operAction(3));
		pickAccount(transfer, R.id.button_acc_sender, 1);
		pickAccount(transfer, R.id.button_acc_recipient, 2);
		assertEquals("RUB|USD", text(transfer, R.id.text_f_curr_sender) + "|"
				+ text(transfer, R.id.text_f_curr_recipient));
		type(transfer, R.id.edit_f_sum_sender, sent);
		type(transfer, R.id.edit_f_sum_recipient, received);
		type(transfer, R.id.edit_f_descr, "Exchange");
		click(transfer, R.id.button_ok);
		finishTo(transfer);
	}

	/** A template from the n-th action of the Templates page (1 expense, 2 income, 3 transfer). */
	private void addTemplate(int action, String descr, String sum, long sender, Integer recipient,
			String received) {
		EditPatternActivity pattern = open(EditPatternActivity.class, patAction(action));
		pickAccount(pattern, R.id.button_acc_sender, sender);
		// Only transfer templates get a receiver. For the other two actions recipient and received
		// are null and left untouched.
		if (recipient != null) {
			pickAccount(pattern, R.id.button_acc_recipient, recipient);
			type(pattern, R.id.edit_f_sum_recipient, received);
		}
		type(pattern, R.id.edit_f_descr, descr);
		type(pattern, R.id.edit_f_sum_sender, sum);
		click(pattern, R.id.button_ok);
		finishTo(pattern);
	}

	// ---- helpers: the main screen ----

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The n-th action (from 1) of the Operations page: 1 expense, 2 income, 3 transfer. */
	private View operAction(int n) {
		// Index 0 of the action bar is skipped, so n counts the actions from 1.
		return ((ViewGroup) mMain.get().findViewById(R.id.actionbar_oper)).getChildAt(n);
	}

	/** The n-th action (from 1) of the Templates page: 1 expense, 2 income, 3 transfer, 4 expand all. */
	private View patAction(int n) {
		// The Templates page is made current and the looper idled so that its fragment and action
		// bar exist before findViewById runs.
		PalmFinanceActivity.mViewPager.setCurrentItem(2);
		idle();
		return ((ViewGroup) mMain.get().findViewById(R.id.actionbar_pat)).getChildAt(n);
	}

	/**
	 * Maps each activity built by started() to the intent that started it. receiveResult uses that
	 * intent to find the matching request.
	 */
	private final Map<Activity, Intent> mRequests = new HashMap<Activity, Intent>();

	/** Clicks view, then builds the activity that the main screen started from it. */
	private <T extends Activity> T open(Class<T> cls, View view) {
		// The view's click becomes the user action, so both overloads share the same idle and
		// pickup of the started activity.
		return open(cls, view::performClick);
	}

	private <T extends Activity> T open(Class<T> cls, Runnable userAction) {
		userAction.run();
		idle();
		// The started activity is always taken from the main screen, so open() fits only actions
		// performed on it; editors that start children use started() directly.
		return started(mMain.get(), cls);
	}

	/** Builds the activity that parent started last. */
	private <T extends Activity> T started(Activity parent, Class<T> cls) {
		// This takes the intent off the parent's queue, so one started activity can only be built
		// once.
		IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertNotNull("nothing started", started);
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		// setup() runs the child through create, start and resume with the very intent the parent
		// sent.
		T activity = Robolectric.buildActivity(cls, started.intent).setup().get();
		idle();
		mRequests.put(activity, started.intent);
		return activity;
	}

	/** The child has closed: the main screen gets its result and comes back to the front. */
	private void finishTo(Activity child) {
		// The latest toast goes into the failure message, because a refused save leaves the child
		// open and explains why.
		assertTrue("still open: " + ShadowToast.getTextOfLatestToast(), child.isFinishing());
		// The main screen is paused before the result and resumed after it, as when the user comes
		// back to it. The idle lets any reload started on resume reach the journal.
		mMain.pause();
		returnTo(mMain.get(), child);
		mMain.resume();
		idle();
	}

	private void returnTo(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// Gives the child's result code and data to the parent's onActivityResult, matched to the
		// request that started the child.
		shadowOf(parent).receiveResult(mRequests.get(child), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	private ListView journalList() {
		// The journal page is found as the parent of the Operations action bar, and its list is
		// looked up inside that page.
		View page = (View) mMain.get().findViewById(R.id.actionbar_oper).getParent();
		return (ListView) page.findViewById(android.R.id.list);
	}

	/** The journal as shown: "day header|descr|sum" for each row. */
	private List<String> journal() {
		ListView list = journalList();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built fresh from the adapter, so rows beyond the screen are read as
			// well.
			View row = list.getAdapter().getView(i, null, list);
			TextView header = (TextView) row.findViewById(R.id.item_header);
			// Rows without an item_header view give an empty first field.
			rows.add((header == null ? "" : header.getText()) + "|"
					+ ((TextView) row.findViewById(R.id.descr)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.sum)).getText());
		}
		return rows;
	}

	/** A tap on the journal's row: its QuickAction pops up. */
	private void tapJournalRow(int position) {
		ListView list = journalList();
		// getChildAt works only on rows that are laid out: position minus the first visible
		// position picks the row's view on screen.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getAdapter().getItemId(position));
		idle();
	}

	/** The QuickAction item with this title. */
	private static View popupItem(int title) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup must still be showing, which checks that the tap opened it.
		assertTrue(popup.isShowing());
		ViewGroup items = (ViewGroup) popup.getContentView();
		for (int i = 0; i < items.getChildCount(); i++) {
			if (((TextView) items.getChildAt(i)).getText().toString().equals(string(title)))
				return items.getChildAt(i);
		}
		throw new AssertionError("no popup item " + string(title));
	}

	/** A long press on the journal's row, then the context menu item with this title. */
	private Runnable contextMenuItem(int position, int title) {
		// The long press is returned as a Runnable so that open() performs it and then picks up
		// the activity that the chosen item started.
		return () -> {
			ListView list = journalList();
			// showContextMenuForChild returns true only if a context menu was shown for that row.
			assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
			idle();
			// The menu's items are read back from the list in the latest dialog, and each entry is
			// a MenuItem.
			ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
			for (int i = 0; i < items.getAdapter().getCount(); i++) {
				if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(string(title))) {
					items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
					return;
				}
			}
			throw new AssertionError("no context menu item " + string(title));
		};
	}

	private ExpandableListView templateList() {
		// Action 4 expands every group so that template rows are laid out and can be found among
		// the list's children.
		View expandAll = patAction(4);
		expandAll.performClick();
		idle();
		return (ExpandableListView) mMain.get().findViewById(R.id.ExplistPat);
	}

	/** The Templates page, all groups expanded: group titles and "descr|sum" of the templates. */
	private List<String> templates() {
		ExpandableListView list = templateList();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			View group = adapter.getGroupView(g, true, null, list);
			rows.add(((TextView) group.findViewById(R.id.text1)).getText().toString());
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				View row = adapter.getChildView(g, c, false, null, list);
				rows.add(((TextView) row.findViewById(R.id.pat_descr)).getText() + "|"
						+ ((TextView) row.findViewById(R.id.pat_sum)).getText());
			}
		}
		return rows;
	}

	private View templateRow(String descr) {
		ExpandableListView list = templateList();
		// Only the children laid out on screen are scanned. Group rows have no pat_descr view and
		// are skipped by the null check.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(R.id.pat_descr);
			if (text != null && text.getText().toString().equals(descr))
				return list.getChildAt(i);
		}
		throw new AssertionError("no template " + descr);
	}

	/** A touch on the template's row: its QuickAction pops up. */
	private void touchTemplate(String descr) {
		View row = templateRow(descr).findViewById(R.id.Linear_row1);
		// The row is driven by raw touch events, DOWN then UP at the same point (5, 5), rather
		// than by an item click.
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
	}

	/** The template row's button that makes an operation of it. */
	private View templateButton(String descr) {
		// iBtnRequestAccess is the template row's button that opens a new operation from the
		// template.
		return templateRow(descr).findViewById(R.id.iBtnRequestAccess);
	}

	// ---- helpers: the editor screens ----

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		// Idling after each click lets dialogs, toasts and started activities show up before the
		// next step reads them.
		a.findViewById(id).performClick();
		idle();
	}

	/** Opens the account dialog and picks the account with this _id. */
	private static void pickAccount(Activity a, int button, long accountId) {
		click(a, button);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getItemId moves the dialog's cursor to the row, as a touch does
			if (list.getAdapter().getItemId(i) == accountId) {
				// The click uses the row's laid-out child at the same index, so the account must
				// be among the rows on screen.
				list.performItemClick(list.getChildAt(i), i, accountId);
				idle();
				return;
			}
		}
		// Reached when no row in the dialog's list has that _id.
		throw new AssertionError("no account " + accountId);
	}

	/** Opens the account dialog and taps its second row; the row's id is not asked for first. */
	private static void tapSecondAccount(Activity a, int button) {
		click(a, button);
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		list.performItemClick(list.getChildAt(1), 1, 0);
		idle();
	}

	/** Opens the category picker from the button and picks the first category of the first group. */
	private void pickCategory(Activity a, int button) {
		click(a, button);
		// The picker is started by the editor, not the main screen, so it is taken from the editor
		// and its result is returned to the editor.
		CategoriesActivity picker = started(a, CategoriesActivity.class);
		ExpandableListView groups = (ExpandableListView) picker.findViewById(R.id.Explist);
		groups.expandGroup(0);
		// With group 0 expanded, child 0 of group 0 sits right under its group, at flat position
		// 1.
		int flat = groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		// A null view is enough here, since the click goes by position and id.
		groups.performItemClick(null, flat, groups.getItemIdAtPosition(flat));
		idle();
		returnTo(a, picker);
	}

	/** Opens the date dialog, sets the day and the time, OK. */
	private static void pickDate(Activity a, Calendar day, int hour, int minute) {
		click(a, R.id.button_date);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(day.get(Calendar.YEAR),
				day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		((TimePicker) dialog.findViewById(R.id.timePicker)).setHour(hour);
		((TimePicker) dialog.findViewById(R.id.timePicker)).setMinute(minute);
		// The day and the time are applied together only when the dialog's positive button is
		// pressed.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private Calc openCalc(Activity a, int button) {
		click(a, button);
		// The calculator is started by the editor, so its result must go back to the editor
		// through returnTo.
		return started(a, Calc.class);
	}

	/** Presses the calculator's keys by their labels. */
	private static void press(Calc calc, String... keys) {
		GridView grid = (GridView) calc.findViewById(R.id.grdButtons);
		for (String key : keys) {
			Button found = null;
			for (int i = 0; i < grid.getChildCount(); i++) {
				Button b = (Button) grid.getChildAt(i);
				// Labels must match exactly, such as "√" or "1/x". If two keys share a label, the
				// last one in the grid is pressed.
				if (b.getText().toString().equals(key)) found = b;
			}
			assertNotNull("no key " + key, found);
			found.performClick();
			idle();
		}
	}

	// ---- helpers: the database ----

	private static Uri resolverInsert(Uri uri, ContentValues cv) {
		return RuntimeEnvironment.getApplication().getContentResolver().insert(uri, cv);
	}

	private static long id(Uri uri) {
		// The new row's _id is the last segment of the URI that insert returns; a URI ending in
		// "/5" gives 5.
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** rg_operations by _id, the columns joined with "|". */
	private static List<String> rows(String... columns) {
		return table(DbProvider.CONTENT_OPER_URI, columns);
	}

	private static List<String> table(Uri uri, String... columns) {
		// No sort order is passed, so the rows come in the provider's default order. Operations
		// and templates are compared in insertion order.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns,
				null, null, null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < columns.length; i++)
				sb.append(i == 0 ? "" : "|").append(c.getString(i));
			rows.add(sb.toString());
		}
		c.close();
		return rows;
	}
}
