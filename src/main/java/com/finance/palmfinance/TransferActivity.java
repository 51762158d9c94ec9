/*
 * Edits a money transfer between two accounts, stored as a pair of operation rows: an outgoing
 * sender row and an incoming recipient row that share one uid. onCreate reads the mode from the
 * launching intent and fills the form for a new transfer, for an edit or copy of an existing pair,
 * or from a saved pattern. Each chosen record id is kept in its widget's content description,
 * while the widget text shows the readable name. Account, category, calculator and voice choices
 * come back through onActivityResult and overwrite those widgets. OK parses both amounts, builds
 * two ContentProviderOperations, applies them in one batch, refreshes the account widget and
 * finishes with RESULT_OK.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.RemoteException;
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
 * The activity is its own click listener, so one onClick dispatches every button by view id.
 */
public class TransferActivity extends Activity implements View.OnClickListener {
	private static final String TAG             = "TransferActivity";
	/**
	 * Display pattern for the date button's text only; the content description keeps the storage
	 * form yyyy-MM-dd HH:mm:ss, and that stored form is what gets saved and parsed back.
	 */
	private static final String DATEVIEW_FORMAT = "dd.MM.yyyy HH:mm:ss";
	private LinearLayout ll_sender;
	private LinearLayout ll_recipient;
	private Button btn_acc_s; //выбор счета отправителя
	private Button btn_acc_r; //выбор счета получателя
	private Button btn_cat_s; //выбор статьи расхода, отправителя
	private Button btn_cat_r; //выбор статьи расхода, получателя
	private TextView view_curr_s; //выбор валюты счета, отправителя
	private TextView view_curr_r; //выбор валюты счета, получателя
	private Button btn_date; //выбор даты/времени операции
	/**
	 * acc_cursor stays open after the account dialog closes, because the dialog's click handler
	 * and the account-creation result both read rows from it; it is reopened each time the dialog
	 * is built and closed in onDestroy.
	 */
	private Cursor acc_cursor, cat_cursor;
	private EditText edit_descr; //Краткое описание операции
	private EditText edit_ldescr; //Длинное описание операции
	private EditText edit_sum_s; // сумма операции, отправителя
	private EditText edit_sum_r; // сумма операции, получателя
	private Spinner spin_cash;
	private Resources mRES;
	private Common mCommon;
        
    private Bundle extras;
    private String uid;
    /**
     * Row ids that UpdateRecord uses as its two selections; onCreate resets both to 0, and the
     * update fill sets one from the intent and the other from the partner row found by uid.
     */
    private long id_sender;  //OID OPERATION _id sender
    private long id_recipient; //OID OPERATION _id recipient
    /**
     * Current visibility of the sender and recipient panels, flipped by the two selector buttons;
     * both start as VISIBLE.
     */
    private int mRecipientVivible;
    private int mSenderVivible;
    
    /**
     * Read once in onCreate from KEY_TYPE_TRANSACTION; it chooses both the fill method and whether
     * OK inserts or updates.
     */
    private int mTypeTransaction; //Action: 1-insert; 2-update; 3-copy; 4-transfer; 5-pattern copy

    public static final int ID_INSERT = 1;
    public static final int ID_UPDATE = 2;
    public static final int ID_COPY = 3;
    public static final int ID_TRANSFER = 4;
    public static final int ID_PAT_COPY = 5;
    
    /**
     * Spinner position. In the update fill, the value 1 taken from KEY_IN_OUT means the launching
     * row is the sender side, and any other value means it is the recipient side.
     */
    private int mID_CASH;
    
    /**
     * Separate request codes tell onActivityResult which sum field receives the calculator's
     * result.
     */
    private static final int CALC_INTENT_RETURN_SENDER = 104 ;
    private static final int CALC_INTENT_RETURN_RECIPIENT = 105 ;
    
    /**
     * Request codes for creating an account or category from inside this screen; onActivityResult
     * uses them to select the new record on the right side.
     */
    private static final int IDM_INSERT_ACC_SENDER = 100;
    private static final int IDM_INSERT_CAT_SENDER = 101;
    private static final int IDM_INSERT_ACC_RECIPIENT  = 102;
    private static final int IDM_INSERT_CAT_RECIPIENT  = 103;
    
    /**
     * Extra names for the launching intent. The update fill reads the id, in_out, uid, date,
     * description, account, category, currency and sum of the one row it is given.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_ACC_ID = "acc_id";
    public static final String KEY_ACC_DESCR_S = "acc_descr_s";
    public static final String KEY_ACC_DESCR_R = "acc_descr_r";
    public static final String KEY_CAT_ID = "cat_id";
    public static final String KEY_DATE = "date";
    public static final String KEY_DESCR = "descr";
    public static final String KEY_LDESCR = "ldescr";
    public static final String KEY_UID = "uid";
    public static final String KEY_IN_OUT = "in_out";
    public static final String KEY_SUM = "sum";
    public static final String KEY_CAT_DESCR = "cat_descr";
    public static final String KEY_CAT_DESCR_S = "cat_descr_s";
    public static final String KEY_CAT_DESCR_R = "cat_descr_r";
    public static final String KEY_ACC_DESCR = "acc_descr";
    public static final String KEY_CURR_ID = "curr_id";
    public static final String KEY_CURR_DESCR = "curr_descr";
    public static final String KEY_CURR_CHAR_CODE_S = "char_code_s";
    public static final String KEY_CURR_CHAR_CODE_R = "char_code_r";
    public static final String KEY_IDS = "ids";
    public static final String KEY_TYPE_TRANSACTION = "type_transaction";   

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      setContentView(R.layout.transfer_dialog);
      id_sender = 0;
      id_recipient = 0;
      extras = getIntent().getExtras();
      mTypeTransaction = extras.getInt(KEY_TYPE_TRANSACTION);
      
      mRES = getResources();
      mCommon = new Common(this);
      mSenderVivible = View.VISIBLE;
      mRecipientVivible = View.VISIBLE;

      // Buttons
      Button btn_selector_sender   = (Button) findViewById(R.id.button_selector_sender);
      Button btn_selector_recipient   = (Button) findViewById(R.id.button_selector_recipient);
      
      ll_sender = (LinearLayout) findViewById(R.id.layout_sender);
      ll_recipient = (LinearLayout) findViewById(R.id.layout_recipient);
      
      spin_cash   = (Spinner) findViewById(R.id.spin_cash);
      // Position 1 is the expense side that the insert fill also selects.
      spin_cash.setSelection(1); //sender - expenses
      
      btn_selector_sender.setOnClickListener(this);
      btn_selector_recipient.setOnClickListener(this);
      
      spin_cash   = (Spinner) findViewById(R.id.spin_cash);
      view_curr_s = (TextView) findViewById(R.id.text_f_curr_sender);
      view_curr_r = (TextView) findViewById(R.id.text_f_curr_recipient);
      edit_sum_s    = (EditText) findViewById(R.id.edit_f_sum_sender);
      edit_sum_r    = (EditText) findViewById(R.id.edit_f_sum_recipient);
      edit_descr    = (EditText) findViewById(R.id.edit_f_descr);
      edit_ldescr    = (EditText) findViewById(R.id.edit_f_ldescr);
      
      btn_acc_s  = (Button) findViewById(R.id.button_acc_sender);
      btn_acc_r  = (Button) findViewById(R.id.button_acc_recipient);
      btn_cat_s = (Button) findViewById(R.id.button_cat_sender);
      btn_cat_r = (Button) findViewById(R.id.button_cat_recipient);
      btn_date = (Button) findViewById(R.id.button_date);
      ImageButton btn_cat_clear_s = (ImageButton) findViewById(R.id.button_clear_cat_sender);
      ImageButton btn_cat_clear_r = (ImageButton) findViewById(R.id.button_clear_cat_recipient);
      Button btn_ok    = (Button) findViewById(R.id.button_ok);
      Button btn_cancel   = (Button) findViewById(R.id.button_cancel);
      
      ImageButton btn_calc_s = (ImageButton) findViewById(R.id.button_calc_sender);
      ImageButton btn_calc_r = (ImageButton) findViewById(R.id.button_calc_recipient);
	        
      ImageButton btn_sp_descr = (ImageButton) findViewById(R.id.button_sp_descr);
      ImageButton btn_sp_ldescr  = (ImageButton) findViewById(R.id.button_sp_ldescr);


      btn_acc_s.setOnClickListener(this);
      btn_acc_r.setOnClickListener(this);
      btn_cat_s.setOnClickListener(this);
      btn_cat_r.setOnClickListener(this);
      btn_date.setOnClickListener(this);
      btn_cat_clear_s.setOnClickListener(this);
      btn_cat_clear_r.setOnClickListener(this);
      btn_ok.setOnClickListener(this);
      btn_cancel.setOnClickListener(this);
      btn_calc_s.setOnClickListener(this);
      btn_calc_r.setOnClickListener(this);     
      btn_sp_descr.setOnClickListener(this);
      btn_sp_ldescr.setOnClickListener(this);

      // Keeps mID_CASH equal to the spinner position whenever the user changes the selection.
      spin_cash.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
    	    	mID_CASH = position;
    	    }

    	    public void onNothingSelected(AdapterView<?> parent){
    	    	
    	    }
    	});
      
      // ID_COPY reuses the update fill to show an existing pair, but OK then inserts new rows with
      // a fresh uid instead of updating the old ones.
      if(mTypeTransaction == TransferActivity.ID_INSERT){
      	filldataforInsert();
      }else if(mTypeTransaction == TransferActivity.ID_UPDATE){
      	filldataforUpdate();
      }else if(mTypeTransaction == TransferActivity.ID_COPY){
      	filldataforUpdate();
      }else if(mTypeTransaction == TransferActivity.ID_PAT_COPY){
      	fillPatternData();
      }
    }
    
    /**
     * Prepares an empty transfer: the date is now, the sender account comes from the def_acc
     * preference when one is set, and every other field is cleared.
     */
    private void filldataforInsert(){
			// The same Date is formatted twice: first in the storage pattern for the content
			// description, then, after applyPattern, in the display pattern for the button text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
			btn_date.setContentDescription(sdf.format(date));
			sdf.applyPattern(DATEVIEW_FORMAT);    			
			btn_date.setText(sdf.format(date));

    		SharedPreferences sp_pref = PreferenceManager.getDefaultSharedPreferences(this);
    		
    		// The default "0" means no default account is configured.
    		String id_acc = sp_pref.getString("def_acc", "0");
    		mID_CASH = 1;
    		spin_cash.setSelection(mID_CASH); //sender - expenses
    		// A null content description is the "no account chosen" marker that InsertRecord and
    		// UpdateRecord test before saving.
    		btn_acc_s.setContentDescription(null);
			btn_acc_s.setText(R.string.select_account);
			
			btn_acc_r.setContentDescription(null);
			btn_acc_r.setText(R.string.select_account);

			// Currency id "0" marks that no currency is known until an account is chosen.
			view_curr_s.setContentDescription("0");
			view_curr_s.setText(null);
			
			view_curr_r.setContentDescription("0");
			view_curr_r.setText(null);

    		// Any value whose first character is '0', including the default "0", counts as no
    		// default account.
    		if (id_acc != null && id_acc.charAt(0) != '0') {
        		btn_acc_s.setContentDescription(id_acc);
    			
    			// Index 0 of the result is used as the account name and index 1 as its currency
    			// id, matching the order of the requested columns.
    			ArrayList<String> list = mCommon.getFieldsValues(DbProvider.CONTENT_ACC_URI,new String[]{"descr", "curr"}, id_acc);
    			if(list != null && !list.isEmpty()){
    				btn_acc_s.setText(list.get(0));
    				String id_curr = list.get(1); 
    				if(id_curr != null){
        				view_curr_s.setContentDescription(id_curr);

    					// A second lookup turns the currency id into its char_code for display.
    					list = mCommon.getFieldsValues(DbProvider.CONTENT_CURR_URI,new String[]{"char_code"}, id_curr);
    	    			if(!list.isEmpty()){
    	    				view_curr_s.setText(list.get(0));
    	    			}
    				}    				
    			}
    		}
    		
    		// Category "0" means no category, the same value the clear buttons write.
    		btn_cat_s.setContentDescription("0");
    		btn_cat_s.setText(null);
    		btn_cat_r.setContentDescription("0");
    		btn_cat_r.setText(null);
    		edit_descr.setText(null);
    		edit_ldescr.setText(null);
    }
    
    /**
     * Fills both sides of an existing transfer. The intent describes only one row, and mID_CASH
     * decides which side it fills; the other side is loaded by getTransferCursor, which finds the
     * row with the same uid and the opposite out flag. That row's _id is stored, so UpdateRecord
     * can target both rows.
     */
    private void filldataforUpdate(){
    	mID_CASH = extras.getInt(KEY_IN_OUT);   
    	uid = extras.getString(KEY_UID);
    	if(mID_CASH == 1){
    		id_sender = extras.getLong(KEY_ID);
    	}else{
    		id_recipient = extras.getLong(KEY_ID);
    	}
    	
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// A copy gets the current time; an edit keeps the original date.
		if(mTypeTransaction == ID_COPY){
			Date date = new Date();
			btn_date.setContentDescription(sdf.format(date));
			sdf.applyPattern(DATEVIEW_FORMAT);    			
			btn_date.setText(sdf.format(date));
		}else{
			// The stored string goes into the content description unchanged, so if parsing fails
			// only the display text stays unset and the original value is still saved.
			String date_str = extras.getString(KEY_DATE);
			btn_date.setContentDescription(date_str);
			try{
				Date date = sdf.parse(date_str);
				sdf.applyPattern(DATEVIEW_FORMAT);    			
				btn_date.setText(sdf.format(date));
			}catch(ParseException e){
				Log.e(TAG,"Invalid Date Parser Exception",e);
			}
		}
		
		edit_descr.setText(extras.getString(KEY_DESCR));
		edit_ldescr.setText(extras.getString(KEY_LDESCR));
		spin_cash.setSelection(mID_CASH);

    	Cursor cursor;
		if(mID_CASH == 1){
			btn_acc_s.setContentDescription(extras.getString(KEY_ACC_ID));
    		btn_acc_s.setText(extras.getString(KEY_ACC_DESCR));
    		btn_cat_s.setContentDescription(extras.getString(KEY_CAT_ID));
    		btn_cat_s.setText(extras.getString(KEY_CAT_DESCR));
    	
    		view_curr_s.setContentDescription(extras.getString(KEY_CURR_ID));
    		view_curr_s.setText(extras.getString(KEY_CURR_DESCR));
			
			try{
				// "#0.00" keeps two decimals and the replace turns a locale comma into a dot:
				// 1234.5 becomes "1234.50", or "1234,50" in a comma locale and then "1234.50".
				Double sum = extras.getDouble(KEY_SUM);
				DecimalFormat df = new DecimalFormat("#0.00");
				edit_sum_s.setText(df.format(sum).replace(",", "."));
			}catch(NumberFormatException e){
				Log.e(TAG,"Error number format",e);
			}
    		    		
    		// in_out 0 looks for the incoming partner of the sender row that the intent supplied.
    		cursor = getTransferCursor(id_sender, extras.getString(KEY_UID),0);
    		if(cursor != null && cursor.getCount() > 0){
    			cursor.moveToFirst();
    			// Column 0 is the partner's _id; columns 3, 4 and 5 are its account, category and
    			// currency ids, 8 its summa, and 10, 11 and 12 the account name, category name and
    			// currency code.
    			id_recipient = cursor.getInt(0);
    			btn_acc_r.setContentDescription(cursor.getString(3));
            	btn_acc_r.setText(cursor.getString(10));
            	btn_cat_r.setContentDescription(cursor.getString(4));
        		btn_cat_r.setText(cursor.getString((11)));
        		view_curr_r.setContentDescription(cursor.getString(5));
        		view_curr_r.setText(cursor.getString(12));
    			
    			try{
    				Double sum = cursor.getDouble(8);
    				DecimalFormat df = new DecimalFormat("#0.00");
    				edit_sum_r.setText(df.format(sum).replace(",", "."));
    			}catch(NumberFormatException e){
    				Log.e(TAG,"Error number format",e);
    			}
    		}
		}else{
			btn_acc_r.setContentDescription(extras.getString(KEY_ACC_ID));
    		btn_acc_r.setText(extras.getString(KEY_ACC_DESCR));
    		btn_cat_r.setContentDescription(extras.getString(KEY_CAT_ID));
    		btn_cat_r.setText(extras.getString(KEY_CAT_DESCR));
    	
    		view_curr_r.setContentDescription(extras.getString(KEY_CURR_ID));
    		view_curr_r.setText(extras.getString(KEY_CURR_DESCR));
			
			try{
				Double sum = extras.getDouble(KEY_SUM);
				DecimalFormat df = new DecimalFormat("#0.00");
				edit_sum_r.setText(df.format(sum).replace(",", "."));
			}catch(NumberFormatException e){
				Log.e(TAG,"Error number format",e);
			}
    		    		
    		// in_out 1 looks for the outgoing partner of the recipient row that the intent
    		// supplied.
    		cursor = getTransferCursor(id_recipient, extras.getString(KEY_UID),1);
    		if(cursor != null && cursor.getCount() > 0){
    			cursor.moveToFirst();
    			id_sender = cursor.getInt(0);
    			btn_acc_s.setContentDescription(cursor.getString(3));
            	btn_acc_s.setText(cursor.getString(10));
            	btn_cat_s.setContentDescription(cursor.getString(4));
        		btn_cat_s.setText(cursor.getString((11)));
        		view_curr_s.setContentDescription(cursor.getString(5));
        		view_curr_s.setText(cursor.getString(12));
    			
    			try{
    				Double sum = cursor.getDouble(8);
    				DecimalFormat df = new DecimalFormat("#0.00");
    				edit_sum_s.setText(df.format(sum).replace(",", "."));
    			}catch(NumberFormatException e){
    				Log.e(TAG,"Error number format",e);
    			}
    		}
		}          		
		// Only the partner cursor is opened in this method, and this closes it in whichever branch
		// ran.
		if(cursor != null) cursor.close();
    }
    
    /**
     * Fills the form from a saved pattern whose id comes in KEY_ID, reading sender and recipient
     * values by column name with _s and _r suffixes. The date is always set to now, and uid and
     * the row ids stay unset, so OK inserts a new pair. If the id is not positive or no pattern
     * row is found, only the spinner is set and the other fields stay as the layout created them.
     */
    private void fillPatternData(){
    	long id = extras.getLong(KEY_ID);
    	
		mID_CASH = extras.getInt(KEY_IN_OUT); 
		spin_cash.setSelection(mID_CASH);
			
		if(id > 0){
			Cursor cursor = mCommon.getPatternCursor(id);
			if(cursor != null && cursor.getCount() > 0){
				cursor.moveToFirst();
				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date date = new Date();
				btn_date.setContentDescription(sdf.format(date));
				sdf.applyPattern(DATEVIEW_FORMAT);    			
				btn_date.setText(sdf.format(date));
					
				edit_descr.setText(cursor.getString(cursor.getColumnIndex("descr")));
				edit_ldescr.setText(cursor.getString(cursor.getColumnIndex("long_descr")));
					
				btn_acc_s.setContentDescription(cursor.getString(cursor.getColumnIndex("account_s")));
				btn_acc_s.setText(cursor.getString(cursor.getColumnIndex("acc_descr_s")));
					
				btn_cat_s.setContentDescription(cursor.getString(cursor.getColumnIndex("category_s")));
				btn_cat_s.setText(cursor.getString(cursor.getColumnIndex("cat_descr_s")));

				view_curr_s.setContentDescription(cursor.getString(cursor.getColumnIndex("curr_s")));
				view_curr_s.setText(cursor.getString(cursor.getColumnIndex("char_code_s")));
					
				try{
					Double sum = cursor.getDouble(cursor.getColumnIndex("summa_s"));
						DecimalFormat df = new DecimalFormat("#0.00");
						edit_sum_s.setText(df.format(sum).replace(",", "."));
				}catch(NumberFormatException e){
					Log.e(TAG,"Error number format",e);
				}
					
				btn_acc_r.setContentDescription(cursor.getString(cursor.getColumnIndex("account_r")));
				btn_acc_r.setText(cursor.getString(cursor.getColumnIndex("acc_descr_r")));
					
				btn_cat_r.setContentDescription(cursor.getString(cursor.getColumnIndex("category_r")));
				btn_cat_r.setText(cursor.getString(cursor.getColumnIndex("cat_descr_r")));

				view_curr_r.setContentDescription(cursor.getString(cursor.getColumnIndex("curr_r")));
				view_curr_r.setText(cursor.getString(cursor.getColumnIndex("char_code_r")));
					
				try{
					Double sum = cursor.getDouble(cursor.getColumnIndex("summa_r"));
					DecimalFormat df = new DecimalFormat("#0.00");
					edit_sum_r.setText(df.format(sum).replace(",", "."));
				}catch(NumberFormatException e){
					Log.e(TAG,"Error number format",e);
				}
			}
		}
    }
    
    /**
     * Returns the partner row of a transfer, or null if the query throws: the row with the same
     * uid, a different _id, and an out flag equal to in_out. The whole SELECT is passed in the
     * selection slot of a query on CONTENT_OPER_QUERY, as getAccDialog does as well.
     */
    private Cursor getTransferCursor(long id_trn, String uid, int in_out){
    	Cursor cursor = null;
    	// filldataforUpdate reads this result by position, so adding or moving a column before
    	// index 12 changes which values it shows; char_code appears twice, and index 12 is the
    	// copy that is read.
    	String sql = "Select "
				+ " t_oper._id, "
				+ " t_oper.creation_date, "
				+ " t_oper.out, "
				+ " t_oper.account, "
				+ " t_oper.category, "
				+ " t_oper.curr, "
    			+ " t_oper.descr, "
    			+ " t_oper.long_descr, "
    			+ " t_oper.summa, "
    			+ " t_curr.char_code as char_code, "
    			+ " t_acc.descr as acc_descr, "
    			+ " t_cat.descr as cat_descr, "
    			+ " t_curr.char_code as char_code, "
    			+ " t_oper.uid, "
    			+ " t_oper.ids " 
    			+ " from rg_operations as t_oper "
    			+ " left join ref_currency as t_curr on t_oper.curr = t_curr._id "
    			+ " left join ref_accounts as t_acc on t_oper.account = t_acc._id "
    			+ " left join ref_categories as t_cat on t_oper.category = t_cat._id "
    			+ " WHERE t_oper._id <> '" + String.valueOf(id_trn) + "' "
    			+" AND  t_oper.uid = " + DatabaseUtils.sqlEscapeString(String.valueOf(uid))
    			+" AND t_oper.out = '" + String.valueOf(in_out) + "'";

    	ContentResolver cr = this.getContentResolver();
    	try {
    		// An exception is logged and swallowed, so callers must check for a null cursor.
    		cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);
    	} catch (Exception e){
    		Log.e(TAG, "Error getTransferCursor()" , e);
    	}    			
    	return cursor;
    }
    
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.button_ok) {
            if (mTypeTransaction == ID_INSERT){
            	InsertRecord();
            }else if(mTypeTransaction == ID_UPDATE){
            	UpdateRecord();
            }
            if (mTypeTransaction == ID_COPY){
            	InsertRecord();            	
            }
            if(mTypeTransaction == ID_PAT_COPY){
            	InsertRecord();            	
            }
		} else if (id == R.id.button_acc_sender) {
            getAccDialog(true);
		} else if (id == R.id.button_acc_recipient) {
            getAccDialog(false);
		} else if (id == R.id.button_cat_sender) {
            getCatDialog(true);
		} else if (id == R.id.button_cat_recipient) {
            getCatDialog(false);
		} else if (id == R.id.button_date) {
            getDateTimeDialog();
		} else if (id == R.id.button_clear_cat_sender) {
            // Clearing writes "0" rather than null, so a save still sends a category value of "0".
            btn_cat_s.setContentDescription("0");
    		btn_cat_s.setText(null);
		} else if (id == R.id.button_clear_cat_recipient) {
            btn_cat_r.setContentDescription("0");
    		btn_cat_r.setText(null);
		} else if (id == R.id.button_calc_sender) {
            // The calculator starts from the field's current text under the key "sum", and its
            // result comes back under this side's request code.
            Intent iCalc = new Intent();
            iCalc.putExtra("sum", edit_sum_s.getText().toString());
            iCalc.setClass(this, Calc.class);
            startActivityForResult(iCalc, CALC_INTENT_RETURN_SENDER);
		} else if (id == R.id.button_calc_recipient) {
            Intent iCalc = new Intent();
            iCalc.putExtra("sum", edit_sum_r.getText().toString());
            iCalc.setClass(this, Calc.class);
            startActivityForResult(iCalc, CALC_INTENT_RETURN_RECIPIENT);
		} else if (id == R.id.button_cancel) {
			  setResult(RESULT_CANCELED);
		      finish();
		} else if (id == R.id.button_sp_descr) {
            startVoiceRecognitionActivity(R.id.button_sp_descr);
		} else if (id == R.id.button_sp_ldescr) {
            startVoiceRecognitionActivity(R.id.button_sp_ldescr);
		} else if (id == R.id.button_selector_sender) {
    		// Each press flips the panel between VISIBLE and GONE; the arrow points up while the
    		// panel is shown and down while it is hidden.
    		mSenderVivible = mSenderVivible == View.VISIBLE ? View.GONE :  View.VISIBLE;
    		ll_sender.setVisibility(mSenderVivible);
    		Drawable icon = mRES.getDrawable(android.R.drawable.arrow_up_float);
    		if(mSenderVivible == View.GONE){
    			icon = mRES.getDrawable(android.R.drawable.arrow_down_float);
    		}
    		((Button)v).setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
		} else if (id == R.id.button_selector_recipient) {
    		mRecipientVivible = mRecipientVivible == View.VISIBLE ? View.GONE :  View.VISIBLE;
    		ll_recipient.setVisibility(mRecipientVivible);
    		Drawable icon = mRES.getDrawable(android.R.drawable.arrow_up_float);
    		if(mRecipientVivible == View.GONE){
    			icon = mRES.getDrawable(android.R.drawable.arrow_down_float);
    		}
    		((Button)v).setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
		}
		
	}
	
	/**
	 * Checks run in this order: sender account, recipient account, sender sum, recipient sum. The
	 * first failure shows a centred toast and stops without saving; only when all four pass are
	 * the two rows written.
	 */
	private void InsertRecord(){		
		CharSequence id_acc_sender = btn_acc_s.getContentDescription();
        if (id_acc_sender == null) {
			final Toast toast = Toast.makeText(this, R.string.toast_acc_not_selected_sender, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
        }else{
        	CharSequence id_acc_recipient = btn_acc_r.getContentDescription();
            if (id_acc_recipient == null) {
    			final Toast toast = Toast.makeText(this, R.string.toast_acc_not_selected_recipient, Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
            }else{
        		Double sum_sender = 0d;
        		try{
        			String str_sum_sender  = edit_sum_s.getText().toString();
        			// Commas become dots before parsing, so "12,5" parses as 12.5; an empty field
        			// throws NumberFormatException and lands in the toast branch.
        			str_sum_sender = str_sum_sender.replace(',','.');
        		    sum_sender = Double.parseDouble(str_sum_sender);
        		}catch(NumberFormatException e){
        			Log.e(TAG,"Error number format",e);
         			final Toast toast = Toast.makeText(this, R.string.toast_sum_not_selected_sender, Toast.LENGTH_LONG);
        			toast.setGravity(Gravity.CENTER, 0, 0);
        			toast.show();
            		return;
        		}

        		Double sum_recipient = 0d;
        		try{
        			String str_sum_recipient  = edit_sum_r.getText().toString();
        			str_sum_recipient = str_sum_recipient.replace(',','.');
        		    sum_recipient = Double.parseDouble(str_sum_recipient);
        		}catch(NumberFormatException e){
        			// A recipient amount that cannot be parsed blocks the save too.
        			Log.e(TAG,"Error number format",e);
         			final Toast toast = Toast.makeText(this, R.string.toast_sum_not_selected_recipient, Toast.LENGTH_LONG);
        			toast.setGravity(Gravity.CENTER, 0, 0);
        			toast.show();
            		return;
        		}

          		// A fresh random uid links the new pair; getTransferCursor later finds each row's
          		// partner by this value.
          		uid = String.valueOf(UUID.randomUUID());
          		
        		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				// The sender row is saved with out = true and a non-positive summa: 100 becomes
				// -100, and -100 stays -100.
				ops.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_OPER_URI)
					.withValue("creation_date", btn_date.getContentDescription().toString())
					.withValue("descr", edit_descr.getText().toString())
					.withValue("long_descr", edit_ldescr.getText().toString())
					.withValue("account", id_acc_sender.toString())
					.withValue("category", btn_cat_s.getContentDescription().toString())
					.withValue("curr", view_curr_s.getContentDescription().toString())
					.withValue("out", true) 
					.withValue("summa", sum_sender > 0 ? -sum_sender : sum_sender)
					.withValue("uid", uid)
					.withValue("synch", 1)
					.withValue("ids", 1)
					.build());
				
				// The recipient row is saved with out = false and a non-negative summa: -80
				// becomes 80. The two sides keep their own amounts and currencies, so the sums do
				// not have to match.
				ops.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_OPER_URI)
					.withValue("creation_date", btn_date.getContentDescription().toString())
					.withValue("descr", edit_descr.getText().toString())
					.withValue("long_descr", edit_ldescr.getText().toString())
					.withValue("account", id_acc_recipient.toString())
					.withValue("category", btn_cat_r.getContentDescription().toString())
					.withValue("curr", view_curr_r.getContentDescription().toString())
					.withValue("out", false)
					.withValue("summa", sum_recipient < 0 ? -sum_recipient : sum_recipient)
					.withValue("uid", uid)
					.withValue("synch", 1)
					.withValue("ids", 1)
					.build());
				
	            // Both inserts go in one applyBatch call to the provider authority. On failure a
	            // toast is shown and the activity stays open, so the user can retry.
	            try {
	        		getContentResolver().applyBatch("com.finance.provider.palmfinance", ops);
	        	} catch (RemoteException e) {
	    			e.printStackTrace();
	    			final Toast toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.show();
	        		return;
	        	} catch (OperationApplicationException e) {
	    			e.printStackTrace();
	    			final Toast toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.show();
	        		return;
	        	}
	            
			    // The account widget is refreshed only after the batch succeeds.
			    mCommon.updateWidgetACC();

			    setResult(RESULT_OK);
	            finish();
            }
        }
	}
	
	/**
	 * Validates the form the same way InsertRecord does, then updates the two existing rows chosen
	 * by id_sender and id_recipient. If no partner row was found during the fill, that side's id
	 * is still 0, and its update uses the selection _id = 0.
	 */
	private void UpdateRecord(){
		CharSequence id_acc_sender = btn_acc_s.getContentDescription();
        if (id_acc_sender == null) {
			final Toast toast = Toast.makeText(this, R.string.toast_acc_not_selected_sender, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
        }else{
        	CharSequence id_acc_recipient = btn_acc_r.getContentDescription();
            if (id_acc_recipient == null) {
    			final Toast toast = Toast.makeText(this, R.string.toast_acc_not_selected_recipient, Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
            }else{
        		Double sum_sender = 0d;
        		try{
        			String str_sum_sender  = edit_sum_s.getText().toString();
        			str_sum_sender = str_sum_sender.replace(',','.');
        		    sum_sender = Double.parseDouble(str_sum_sender);
        		}catch(NumberFormatException e){
        			Log.e(TAG,"Error number format",e);
         			final Toast toast = Toast.makeText(this, R.string.toast_sum_not_selected_sender, Toast.LENGTH_LONG);
        			toast.setGravity(Gravity.CENTER, 0, 0);
        			toast.show();
            		return;
        		}

        		Double sum_recipient = 0d;
        		try{
        			String str_sum_recipient  = edit_sum_r.getText().toString();
        			str_sum_recipient = str_sum_recipient.replace(',','.');
        		    sum_recipient = Double.parseDouble(str_sum_recipient);
        		}catch(NumberFormatException e){
        			Log.e(TAG,"Error number format",e);
         			final Toast toast = Toast.makeText(this, R.string.toast_sum_not_selected_recipient, Toast.LENGTH_LONG);
        			toast.setGravity(Gravity.CENTER, 0, 0);
        			toast.show();
            		return;
        		}

          		// The existing uid is kept so the pair stays linked; a new one is made only when
          		// none came with the intent.
          		if(uid == null || uid == "" || uid.length()==0){
              		uid = String.valueOf(UUID.randomUUID());
          		}
          		
        		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

				// Each update matches exactly one row by _id and rewrites every field of it,
				// including uid, synch and ids.
				ops.add(ContentProviderOperation.newUpdate(DbProvider.CONTENT_OPER_URI)
					.withSelection("_id = ?", new String[]{String.valueOf(id_sender)})
					.withValue("creation_date", btn_date.getContentDescription().toString())
					.withValue("descr", edit_descr.getText().toString())
					.withValue("long_descr", edit_ldescr.getText().toString())
					.withValue("account", id_acc_sender.toString())
					.withValue("category", btn_cat_s.getContentDescription().toString())
					.withValue("curr", view_curr_s.getContentDescription().toString())
					.withValue("out", true) 
					.withValue("summa", sum_sender > 0 ? -sum_sender : sum_sender)
					.withValue("synch", 1)
					.withValue("ids", 1)
					.withValue("uid", uid)
					.build());
				
				ops.add(ContentProviderOperation.newUpdate(DbProvider.CONTENT_OPER_URI)
					.withSelection("_id = ?", new String[]{String.valueOf(id_recipient)})
					.withValue("creation_date", btn_date.getContentDescription().toString())
					.withValue("descr", edit_descr.getText().toString())
					.withValue("long_descr", edit_ldescr.getText().toString())
					.withValue("account", id_acc_recipient.toString())
					.withValue("category", btn_cat_r.getContentDescription().toString())
					.withValue("curr", view_curr_r.getContentDescription().toString())
					.withValue("out", false)
					.withValue("summa", sum_recipient < 0 ? -sum_recipient : sum_recipient)
					.withValue("synch", 1)
					.withValue("ids", 1)
					.withValue("uid", uid)
					.build());
				
	            try {
	        		getContentResolver().applyBatch("com.finance.provider.palmfinance", ops);
	        	} catch (RemoteException e) {
	    			e.printStackTrace();
	    			final Toast toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.show();
	        		return;
	        	} catch (OperationApplicationException e) {
	    			e.printStackTrace();
	    			final Toast toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.show();
	        		return;
	        	}
	            
			    mCommon.updateWidgetACC();

			    setResult(RESULT_OK);
	            finish();
            }
        }		
	}
	
	
	/**
	 * Lists every account with its currency code, ordered by _id, using the descr column as the
	 * label. A choice copies the row's _id, descr, currency id and char_code into the sender or
	 * recipient widgets, depending on out. The add button opens EditAccountsActivity with a
	 * side-specific request code.
	 */
	private void getAccDialog(final Boolean out) {					
		String sql = "Select t_acc._id as _id, t_acc.descr as descr, t_acc.curr as idcurr, t_curr.char_code as char_code "+ 
				 " from ref_accounts as t_acc left join ref_currency as t_curr " +  
				 " on t_acc.curr = t_curr._id" + 
				 " order by t_acc._id ";

		// The previous cursor is closed before it is replaced, so repeated opening does not leave
		// cursors open.
		if (acc_cursor != null) acc_cursor.close();
		acc_cursor = getContentResolver().query(DbProvider.CONTENT_OPER_QUERY, null, sql , null, null);

		AlertDialog.Builder build = new AlertDialog.Builder(this);		 
        build.setTitle(mRES.getString(R.string.title_select_account));
		
		build.setCursor(acc_cursor,
				new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
        		// which is the list position, which matches the cursor position because the dialog
        		// is built from this same cursor.
        		acc_cursor.moveToPosition(which);
        		if (out){       			
        			btn_acc_s.setContentDescription(acc_cursor.getString(0));
        			btn_acc_s.setText(acc_cursor.getString(1));
        			view_curr_s.setContentDescription(acc_cursor.getString(2));
        			view_curr_s.setText(acc_cursor.getString(3));

        		}else{
        			btn_acc_r.setContentDescription(acc_cursor.getString(0));
        			btn_acc_r.setText(acc_cursor.getString(1));
        			view_curr_r.setContentDescription(acc_cursor.getString(2));
        			view_curr_r.setText(acc_cursor.getString(3));
        		}
        	}
        }, "descr");

		build.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		build.setPositiveButton(R.string.menu_add, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			      Intent intent = new Intent();
			      intent.setClass(TransferActivity.this, EditAccountsActivity.class);
			      intent.putExtra("type_transaction", TransferActivity.ID_INSERT);
			      if (out){
			    	  startActivityForResult(intent, IDM_INSERT_ACC_SENDER);
			      }else{
			    	  startActivityForResult(intent, IDM_INSERT_ACC_RECIPIENT);
			      }
			}
		});

		// With cancelable off, the dialog closes only through a list choice or one of its buttons.
		build.setCancelable(false);
		build.show();				
	}
	
	/**
	 * Opens the category list in return mode. The two request codes let onActivityResult route the
	 * chosen category to the sender or recipient button.
	 */
	private void getCatDialog(boolean out) {					
	      Intent intent = new Intent();
	      intent.setClass(TransferActivity.this, CategoriesActivity.class);	      
	      intent.putExtra(CategoriesActivity.KEY_GET_CAT, CategoriesActivity.IDM_RETURN_CAT);
	      // 111 - sender category, 110 - recipient category
	      if (out){
	    	  startActivityForResult(intent, CategoriesActivity.IDM_RETURN_CAT_OUT);
	      }else{
	    	  startActivityForResult(intent, CategoriesActivity.IDM_RETURN_CAT);
	      }
	}

	/**
	 * Shows date and time pickers that start from the date stored on the button, or from now if
	 * there is none. On OK, it writes the chosen moment back in both formats with seconds set to
	 * 0. If the stored text cannot be parsed, the error is logged and no dialog is shown.
	 */
	private void getDateTimeDialog(){
		LayoutInflater inflater = LayoutInflater.from(this);
		View root = inflater.inflate(R.layout.date_selection_dialog, null);
		
	    final DatePicker datepick = (DatePicker) root.findViewById(R.id.datePicker);
	    final TimePicker timepick = (TimePicker) root.findViewById(R.id.timePicker);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int monthOfYear = c.get(Calendar.MONTH);
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		String dateText = btn_date.getContentDescription().toString();
		if (dateText != null & dateText != ""){
			try{
				sdf.parse(dateText);
				// After a successful parse, the formatter's own calendar holds the parsed fields,
				// so they are read from it rather than from the returned Date.
				c = sdf.getCalendar();
				year = c.get(Calendar.YEAR);
				monthOfYear = c.get(Calendar.MONTH);
				dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				
				hour = c.get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
			}catch(ParseException e){
				Log.e(TAG,"Error parse text date", e);
				return;
			}
		}
		datepick.init(year, monthOfYear, dayOfMonth, null);
		timepick.setCurrentHour(hour);
		timepick.setCurrentMinute(minute);
	   
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setView(root);
	   
		b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    Calendar calendar = Calendar.getInstance();
			    // DatePicker months and Calendar months are both zero-based, so getMonth passes
			    // through unchanged; seconds are forced to 0.
			    calendar.set(datepick.getYear(), datepick.getMonth(), datepick.getDayOfMonth(), timepick.getCurrentHour(), timepick.getCurrentMinute(), 0);

			    Date date = calendar.getTime();				
				btn_date.setContentDescription(sdf.format(date));
				sdf.applyPattern(DATEVIEW_FORMAT);    			
				btn_date.setText(sdf.format(date));
				}
			});
		b.setNegativeButton(R.string.btn_cancel,  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		 b.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == RESULT_OK)) {
			if ((requestCode == CALC_INTENT_RETURN_SENDER)) {   
    			// A calculator result for the sender also fills the recipient sum when that field
    			// is empty or "0"; for example, entering 50 on the sender side fills 50 on both
    			// sides.
    			CharSequence c_sum = data.getExtras().getCharSequence("sum");			
  			    edit_sum_s.setText(c_sum); 
  			    if( edit_sum_r.getText().toString().equalsIgnoreCase("0")
  			    		|| edit_sum_r.getText().toString().equalsIgnoreCase("")){
	  				edit_sum_r.setText(c_sum);  
  			    }
			}else if ((requestCode == CALC_INTENT_RETURN_RECIPIENT)) {   
    			Bundle calc_extras = data.getExtras();	    			
  			    edit_sum_r.setText(calc_extras.getCharSequence("sum")); 
			}else if ((requestCode == IDM_INSERT_ACC_SENDER)) {
				// After a new account is created, the cursor is requeried and its last row, in _id
				// order, is taken as the account just added.
				if(acc_cursor != null){
            		acc_cursor.requery();
            		if (acc_cursor.getCount()>0) {
            			acc_cursor.moveToLast();
            			btn_acc_s.setContentDescription(acc_cursor.getString(0));
            			btn_acc_s.setText(acc_cursor.getString(1));
            			view_curr_s.setContentDescription(acc_cursor.getString(2));
            			view_curr_s.setText(acc_cursor.getString(3));
        	        }
            	}
            }else if ((requestCode == IDM_INSERT_ACC_RECIPIENT)) {
				if(acc_cursor != null){
            		acc_cursor.requery();
            		if (acc_cursor.getCount()>0) {
            			acc_cursor.moveToLast();
            			btn_acc_r.setContentDescription(acc_cursor.getString(0));
            			btn_acc_r.setText(acc_cursor.getString(1));
            			view_curr_r.setContentDescription(acc_cursor.getString(2));
            			view_curr_r.setText(acc_cursor.getString(3));
        	        }
            	}
            }else if ((requestCode == IDM_INSERT_CAT_SENDER)) {
				// Uses the KEY_ID extra of the result as the category id; a value of 0 or less
				// leaves the button unchanged, and otherwise the name is looked up by id.
				if(cat_cursor != null){
            		cat_cursor.requery();
            		if (cat_cursor.getCount()>0) {
            			long _id = data.getExtras().getLong(KEY_ID);
            			if(_id > 0){
                			btn_cat_s.setContentDescription(String.valueOf(_id));
                			btn_cat_s.setText(mCommon.getFieldValue(DbProvider.CONTENT_CAT_URI, "descr", String.valueOf(_id)));
            			}
        	        }
            	}
            }else if ((requestCode == IDM_INSERT_CAT_RECIPIENT)) {
				if(cat_cursor != null){
            		cat_cursor.requery();
            		if (cat_cursor.getCount()>0) {
            			long _id = data.getExtras().getLong(KEY_ID);
            			if(_id > 0){
                			btn_cat_r.setContentDescription(String.valueOf(_id));
                			btn_cat_r.setText(mCommon.getFieldValue(DbProvider.CONTENT_CAT_URI, "descr", String.valueOf(_id)));
            			}
        	        }
            	}
            }else if (requestCode == R.id.button_sp_descr) {
				// The request code is the microphone button's view id, which picks the target
				// field. The results are joined with no separator; at most one result was
				// requested.
				ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                StringBuilder mResult = new StringBuilder();
            	for (String result : results){
            		mResult.append(result);
            	}
            	edit_descr.setText(mResult);	            	
            	return;            	
			}else if (requestCode == R.id.button_sp_ldescr) {
				ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                StringBuilder mResult = new StringBuilder();
            	for (String result : results){
            		mResult.append(result);
            	}
            	edit_ldescr.setText(mResult);	            	
            	return;

            }else if ((requestCode == CategoriesActivity.IDM_RETURN_CAT_OUT)) {   
    			Bundle cat_extras = data.getExtras();	
        	    // CategoriesActivity returns the chosen id as "_id" and its name as "descr", both
        	    // read as strings.
        	    btn_cat_s.setContentDescription(cat_extras.getString("_id"));
        		btn_cat_s.setText(cat_extras.getString("descr"));            	            	
            	return;
			}else if ((requestCode == CategoriesActivity.IDM_RETURN_CAT)) {   
    			Bundle cat_extras = data.getExtras();	
        	    btn_cat_r.setContentDescription(cat_extras.getString("_id"));
        		btn_cat_r.setText(cat_extras.getString("descr"));            	            	
            	return;
			}
		}   

	}
	
    /**
     * Starts speech recognition only when some activity can handle it, and otherwise shows a
     * toast. The request code is the microphone button's id, so the result can be routed to the
     * right field. The language tag is the default locale with '_' turned into '-', so en_US
     * becomes en-US.
     */
    private void startVoiceRecognitionActivity(int request_code){
        // Check to see if a recognition activity is present
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString().replace('_', '-'));
            startActivityForResult(intent, request_code);
        } else {
  			final Toast toast = Toast.makeText(this, R.string.toast_voice_not_installed, Toast.LENGTH_SHORT);
  			toast.setGravity(Gravity.CENTER, 0, 0);
  			toast.show();
        }
    }

	@Override
	protected void onDestroy() {
		// The cursor from the account dialog is closed here; partner cursors are already closed in
		// filldataforUpdate.
		if (acc_cursor != null) acc_cursor.close();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
