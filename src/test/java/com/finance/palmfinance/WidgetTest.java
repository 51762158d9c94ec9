/*
 * Adds the app's home-screen widget through Robolectric's AppWidgetManager shadow, which runs the
 * AccWidget provider and returns the inflated view; the tests then read its texts or click its
 * images. A widget click starts PasswordActivity from the application. passThroughPasswordActivity
 * checks that, builds it and returns whatever it starts next, which needs no password to be
 * stored. The default account comes from the def_acc preference and operations go in through
 * DbProvider's content URI, so both are set before the widget is added.
 */
package com.finance.palmfinance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The home-screen widget, added the way a home screen adds it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final AppWidgetManager mManager = AppWidgetManager.getInstance(mApp);

	@Test
	public void showsDefaultAccountAndItsBalance() {
		// commit writes synchronously, so the provider reads the account when the widget is
		// created.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("def_acc", "2").commit();
		ContentValues oper = new ContentValues();
		oper.put("out", true);
		oper.put("account", 2);
		oper.put("curr", 3);
		oper.put("summa", -1234.5);
		// One operation for account 2 in currency 3; the expected balance shows the sum with two
		// decimals, a space between thousands groups, and the currency code.
		mApp.getContentResolver().insert(DbProvider.CONTENT_OPER_URI, oper);

		View widget = addWidget();

		assertEquals("Account in USD", text(widget, R.id.textAccount));
		assertEquals("-1 234.50 USD", text(widget, R.id.textBalance));
	}

	@Test
	public void withoutDefaultAccountShowsWarning() {
		View widget = addWidget();

		assertEquals(mApp.getString(R.string.warning_account_not_selected_by_default), text(widget, R.id.textAccount));
		// Without a default account the balance text is left empty rather than showing a zero.
		assertEquals("", text(widget, R.id.textBalance));
	}

	@Test
	public void runButtonOpensTheAppThroughPasswordActivity() {
		View widget = addWidget();

		// Clicking a widget view fires the pending intent the provider attached to it; that intent
		// targets PasswordActivity.
		widget.findViewById(R.id.imageView_run).performClick();
		Intent next = passThroughPasswordActivity();

		assertEquals(PalmFinanceActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void addButtonOpensOperationEditorThroughPasswordActivity() {
		View widget = addWidget();

		widget.findViewById(R.id.imageView_add).performClick();
		Intent next = passThroughPasswordActivity();

		assertEquals(EditOperationActivity.class.getName(), next.getComponent().getClassName());
		// The add button's type_transaction 1 must pass through PasswordActivity unchanged.
		assertEquals(1, next.getIntExtra("type_transaction", 0));
	}

	@Test
	public void twoWidgetsKeepTheirButtonsApart() {
		View first = addWidget();
		View second = addWidget();

		// Different buttons on two widgets are clicked in turn, and each must still start its own
		// target.
		first.findViewById(R.id.imageView_add).performClick();
		assertEquals(EditOperationActivity.class.getName(), passThroughPasswordActivity().getComponent().getClassName());
		second.findViewById(R.id.imageView_run).performClick();
		assertEquals(PalmFinanceActivity.class.getName(), passThroughPasswordActivity().getComponent().getClassName());
	}

	@Test
	public void savedOperationRefreshesBalance() {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("def_acc", "2").commit();
		View widget = addWidget();
		// A default account with no operations starts at "0.00 USD".
		assertEquals("0.00 USD", text(widget, R.id.textBalance));

		widget.findViewById(R.id.imageView_add).performClick();
		EditOperationActivity edit = Robolectric.buildActivity(EditOperationActivity.class, passThroughPasswordActivity()).setup().get();
		((EditText) edit.findViewById(R.id.edit_f_sum)).setText("40");
		edit.findViewById(R.id.button_ok).performClick();
		// Drains the looper so the saved operation's refresh reaches the widget's view before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("40.00 USD", text(widget, R.id.textBalance));
	}

	private View addWidget() {
		// createWidget allocates an id and runs the provider's update; getViewFor returns the view
		// its RemoteViews were applied to.
		int id = shadowOf(mManager).createWidget(AccWidget.class, R.layout.acc_widget);
		return shadowOf(mManager).getViewFor(id);
	}

	// the widget's click starts PasswordActivity, which (no password set) starts the next screen
	private Intent passThroughPasswordActivity() {
		// The widget starts activities from the application context, so the started intent is read
		// from the application's shadow, not an activity's.
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), started.getComponent().getClassName());
		PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, started).setup().get();
		// This is null when a password is stored, because the lock screen then waits for input.
		return shadowOf(password).getNextStartedActivity();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}
}
