/*
 * Drives the settings screen as a user would and checks where its values end up. Each test opens
 * the screen from the main screen's menu with settings(), then taps rows with click() and list
 * entries with choose(). It then reads the application's default shared preferences and the
 * screens those values reach: reports, the operation editor and the lock screen. Each tap is
 * followed by draining the main looper, so dialogs, toasts and started activities exist before
 * anything is asserted. The password tests hand InputPasswordActivity's result back to the
 * settings activity by hand, then build the lock screen as the launcher would.
 */
package com.finance.palmfinance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

/**
 * Issue 6: the settings screen, opened from the main screen's menu, and the password it sets.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The default locale is process-wide, so it is captured when the test instance is made and put
	 * back after each test; otherwise the German locale chosen below would carry into later tests.
	 */
	private final Locale mLocale = Locale.getDefault();

	@After
	public void tearDown() {
		Locale.setDefault(mLocale);
	}

	@Test
	public void languageChangesTheLocale() {
		SettingsActivity settings = settings();

		choose(settings, "def_language", "German");

		// Picking the "German" label is expected to change both the JVM default and the activity's
		// configuration, and to store the locale's string form "de_DE" rather than the label.
		assertEquals(new Locale("de", "DE"), Locale.getDefault());
		assertEquals(new Locale("de", "DE"), settings.getResources().getConfiguration().locale);
		assertEquals("de_DE", prefs().getString("def_language", null));
		assertEquals(settings.getString(R.string.toast_lang), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void defaultCurrencyListComesFromTheDatabaseAndReachesTheReports() {
		SettingsActivity settings = settings();
		ListPreference accounts = (ListPreference) settings.findPreference("def_acc");
		// Entries and entry values pair up by index, so "Account in USD" carries the value "2",
		// which the def_acc check further down expects.
		assertEquals(Arrays.asList("Account in EUR", "Account in USD", "Счет в РУБ"), Arrays.asList(strings(accounts.getEntries())));
		assertEquals(Arrays.asList("3", "2", "1"), Arrays.asList(strings(accounts.getEntryValues())));
		ListPreference currencies = (ListPreference) settings.findPreference("def_curr");
		assertEquals(Arrays.asList("RUB", "GBP", "USD", "BYR", "EUR", "UAH"), Arrays.asList(strings(currencies.getEntries())));

		// A ListPreference stores the chosen entry's value, not its label: "Account in USD" is
		// stored as "2" and "USD" as "3".
		choose(settings, "def_acc", "Account in USD");
		choose(settings, "def_curr", "USD");
		assertEquals("2", prefs().getString("def_acc", null));
		assertEquals("3", prefs().getString("def_curr", null));

		// A fresh main activity is built after the preferences are written; its balance-report
		// menu item starts ReportsActivity, which is built from that intent to check that the
		// header shows the stored currency.
		PalmFinanceActivity main = Robolectric.buildActivity(PalmFinanceActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.rep_bal_dates);
		Activity report = Robolectric.buildActivity(ReportsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Currency: USD", ((TextView) report.findViewById(R.id.text_selection2)).getText().toString());
	}

	@Test
	public void defaultOperationTypeOpensNewOperationsAsExpense() {
		SettingsActivity settings = settings();

		choose(settings, "def_transaction", "Expense");
		// The "Expense" label is stored as the value "1".
		assertEquals("1", prefs().getString("def_transaction", null));

		// the widget's "add" button starts the lock screen with type_transaction 1
		Intent add = new Intent(RuntimeEnvironment.getApplication(), PasswordActivity.class).putExtra("type_transaction", 1);
		// With no password stored, building PasswordActivity starts the next screen straight away;
		// the test expects type_transaction 1 to arrive at EditOperationActivity as in_out 1.
		PasswordActivity lock = Robolectric.buildActivity(PasswordActivity.class, add).setup().get();
		Intent next = shadowOf(lock).getNextStartedActivity();
		assertEquals(EditOperationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(1, next.getIntExtra("in_out", -1));
	}

	@Test
	public void passwordSwitchedOnLocksTheStart() {
		SettingsActivity settings = settings();

		// Tapping the checkbox is expected to start InputPasswordActivity; the stored flag is
		// checked only after that screen's result is delivered.
		click(settings, "key_check_password");
		Intent asked = shadowOf(settings).getNextStartedActivity();
		assertEquals(InputPasswordActivity.class.getName(), asked.getComponent().getClassName());
		InputPasswordActivity input = Robolectric.buildActivity(InputPasswordActivity.class, asked).setup().get();
		enter(input, "4321", "4321");
		assertTrue(input.isFinishing());
		// The two activities are built separately, so the input screen's result code and intent
		// are passed to the settings activity with receiveResult, as the system would deliver them
		// to onActivityResult.
		shadowOf(settings).receiveResult(asked, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
		assertTrue(prefs().getBoolean("key_check_password", false));
		assertEquals("4321", prefs().getString("key_password", null));
		assertTrue(settings.findPreference("key_password").isEnabled());

		PasswordActivity lock = launch();
		// Once a password is stored, a launcher start must stop at the lock screen, so nothing has
		// been started yet.
		assertTrue(shadowOf(lock).getNextStartedActivity() == null);
		EditText password = (EditText) lock.findViewById(R.id.edit_password);
		password.setText("1234");
		lock.findViewById(R.id.button_ok).performClick();
		// A wrong entry gives the incorrect-password toast and starts nothing; only the stored
		// "4321" opens the main screen.
		assertEquals(lock.getString(R.string.toast_incorrect_password), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(lock).getNextStartedActivity() == null);
		password.setText("4321");
		lock.findViewById(R.id.button_ok).performClick();
		assertEquals(PalmFinanceActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void differentPasswordEntriesAreRefused() {
		SettingsActivity settings = settings();
		click(settings, "key_check_password");
		Intent asked = shadowOf(settings).getNextStartedActivity();
		InputPasswordActivity input = Robolectric.buildActivity(InputPasswordActivity.class, asked).setup().get();

		enter(input, "4321", "4322");

		assertEquals(input.getString(R.string.toast_password_not_valid), ShadowToast.getTextOfLatestToast());
		// On a mismatch the input screen stays open and no key_password entry is written at all,
		// not even an empty one.
		assertFalse(input.isFinishing());
		assertFalse(prefs().contains("key_password"));
	}

	/**
	 * Opens settings the way a user does, through the main screen's preferences menu item, so the
	 * intent SettingsActivity gets is the one the app builds.
	 */
	private static SettingsActivity settings() {
		PalmFinanceActivity main = Robolectric.buildActivity(PalmFinanceActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.preferences);
		Intent started = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		idle();
		return settings;
	}

	/**
	 * A MAIN/LAUNCHER intent aimed at PasswordActivity, the same intent a home-screen icon sends.
	 */
	private static PasswordActivity launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), PasswordActivity.class);
		return Robolectric.buildActivity(PasswordActivity.class, launcher).setup().get();
	}

	/**
	 * Fills both fields and presses OK; the caller checks the toast, isFinishing and the
	 * preferences.
	 */
	private static void enter(InputPasswordActivity input, String password, String confirm) {
		((EditText) input.findViewById(R.id.input_password)).setText(password);
		((EditText) input.findViewById(R.id.confirm_password)).setText(confirm);
		input.findViewById(R.id.button_ok).performClick();
	}

	// Taps the preference's row on the settings screen.
	private static void click(SettingsActivity settings, String key) {
		// The screen lists its preferences through the root adapter, and onItemClick is what a tap
		// on a row calls; the loop finds the preference's row by identity and passes that index as
		// both position and id.
		PreferenceScreen screen = settings.getPreferenceScreen();
		Preference preference = settings.findPreference(key);
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == preference) {
				screen.onItemClick(settings.getListView(), null, i, i);
				idle();
				return;
			}
		}
		// Only rows in the root adapter are searched, so a key that has no row there ends here.
		throw new AssertionError("no preference " + key);
	}

	// Taps a list preference, then the entry with that label in its dialog.
	private static void choose(SettingsActivity settings, String key, String entry) {
		click(settings, key);
		// Clicking a ListPreference opens an AlertDialog; the most recently shown dialog is taken
		// as that one.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = dialog.getListView();
		for (int i = 0; i < items.getCount(); i++) {
			// Labels are matched exactly and case-sensitively through toString, and the first
			// match wins.
			if (entry.equals(items.getItemAtPosition(i).toString())) {
				items.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + entry);
	}

	/**
	 * ListPreference arrays hold CharSequence, which need not equal a String with the same text;
	 * converting lets Arrays.asList compare against plain String lists.
	 */
	private static String[] strings(CharSequence[] items) {
		String[] strings = new String[items.length];
		for (int i = 0; i < items.length; i++) strings[i] = items[i].toString();
		return strings;
	}

	/**
	 * This is the store the preference screen writes to by default, so these reads see what the
	 * taps saved.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void idle() {
		// Runs every task queued on the main looper, including the ones posted by the tap just
		// made.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
