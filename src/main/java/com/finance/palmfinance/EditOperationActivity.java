/*
 * Shows one form for entering a money operation (date, in/out direction, account, category,
 * currency, sum and two descriptions) and writes it to the operations table through the app's
 * content provider. onCreate reads the transaction type from the launching intent and picks a fill
 * routine: blank with defaults for insert and transfer, prefilled from extras for update and copy,
 * or prefilled from a stored pattern row. Chosen ids live in the content descriptions of the
 * account and category buttons, the currency view and the date button, while their visible text
 * holds only labels. InsertRecord and UpdateRecord later read those content descriptions back as
 * column values. The account, category, date, calculator and speech pickers feed their results
 * back into the same widgets, mostly through onActivityResult.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.finance.palmfinance.calc.Calc;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A single onClick dispatches every button by view id. The activity finishes with RESULT_OK only
 * after a successful database write, and with RESULT_CANCELED only from the cancel button.
 */
public class EditOperationActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "EditOperationActivity";
	// typed of call activity [insert/update/copy oper; insert transfer; copy pat]
	public static final int ID_INSERT = 1;
	/**
	 * These values and ID_INSERT arrive in the KEY_TYPE_TRANSACTION extra. Any other value,
	 * including the 0 used when there are no extras, leaves every field as the layout set it, and
	 * makes the OK button do nothing.
	 */
	public static final int ID_UPDATE = 2;
	public static final int ID_COPY = 3;
	public static final int ID_TRANSFER = 4;
	public static final int ID_PAT_COPY = 5;
	// key for accounts and categories
	private static final int IDM_INSERT_ACC = 100;
	/**
	 * onActivityResult tells results apart only by request code, and it also tests the two voice
	 * button view ids and CategoriesActivity.IDM_RETURN_CAT, so these numbers must stay distinct
	 * from those.
	 */
	private static final int IDM_INSERT_CAT = 101;
	// key for call Calc activity
	private static final int CALC_INTENT_RETURN = 102;
	/**
	 * Used for display only. The stored copy in the date button's content description keeps the
	 * SQLite order yyyy-MM-dd HH:mm:ss, so a moment shown day first is saved year first.
	 */
	private static final String DATEVIEW_FORMAT = "dd.MM.yyyy HH:mm:ss";
	// key for cursor read-write
	public static final String KEY_ID = "id";
	public static final String KEY_UID = "uid"; // key global record
	public static final String KEY_DATE = "date";
	public static final String KEY_ACC_ID = "acc_id";
	public static final String KEY_ACC_DESCR = "acc_descr";
	public static final String KEY_ACC_DESCR_S = "acc_descr_s";
	public static final String KEY_ACC_DESCR_R = "acc_descr_r";
	public static final String KEY_INOUT = "in_out";
	/**
	 * Alias holding the same string as KEY_INOUT, so either name reads the same extra.
	 */
	public static final String KEY_IN_OUT = KEY_INOUT;
	public static final String KEY_LDESCR = "ldescr";
	public static final String KEY_DESCR = "descr";
	public static final String KEY_CAT_ID = "cat_id";
	public static final String KEY_CAT_DESCR = "cat_descr";
	public static final String KEY_CAT_DESCR_S = "cat_descr_s";
	public static final String KEY_CAT_DESCR_R = "cat_descr_r";
	public static final String KEY_CURR_ID = "curr_id";
	public static final String KEY_CURR_DESCR = "curr_descr";
	public static final String KEY_CURR_CHAR_CODE_S = "char_code_s";
	public static final String KEY_CURR_CHAR_CODE_R = "char_code_r";
	public static final String KEY_SUM = "sum";
	public static final String KEY_TYPE_TRANSACTION = "type_transaction";
	private Resources mRES;
	/**
	 * The account cursor stays open after the dialog closes, so that onActivityResult can requery
	 * it after a new account is added. It is closed before each new query and in onDestroy.
	 */
	private Cursor acc_cursor, cat_cursor;
	private Common mCommon;
	/**
	 * The update, copy and pattern fill routines read this without a null check, so those modes
	 * need extras on the launching intent.
	 */
	private Bundle extras;
	/**
	 * Global id of the edited row, taken from KEY_UID. UpdateRecord writes a new UUID only when
	 * this is missing or empty.
	 */
	private String uid;
	// variables for data
	private long id;
	/**
	 * Position 1 means outgoing: it sets the out flag and forces a negative sum. Any other
	 * position means incoming.
	 */
	private int mID_CASH;  // in/out flag from spinner
	/**
	 * Holds one of the ID_* modes, or 0 when the intent had no extras.
	 */
	private int mTypeTransaction;
	// graphic items
	private Spinner spin_cash;
	private TextView view_curr;
	private EditText edit_sum, edit_descr, edit_ldescr;
	/**
	 * The visible text of these buttons is a label. The account and category buttons keep their
	 * row ids in the content description, and the date button keeps the SQLite date string there.
	 */
	private Button btn_acc, btn_cat, btn_date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		extras = getIntent().getExtras();
		if (extras != null) {
			mTypeTransaction = extras.getInt(KEY_TYPE_TRANSACTION);
		} else {  // no extras - no transaction type
			mTypeTransaction = 0;
		}
		// fill resources for current language
		mRES = getResources();
		// set the operation layout
		setContentView(R.layout.oper_dialog);
		// Created before the fill routines run, because filldataforInsert and fillPatternData
		// query through it.
		mCommon = new Common(this);
		// find graphic components
		spin_cash = (Spinner) findViewById(R.id.spin_cash);
		view_curr = (TextView) findViewById(R.id.text_f_curr);
		edit_sum = (EditText) findViewById(R.id.edit_f_sum);
		edit_descr = (EditText) findViewById(R.id.edit_f_descr);
		edit_ldescr = (EditText) findViewById(R.id.edit_f_ldescr);
		btn_acc = (Button) findViewById(R.id.button_acc);
		btn_cat = (Button) findViewById(R.id.button_cat);
		btn_date = (Button) findViewById(R.id.button_date);
		ImageButton cat_clear = (ImageButton) findViewById(R.id.button_clear_cat);
		Button btn_ok = (Button) findViewById(R.id.button_ok);
		Button btn_cancel = (Button) findViewById(R.id.button_cancel);
		ImageButton btn_calc = (ImageButton) findViewById(R.id.button_calc);
		ImageButton btn_sp_descr = (ImageButton) findViewById(R.id.button_sp_descr);
		ImageButton btn_sp_ldescr = (ImageButton) findViewById(R.id.button_sp_ldescr);
		// action
		btn_acc.setOnClickListener(this);
		btn_cat.setOnClickListener(this);
		btn_date.setOnClickListener(this);
		cat_clear.setOnClickListener(this);
		btn_ok.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_calc.setOnClickListener(this);
		btn_sp_descr.setOnClickListener(this);
		btn_sp_ldescr.setOnClickListener(this);
		// Keeps mID_CASH in step with the user's choice, so the save routines and the category
		// button see the current direction.
		spin_cash.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mID_CASH = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Fill all fields
		if (mTypeTransaction == ID_INSERT) { filldataforInsert(); }
		else if (mTypeTransaction == ID_UPDATE) { filldataforUpdate(); }
		else if (mTypeTransaction == ID_COPY) { filldataforUpdate(); }
		// insert transfer (only for current moment)
		else if (mTypeTransaction == ID_TRANSFER) {filldataforInsert();
		((LinearLayout)findViewById(R.id.linearLayout9)).setVisibility(android.view.View.GONE); }
		else if (mTypeTransaction == ID_PAT_COPY) {fillPatternData();}
	}
	//filldataforInsert()
	private void filldataforInsert() {
		// One Date is formatted twice, first in SQLite order for storage and then, after
		// applyPattern, for display, so the stored and shown values always name the same second.
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // change format business date on standart sqlite
		Date dt = new Date();
		btn_date.setContentDescription(fmt.format(dt)); // save bus. date to content description
		fmt.applyPattern(DATEVIEW_FORMAT);
		btn_date.setText(fmt.format(dt)); // format new text business date
		// default account id from preferences, "0" - no default account
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Only the first character is tested below. With the default "0" the account content
		// description stays null, the button shows the select-account prompt, and InsertRecord
		// rejects saving until an account is picked.
		String id_acc = sp.getString("def_acc", "0");
		int inOut = 0;
		if ( extras != null ) {
			// Bundle.getInt returns 0 when the key is absent, so a missing direction selects the
			// first spinner position.
			inOut = extras.getInt(KEY_INOUT);
		}
		spin_cash.setSelection(inOut);
		// Resets to the no-account state first, so a failed lookup below still leaves a consistent
		// form. Currency "0" is the placeholder id written if no account supplies one.
		btn_acc.setContentDescription(null);
		btn_acc.setText(R.string.select_account);
		view_curr.setContentDescription("0");
		view_curr.setText(null);
		if (id_acc != null && id_acc.charAt(0) != '0') {
			btn_acc.setContentDescription(id_acc);
			//Get account description and currency char code
			ArrayList<String> resAcc = mCommon.getFieldsValues(DbProvider.CONTENT_ACC_URI, 
					new String[]{"descr", "curr"}, id_acc);
			if (resAcc != null && !resAcc.isEmpty()) {
				btn_acc.setText(resAcc.get(0));
				String id_curr = resAcc.get(1);
				if (id_curr != null ) {
					view_curr.setContentDescription(id_curr);
					resAcc = mCommon.getFieldsValues(DbProvider.CONTENT_CURR_URI, 
							new String[]{"char_code"}, id_curr);
					if (!resAcc.isEmpty()) {
						view_curr.setText(resAcc.get(0));
					}
				}
			}	
		} 
		btn_cat.setContentDescription("0"); // "0" - no category selected
		btn_cat.setText(null);
		edit_descr.setText(null);
		edit_ldescr.setText(null);
	}

	/**
	 * For copy, the date is replaced by the current moment so the new row is dated now. For
	 * update, the SQLite string from the extras is kept unchanged in the content description and
	 * only reformatted for display.
	 */
	private void filldataforUpdate() {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // format date from string SQLite
		id = extras.getLong(KEY_ID);
		uid = extras.getString(KEY_UID);
		if (mTypeTransaction == ID_COPY) {
			Date dt = new Date(); // if it copy operation - get current business date
			btn_date.setContentDescription(fmt.format(dt)); // save bus. date to context 
			fmt.applyPattern(DATEVIEW_FORMAT);
			btn_date.setText(fmt.format(dt)); // format new text business date 
		} else {
			String date_str = extras.getString(KEY_DATE); // set bus. date
			btn_date.setContentDescription(date_str);
			try {
				Date date = fmt.parse(date_str);
				fmt.applyPattern(DATEVIEW_FORMAT);
				String sd = fmt.format(date);
				btn_date.setText(sd); 
			} catch (ParseException e) {
				Log.e(TAG, "Invalid Date Parser Exception", e);
			}
		}
		// Assigned directly, not left to the spinner listener, so the sign rule in the save
		// routines is right from the start.
		mID_CASH = extras.getInt(KEY_INOUT);
		spin_cash.setSelection(mID_CASH);
		btn_acc.setContentDescription(extras.getString(KEY_ACC_ID));
		btn_acc.setText(extras.getString(KEY_ACC_DESCR));
		btn_cat.setContentDescription(extras.getString(KEY_CAT_ID));
		btn_cat.setText(extras.getString(KEY_CAT_DESCR));
		view_curr.setContentDescription(extras.getString(KEY_CURR_ID));
		view_curr.setText(extras.getString(KEY_CURR_DESCR));
		edit_descr.setText(extras.getString(KEY_DESCR));
		edit_ldescr.setText(extras.getString(KEY_LDESCR));
		// parse number in double, out as string
		try {
			// getDouble gives 0.0 for a missing key. In a locale that writes a comma decimal,
			// "#0.00" yields "1234,50" for 1234.5, and the replace turns it into "1234.50".
			Double sum = extras.getDouble(KEY_SUM);
			DecimalFormat df = new DecimalFormat("#0.00");
			edit_sum.setText(df.format(sum).replace(",", "."));
		} catch (NumberFormatException nfe) {
			Log.e(TAG, "Error number format", nfe);
		}
	}

	/**
	 * Starts a new operation from a saved pattern, dated now, and reads only the pattern's _s
	 * columns (account, category, currency, sum). If id is not positive or the pattern has no row,
	 * only the spinner is set and the other widgets keep their layout state.
	 */
	private void fillPatternData() {
		long id = extras.getLong(KEY_ID);
		mID_CASH = extras.getInt(KEY_INOUT);
		spin_cash.setSelection(mID_CASH);
		if (id > 0) {
			Cursor patCursor = mCommon.getPatternCursor(id);
			if (patCursor != null && patCursor.getCount() > 0) {
				patCursor.moveToFirst();
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // format date from string SQLite
				Date dt = new Date();
				btn_date.setContentDescription(fmt.format(dt)); // save bus. date to content description 
				fmt.applyPattern(DATEVIEW_FORMAT);
				btn_date.setText(fmt.format(dt)); // format new text business date 
				edit_descr.setText(patCursor.getString(patCursor.getColumnIndex("descr")));
				edit_ldescr.setText(patCursor.getString(patCursor.getColumnIndex("long_descr")));
				btn_acc.setContentDescription(patCursor.getString(patCursor.getColumnIndex("account_s")));
				btn_acc.setText(patCursor.getString(patCursor.getColumnIndex("acc_descr_s")));
				btn_cat.setContentDescription(patCursor.getString(patCursor.getColumnIndex("category_s")));
				btn_cat.setText(patCursor.getString(patCursor.getColumnIndex("cat_descr_s")));
				view_curr.setContentDescription(patCursor.getString(patCursor.getColumnIndex("curr_s")));
				view_curr.setText(patCursor.getString(patCursor.getColumnIndex("char_code_s")));
				//Parse number in double, out as string
				try {
					Double sum = patCursor.getDouble(patCursor.getColumnIndex("summa_s"));
					DecimalFormat df = new DecimalFormat("#0.00");
					edit_sum.setText(df.format(sum).replace(",", "."));
				} catch (NumberFormatException nfe) {
					Log.e(TAG, "Error number format", nfe);
				}
			}
		}
	} // end fillPatternData()

	//onClick
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		// Insert, copy, transfer and pattern copy all create a new row; only update writes over the
		// row with this id.
		if (vId == R.id.button_ok) {
			if (mTypeTransaction == ID_INSERT) { 
				InsertRecord();
			} else if (mTypeTransaction == ID_UPDATE) { 
				UpdateRecord();
			}
			if (mTypeTransaction == ID_COPY || mTypeTransaction == ID_TRANSFER) { 
				InsertRecord();
			}
			if (mTypeTransaction == ID_PAT_COPY) { 
				InsertRecord();
			}
		} else if (vId == R.id.button_acc) {
			getAccDialog();
		} else if (vId == R.id.button_cat) {
			// Passes true for outgoing (spinner position 1) and false for incoming.
			if (mID_CASH == 1) {
				getCatDialog(true);
			} else {
				getCatDialog(false);
			}
		} else if (vId == R.id.button_date) {
			getDateTimeDialog();
		} else if (vId == R.id.button_clear_cat) {
			// Writes "0", the same no-category marker filldataforInsert uses, rather than null,
			// because both save routines call toString on this content description.
			btn_cat.setContentDescription("0");
			btn_cat.setText(null);
		} else if (vId == R.id.button_calc) {
			// Calc receives the current sum text under KEY_SUM and returns the edited text under
			// the same key, which onActivityResult writes back.
			Intent i = new Intent();
			i.putExtra(KEY_SUM, edit_sum.getText().toString());
			i.setClass(this, Calc.class);
			startActivityForResult(i, CALC_INTENT_RETURN); 
		} else if (vId == R.id.button_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (vId == R.id.button_sp_descr) {
			// The button's view id doubles as the request code, so onActivityResult knows which
			// text field gets the recognised speech.
			startVoiceRecognitionActivity(R.id.button_sp_descr);
		} else if (vId == R.id.button_sp_ldescr) {
			startVoiceRecognitionActivity(R.id.button_sp_ldescr);
		}
	}

	//InsertRecord
	private void InsertRecord() {
		// A missing account or a sum that is unparsable or zero shows a centred toast and keeps
		// the form open. Only a successful insert finishes the activity.
		CharSequence id_acc = btn_acc.getContentDescription(); // get id account
		if (id_acc == null) {
			Toast mToast = Toast.makeText(this, R.string.toast_acc_not_selected, Toast.LENGTH_LONG);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
		} else {
			//Parse number in double, out as string
			Double sum = Double.valueOf(0);
			try {
				// Accepts either decimal separator, so "12,50" parses as 12.5.
				String str_sum = edit_sum.getText().toString().replace(',', '.');
				sum = Double.parseDouble(str_sum);
				if (sum == 0) {// if sum=0, Canceled
					Toast mToast = Toast.makeText(this, R.string.toast_sum_not_selected, Toast.LENGTH_LONG);
					mToast.setGravity(Gravity.CENTER, 0, 0);
					mToast.show();
					return;
				}
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "Error number format", nfe);
				Toast mToast = Toast.makeText(this, R.string.toast_sum_not_selected, Toast.LENGTH_LONG);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
				return;
			}
			// input fields is OK, start write data
			ContentValues cv = new ContentValues();
			cv.put("creation_date",btn_date.getContentDescription().toString());
			cv.put("descr", edit_descr.getText().toString());
			cv.put("long_descr", edit_ldescr.getText().toString());
			cv.put("account",id_acc.toString());
			cv.put("category",btn_cat.getContentDescription().toString());
			cv.put("curr", view_curr.getContentDescription().toString());
			// Makes the stored sign always match the out flag. For example, outgoing 12.5 is
			// stored as -12.5, and incoming -7 is stored as 7.
			if (mID_CASH == 1) {
				cv.put("out", true);
				if (sum > 0) sum = -sum;
			} else {
				cv.put("out", false);
				if (sum < 0) sum = -sum;
			}
			cv.put("summa", sum);    // сумма операции
			// Each insert, including copy, transfer and pattern copy, gets a fresh uid, so the new
			// row never shares its source row's global id.
			cv.put("uid", String.valueOf(UUID.randomUUID())); // insert global unique identifier
			cv.put("synch", 1); //флаг в состояние несинхронизации
			try {
				// On any provider exception the activity stays open with the user's input intact.
				getContentResolver().insert(DbProvider.CONTENT_OPER_URI, cv);
			} catch (Exception e) {
				Log.e(TAG, "Error CallAddOperDialog()", e);
				Toast m_Toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);
				m_Toast.setGravity(Gravity.CENTER, 0, 0);
				m_Toast.show();
				return;
			}
			// The account widget is refreshed only after a successful write, before the caller is
			// told RESULT_OK.
			mCommon.updateWidgetACC();
			setResult(RESULT_OK);
			finish();
		}		
	} // end InsertRecord

	//UpdateRecord
	private void UpdateRecord() {
		// Applies the same checks, column mapping and sign rule as InsertRecord, but writes over
		// the row whose _id came from the extras. uid is put only when it is missing, so an
		// existing global id is kept.
		CharSequence id_acc = btn_acc.getContentDescription(); // get id account
		if (id_acc == null) {
			Toast mToast = Toast.makeText(this, R.string.toast_acc_not_selected, Toast.LENGTH_LONG);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
		} else {
			//Parse number in double, out as string
			Double sum = Double.valueOf(0);
			try {
				String str_sum = edit_sum.getText().toString().replace(',', '.');
				sum = Double.parseDouble(str_sum);
				if (sum == 0) {// if sum=0, Canceled
					Toast mToast = Toast.makeText(this, R.string.toast_sum_not_selected, Toast.LENGTH_LONG);
					mToast.setGravity(Gravity.CENTER, 0, 0);
					mToast.show();
					return;
				}
			} catch (NumberFormatException nfe) {
				Log.e(TAG, "Error number format", nfe);
				Toast mToast = Toast.makeText(this, R.string.toast_sum_not_selected, Toast.LENGTH_LONG);
				mToast.setGravity(Gravity.CENTER, 0, 0);
				mToast.show();
				return;
			}
			// input fields is OK, start write data
			ContentValues cv = new ContentValues();
			cv.put("creation_date", btn_date.getContentDescription().toString());
			cv.put("descr", edit_descr.getText().toString());
			cv.put("long_descr", edit_ldescr.getText().toString());
			cv.put("account", id_acc.toString());
			cv.put("category", btn_cat.getContentDescription().toString());
			cv.put("curr", view_curr.getContentDescription().toString());
			if (mID_CASH == 1) {
				cv.put("out", true);
				if (sum > 0) sum = -sum;
			} else {
				cv.put("out", false);
				if (sum < 0) sum = -sum;
			}
			cv.put("summa", sum);    // сумма операции
			cv.put("synch", 1); //флаг в состояние несинхронизации
			// insert global unique identifier if uid is null
			if (uid == null || uid == "" || uid.length() == 0) {
				uid = String.valueOf(UUID.randomUUID());
				cv.put("uid", uid);
			}
			try {
				// Binds the id as a selection argument, so only the single row with that _id is
				// targeted.
				getContentResolver().update(DbProvider.CONTENT_OPER_URI, cv, "_id" + " = ?", new String[] {String.valueOf(id)});
			} catch (Exception e) {
				Log.e(TAG, "Error UpdateRecord()", e);
				Toast m_Toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);
				m_Toast.setGravity(Gravity.CENTER, 0, 0);
				m_Toast.show();
				return;
			}
			mCommon.updateWidgetACC();
			setResult(RESULT_OK);
			finish();
		}		
	} // end UpdateRecord

	private void getAccDialog() {
		// The column order _id, descr, idcurr, char_code must match the getString(0..3) calls here
		// and in onActivityResult. The left join keeps accounts that have no currency, with a null
		// char code. The ordering by _id is what lets onActivityResult treat the last row as the
		// newest account.
		String sql = "Select t_acc._id as _id, t_acc.descr as descr, " +
				"t_acc.curr as idcurr, t_curr.char_code as char_code " +
				" from ref_accounts as t_acc left join ref_currency as t_curr " +
				" on t_acc.curr = t_curr._id order by t_acc._id ";
		ContentResolver cr = getContentResolver();	
		// Closes the previous cursor before replacing it, so repeated opens of the dialog do not
		// leave cursors open.
		if (acc_cursor != null) acc_cursor.close();
		// The whole statement travels in the selection argument of a query on CONTENT_OPER_QUERY,
		// with no projection or arguments.
		acc_cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);
		AlertDialog.Builder ad = new AlertDialog.Builder(EditOperationActivity.this);
		ad.setTitle(mRES.getString(R.string.title_select_account));  // Set a title
		// complete the adapter
		ad.setCursor(acc_cursor, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				acc_cursor.moveToPosition(which);
				btn_acc.setContentDescription(acc_cursor.getString(0));
				btn_acc.setText(acc_cursor.getString(1));
				view_curr.setContentDescription(acc_cursor.getString(2));
				view_curr.setText(acc_cursor.getString(3)); 
			}
		}, "descr");
		// Add a cancel button
		ad.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		//Add an insert button
		ad.setPositiveButton(R.string.menu_add, new DialogInterface.OnClickListener() { 
			// Opens the account editor in insert mode. Its OK result comes back under
			// IDM_INSERT_ACC, where the newest account is selected automatically.
			public void onClick(DialogInterface dialog, int whichButton) {
				Intent i = new Intent();
				i.setClass(EditOperationActivity.this, EditAccountsActivity.class);
				i.putExtra(KEY_TYPE_TRANSACTION, ID_INSERT);
				startActivityForResult(i, IDM_INSERT_ACC);
			}
		});
		ad.setCancelable(false);  // dialog can't be cancelled by back key
		ad.show();  // display a window
	}

	private void getCatDialog(boolean out) {
		// CategoriesActivity is asked to return a choice, and sends back the category's "_id" and
		// "descr", which onActivityResult copies into the category button.
		Intent i = new Intent();
		i.setClass(this, CategoriesActivity.class);
		i.putExtra(CategoriesActivity.KEY_GET_CAT, CategoriesActivity.IDM_RETURN_CAT);
		startActivityForResult(i, CategoriesActivity.IDM_RETURN_CAT);
	}

	/**
	 * Seeds the pickers from the stored date string, or from the current time if none is stored.
	 * If the stored string fails to parse, the dialog is not shown at all.
	 */
	private void getDateTimeDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View root = inflater.inflate(R.layout.date_selection_dialog, null);
		final  DatePicker datepick = (DatePicker) root.findViewById(R.id.datePicker);
		final  TimePicker timepick = (TimePicker) root.findViewById(R.id.timePicker);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		int setYear=c.get(Calendar.YEAR);
		int setMonth=c.get(Calendar.MONTH); // month index, from 0 till 11, +1 for select current month!
		int setDay=c.get(Calendar.DAY_OF_MONTH);
		int setHour = c.get(Calendar.HOUR_OF_DAY);
		int setMin = c.get(Calendar.MINUTE);
		String dt = btn_date.getContentDescription().toString();
		if (dt != null & dt != "") {
			try {
				// The parsed Date is discarded. Parsing leaves the parsed fields in the
				// formatter's own calendar, which is read just below.
				fmt.parse(dt);
			} catch (ParseException e) {
				Log.e(TAG, "Error parse text date", e);
				return;
			}
			c = fmt.getCalendar();
			setYear = c.get(Calendar.YEAR);
			setMonth = c.get(Calendar.MONTH); // month index, from 0 till 11, +1 for select current month!
			setDay = c.get(Calendar.DAY_OF_MONTH);
			setHour = c.get(Calendar.HOUR_OF_DAY);
			setMin = c.get(Calendar.MINUTE);
		}
		// DatePicker takes the same zero-based month as Calendar, so the value passes through
		// unchanged, with no listener attached.
		datepick.init(setYear, setMonth, setDay, null);
		timepick.setCurrentHour(setHour);
		timepick.setCurrentMinute(setMin);
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setView(root);  // panel viev - infletor from XML resource
		b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Calendar cl = Calendar.getInstance();
				// Seconds are set to 0, so a time picked as 14:05 is stored as 14:05:00.
				// Milliseconds are not shown by either format.
				cl.set(datepick.getYear(), datepick.getMonth(), datepick.getDayOfMonth(), timepick.getCurrentHour(), timepick.getCurrentMinute(), 0);
				Date dt = cl.getTime();
				btn_date.setContentDescription(fmt.format(dt)); // save bus. date to context 
				fmt.applyPattern(DATEVIEW_FORMAT);
				btn_date.setText(fmt.format(dt)); // format new text business date
			}
		});
		// Cancel button - select no date, close dlg
		b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// nothing to do
			}
		});
		b.show();
	}

	//onActivityResult
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// extract sum from result intent
			if (requestCode == CALC_INTENT_RETURN) {
				Bundle res_extras = data.getExtras();
				edit_sum.setText(res_extras.getCharSequence(KEY_SUM));
				// action for new account added (IDM_INSERT_ACC)
			} else if (requestCode == IDM_INSERT_ACC) {
				// acc_cursor is set whenever this code arrives, because the account editor is
				// launched only from the account dialog. After requery, the last row under the _id
				// ordering is taken as the account just added.
				if (acc_cursor != null) {
					acc_cursor.requery(); // refresh cursor
					if (acc_cursor.getCount() > 0) {
						acc_cursor.moveToLast();
						btn_acc.setContentDescription(acc_cursor.getString(0));
						btn_acc.setText(acc_cursor.getString(1));
						view_curr.setContentDescription(acc_cursor.getString(2));
						view_curr.setText(acc_cursor.getString(3));
					}
				}
				// action for select category (IDM_INSERT_CAT)
			} else if (requestCode == IDM_INSERT_CAT) {
				if (cat_cursor != null) {
					cat_cursor.requery(); // refresh cursor
					if (cat_cursor.getCount() > 0) {
						// The new category's description is looked up by its row id, because only
						// the id comes back in the result.
						long rowID = data.getExtras().getLong(KEY_ID);
						if (rowID > 0) {
							btn_cat.setContentDescription(String.valueOf(rowID));
							btn_cat.setText(mCommon.getFieldValue(DbProvider.CONTENT_CAT_URI, "descr", String.valueOf(rowID)));
						}
					}
				}
			}else if (requestCode == R.id.button_sp_descr) {
				// All returned phrases are joined with no separator. With EXTRA_MAX_RESULTS set to
				// 1 this is normally a single phrase.
				ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				StringBuilder sb = new StringBuilder();
				for (String r : results) {
					sb.append(r);
				}
				edit_descr.setText(sb);
			}else if (requestCode == R.id.button_sp_ldescr) {
				ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				StringBuilder sb = new StringBuilder();
				for (String r : results) {
					sb.append(r);
				}
				edit_ldescr.setText(sb);
			} else if (requestCode == CategoriesActivity.IDM_RETURN_CAT) {
				Bundle res_extras = data.getExtras();
				// Unlike the KEY_* extras, the category result uses the literal keys "_id" and
				// "descr".
				btn_cat.setContentDescription(res_extras.getString("_id"));
				btn_cat.setText(res_extras.getString("descr"));
			}
		}
	}

	/**
	 * Checks that some activity handles ACTION_RECOGNIZE_SPEECH before launching, so a device
	 * without speech recognition gets a toast instead of an ActivityNotFoundException.
	 */
	private void startVoiceRecognitionActivity(int idpref) {
		PackageManager pm = getPackageManager(); // Get a reference to the package manager (PackageManager)
		List<ResolveInfo> activities = pm.queryIntentActivities(
				new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName()); // package name of the application performing recognition
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
			// Turns a Java locale string such as en_US into the hyphenated tag form en-US.
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString().replace('_', '-'));
			startActivityForResult(intent, idpref);
		} else {
			Toast mToast = Toast.makeText(this, R.string.toast_voice_not_installed, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
			mToast.show();
		}
	} // end startVoiceRecognitionActivity()

	@Override
	protected void onDestroy() {
		// Closes the account cursor kept alive for onActivityResult, before the activity is torn
		// down.
		if (acc_cursor != null) acc_cursor.close();
		super.onDestroy();
	}
}
