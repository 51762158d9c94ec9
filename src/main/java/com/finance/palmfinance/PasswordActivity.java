/*
 * Guards entry to the app with a stored password before forwarding to the main screens. On create,
 * it reads the password and the "check password" flag from default shared preferences, and it
 * skips the prompt entirely when the check is off or no password is saved. Otherwise it applies
 * the saved language and shows a dialog whose checkbox switches the field between numeric and text
 * entry, saving that choice at once. OK compares the input with the stored string and forwards on
 * a match, and Cancel just finishes. Forwarding opens the operation editor when the launching
 * intent carried type_transaction 1, otherwise the main activity, and then finishes this screen.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

public class PasswordActivity extends Activity implements OnClickListener {
	private SharedPreferences preferences;
	private String mStore_password;
	private EditText ed_password;
	private boolean use_pin;
	private Locale mLocale;
	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Extras are read before the early return below because StartPalmFinance uses them on both
        // the bypass path and the password path.
        extras = getIntent().getExtras();
        
		// Android requires window features to be requested before any content view is set, so this
		// stays ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		mStore_password = preferences.getString("key_password", null);
		boolean check_password = preferences.getBoolean("key_check_password",
				false);

		use_pin = preferences.getBoolean("use_only_pin", false);

		// No layout is inflated on this path; the method returns right after forwarding.
		if (!check_password || mStore_password == null) {
			StartPalmFinance();
			return;
		}
		
		String lang = preferences.getString("def_language", "def");
		// Формируем параметры в соответствии с локализацией
		if (!lang.equals("def")) {

			// The value is expected as five characters, such as "ru_RU", giving Locale("ru",
			// "RU"); character 2 is skipped as a separator, and any other length leaves the
			// default locale.
			if (lang.length() == 5) {
				mLocale = new Locale(lang.substring(0, 2), lang.substring(3, 5));
				// обновляем локаль
				updatelocale();
			}
		}

		// The layout is inflated after the locale update so its strings resolve in the chosen
		// language.
		setContentView(R.layout.password_dialog);

		ed_password = (EditText) findViewById(R.id.edit_password);
		CheckBox check_use_pin = (CheckBox) findViewById(R.id.checkBox_use_pin);
		Button btn_ok = (Button) findViewById(R.id.button_ok);
		Button btn_cancel = (Button) findViewById(R.id.button_cancel);

		check_use_pin.setChecked(use_pin);

		check_use_pin
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The choice is written with commit right away, so the next launch opens
						// with the same keyboard mode.
						use_pin = isChecked;
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("use_only_pin", use_pin);
						editor.commit();
						updateInputType();
					}
				});

		updateInputType();

		btn_ok.setOnClickListener(this);

		btn_cancel.setOnClickListener(this);

	}

	private void updateInputType() {
		if (use_pin) {
			ed_password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		} else {
			ed_password.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// The masking is set explicitly after each input type change, so characters stay hidden in
		// both modes.
		ed_password.setTransformationMethod(PasswordTransformationMethod
				.getInstance());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_ok:

			String user_input_password = ed_password.getText().toString();
			// Matching is exact and case-sensitive, so an empty input succeeds only against an
			// empty stored string.
			if (mStore_password != null
					&& mStore_password.equals(user_input_password)) {

				StartPalmFinance();

			} else {
				// The field is not cleared on a mismatch, so the user can correct the entry and
				// press OK again.
				Toast toast = Toast.makeText(this, R.string.toast_incorrect_password, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
			break;
		case R.id.button_cancel:

			finish();
			break;
		}
	}

    /**
     * Changes both the process default locale and this context's resources; it does nothing while
     * mLocale is null.
     */
    private void updatelocale() {
        if (mLocale != null) {
            Locale.setDefault(mLocale);
            Configuration config = new Configuration();
            config.locale = mLocale;
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
    }

	private void StartPalmFinance() {
		Intent intent = new Intent();

		if (extras != null) {

			// getInt yields 0 for a missing key, so only an explicit 1 routes to the operation
			// editor.
			if (extras.getInt("type_transaction") == 1) {
				intent.setClass(this, EditOperationActivity.class);

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);

				intent.putExtra("type_transaction", 1);
				// def_transaction is stored as a string; Integer.decode turns "0" into 0 and
				// throws NumberFormatException on non-numeric text.
				intent.putExtra("in_out",
						Integer.decode(prefs.getString("def_transaction", "0")));

			} else {
				intent.setClass(this, PalmFinanceActivity.class);
			}

		} else {
			intent.setClass(this, PalmFinanceActivity.class);
		}

		startActivity(intent);
		// Finishing removes this screen from the back stack, so Back never returns to the password
		// prompt.
		finish();

	}

}
