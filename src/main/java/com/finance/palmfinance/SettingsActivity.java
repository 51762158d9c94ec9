/*
 * Shows the preference screen loaded from R.xml.pfsettings and reacts to three of its entries: a
 * language list that switches the default locale, a checkbox that enables the password entry, and
 * the password entry itself, which opens InputPasswordActivity. The current password goes out as
 * an intent extra, and the new one comes back through onActivityResult, where it is saved under
 * KEY_PASSWORD in the default shared preferences. On every resume the default-account and
 * default-currency lists are rebuilt from database queries. On stop the work is handed to
 * Common.updateWidgetACC.
 */
package com.finance.palmfinance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Request code sent with the password screen; onActivityResult matches it to know that the
	 * returned extra holds a new password.
	 */
	public static final int IDM_SET_PASSWORD = 1;
	/**
	 * Serves both as the preference key and as the intent extra name for the password, in both
	 * directions.
	 */
	public static final String KEY_PASSWORD = "key_password";
	public static final String USE_PIN = "use_only_pin";		
	
	private Preference pref_password;
	private CheckBoxPreference pref_check_password;
	private SharedPreferences preferences;
	private static final String TAG = "SettingsActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pfsettings);
		
		// The default shared preferences are the store the preference screen writes to, so reads
		// here see the saved checkbox and password values.
		preferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);

		final ListPreference pref_lang  = (ListPreference) findPreference("def_language");
		pref_check_password = (CheckBoxPreference) findPreference("key_check_password");
		pref_password = findPreference(KEY_PASSWORD);
			
		// The password entry starts enabled only when the stored checkbox is on; a checkbox that
		// was never set counts as false.
		boolean check_password = preferences.getBoolean("key_check_password", false);				
		if (check_password)		{
			pref_password.setEnabled(true);
		} else {			
			pref_password.setEnabled(false);
		}
		
		//Обработчик на клик на change смены языка в настройках 
		pref_lang.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {		
			public boolean onPreferenceChange(Preference preference, Object newValue) {								
				String lang = newValue.toString();
								
				// The value "def", or any value that is not exactly five characters long, leaves
				// the locale as it is. For example, "ru_RU" gives language substring(0,2) = "ru"
				// and country substring(3,5) = "RU", and the character at index 2 is skipped.
				if (!lang.equals("def") && lang.length() == 5 ) {
					Locale locale = new Locale(lang.substring(0, 2), lang.substring(3, 5));
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					 // Changes the configuration of the base context's resources, so later
					 // resource lookups use the new locale.
					 getBaseContext().getResources().updateConfiguration(config, 
					 getBaseContext().getResources().getDisplayMetrics());
				}

				// The toast appears for every selection, including "def", and returning true lets
				// the preference store the new value.
				Toast toast = Toast.makeText(SettingsActivity.this, getResources().getString(R.string.toast_lang), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0); // Display on Center-Screen
				toast.show();
				return true;
			}
		});

		//Обработчик на клик на check запроса пароля в настройках 
		pref_check_password.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {			
			
			// This listener runs before the new value is stored, so isChecked() still gives the
			// old state, and its negation is the new state. Turning the check on (old state false)
			// opens the password screen straight away. Turning it off only disables the entry and
			// leaves the stored password in place.
			public boolean onPreferenceChange(Preference preference, Object newValue) {				
				boolean pass_check = pref_check_password.isChecked();			
				pref_password.setEnabled(!pass_check);								
				
				if (!pass_check) {
					ShowDialogInputPassword();
				}				

				return true;
			}
		});

		// диалог запроса пароля
		pref_password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					// Clicking the enabled entry opens the same screen, so the password can be
					// changed.
					public boolean onPreferenceClick(Preference preference) {
						ShowDialogInputPassword();
						return true;
					}
				});

	}

		
	/**
	 * Starts InputPasswordActivity with the stored password as the KEY_PASSWORD extra, which is
	 * null when none has been set; the reply arrives in onActivityResult under IDM_SET_PASSWORD.
	 */
	private void ShowDialogInputPassword(){
		Intent i = new Intent();
		i.setClass(this, InputPasswordActivity.class);					
		String old_password = preferences.getString(KEY_PASSWORD, null);
		i.putExtra(KEY_PASSWORD, old_password);
		startActivityForResult(i, IDM_SET_PASSWORD);
		
	}
	

	/**
	 * The lists are rebuilt on every resume rather than once in onCreate, so accounts or
	 * currencies changed while the screen was hidden show up on return.
	 */
	@Override
	protected void onResume() {		
		super.onResume();	
		//заполняем список счетов
		FillEntriesAcc();
		//заполняем список валют
		FillEntriesCurr();
		
	}
	/**
	 * Функция для считывания счетов и заполнения окна настроек списком значений
	 * */
	private void  FillEntriesAcc(){
		ArrayList<String> array_entries = new ArrayList<String>();
		ArrayList<String> array_entryValues = new ArrayList<String>();
		
		// The whole SQL statement goes in the selection slot of the provider query. Column 0 (_id)
		// becomes the stored value and column 1 (descr) the label, sorted by description.
		String sql = "Select _id , descr  from ref_accounts Order by descr ";
																
		Cursor cursor = getContentResolver().query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);
	
		//заполняем список значений
		try {
			// An empty result leaves both arrays empty, so the list gets no choices; moveToFirst
			// is needed because a fresh cursor sits before the first row.
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				do {					
					array_entryValues.add(cursor.getString(0));
					array_entries.add(cursor.getString(1));
				} while (cursor.moveToNext());
			}
					
			//Заполняем список параметрами
			CharSequence[] entries = array_entries.toArray(new CharSequence[array_entries.size()]);
        	CharSequence[] entryValues = array_entryValues.toArray(new CharSequence[array_entryValues.size()]);
        	
        	ListPreference pref_acc  = (ListPreference) findPreference("def_acc");        	
        	pref_acc.setEntries(entries);
        	pref_acc.setEntryValues(entryValues);
      
		} catch (Exception e) {			
			// Any failure while reading or filling is only logged, and the list keeps whatever
			// entries it had before; finally still closes the cursor.
			Log.e(TAG, "Error FillEntries()", e);
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	/**
	 * Функция для считывания валют и заполнения окна настроек списком значений
	 * */
	private void  FillEntriesCurr(){
		ArrayList<String> array_entries = new ArrayList<String>();
		ArrayList<String> array_entryValues = new ArrayList<String>();
		
		// Currencies are listed in _id order, with char_code as the label and _id as the stored
		// value.
		String sql = "Select _id , char_code  from ref_currency" +
					" Order by _id ";
																
		Cursor cursor = getContentResolver().query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);
	
		//заполняем список значений
		try {
			if (cursor.getCount()>0){
				cursor.moveToFirst();
				do {					
					array_entryValues.add(cursor.getString(0));
					array_entries.add(cursor.getString(1));
				} while (cursor.moveToNext());
			}
					
			//Заполняем список параметрами
			CharSequence[] entries = array_entries.toArray(new CharSequence[array_entries.size()]);
        	CharSequence[] entryValues = array_entryValues.toArray(new CharSequence[array_entryValues.size()]);
        	
        	ListPreference pref_curr  = (ListPreference) findPreference("def_curr");        	
        	pref_curr.setEntries(entries);
        	pref_curr.setEntryValues(entryValues);
      
		} catch (Exception e) {			
			Log.e(TAG, "Error FillEntries()", e);
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		 // A cancelled or failed reply changes nothing, so the stored password stays as it was.
		 if (resultCode == RESULT_OK){
			switch (requestCode){
			case IDM_SET_PASSWORD:		    	 
				// The literal "key_password" is the same string as KEY_PASSWORD.
				String new_password = data.getExtras().getString("key_password");
				//сохраняем пароль в параметры
				SharedPreferences.Editor editor = pref_password.getEditor();
				editor.putString(KEY_PASSWORD, new_password);
				editor.commit();				
				break;
			default:
				break;
			}
		 }								
	 }
	 
	 @Override
	 protected void onStop() {	 
		 // Runs each time the screen leaves view, after any preference edits have been saved.
		 super.onStop();
		 Common common = new Common(SettingsActivity.this);
		 common.updateWidgetACC();
	 }
	 
	 	 
}
