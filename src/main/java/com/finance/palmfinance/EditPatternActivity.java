/*
 * Edits a payment template held in the pattern table of DbProvider, with a sender side (account,
 * currency, category, sum) and a recipient side that is shown only for transfers. onCreate reads
 * the transaction mode and operation type from the launching intent, fills the form from defaults,
 * a stored pattern or an existing operation, and then lays it out for the chosen type. The form's
 * widgets are its only state: each account, currency and category widget keeps the database id in
 * its content description and shows a label as its text, and the date button keeps the stored date
 * string the same way. Pickers, the calculator, account creation and speech input return through
 * onActivityResult and write back into those widgets. The OK button checks the fields, normalises
 * the sign of each sum and then either inserts or updates a row in CONTENT_PATTERN_URI, finishing
 * with RESULT_OK.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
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

public class EditPatternActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "EditPatternActivity";
	
	/**
	 * Extra keys read from the launching intent: KEY_TYPE_TRANSACTION and KEY_TYPE_OPERATION pick
	 * the mode and type, KEY_ID names the pattern or operation row, and KEY_UID names the transfer
	 * whose two operation rows are copied.
	 */
	public static final String KEY_ID = "id";
	public static final String KEY_CAT_DESCR = "cat_descr";
	
	public static final String KEY_CURR_DESCR = "curr_descr";
	public static final String KEY_CURR_CHAR_CODE = "char_code";
	public static final String KEY_ACC_DESCR = "acc_descr";
	
	public static final String KEY_ACC_DESCR_R	= "acc_descr_r";
	public static final String KEY_ACC_DESCR_S	= "acc_descr_s";
	public static final String KEY_CURR_DESCR_R = "curr_descr_r";
	public static final String KEY_CURR_DESCR_S = "curr_descr_s";
	public static final String KEY_CURR_CHAR_CODE_R = "char_code_r";
	public static final String KEY_CURR_CHAR_CODE_S = "char_code_s";
    public static final String KEY_CAT_DESCR_S  	= "cat_descr_s";
    public static final String KEY_CAT_DESCR_R  	= "cat_descr_r";
	
	public static final String KEY_DATE = "date";
	public static final String KEY_SUM = "sum";
	public static final String KEY_UID = "uid";
	public static final String KEY_TYPE_TRANSACTION = "type_transaction";
	public static final String KEY_TYPE_OPERATION = "type_operation";
	public static final String KEY_IN_OUT = "in_out";
	/**
	 * Values of mTypeOperation, the spinner position and the "out" column.
	 */
	public static final int ID_REVENUE = 0;

	public static final int ID_EXPENSE = 1;

	public static final int ID_TRANSFER = 2;
	
	/**
	 * Values of mTypeTransaction.
	 */
	public static final int ID_INSERT = 1;
	/**
	 * ID_UPDATE loads a stored pattern and writes it back by _id. ID_COPY loads a pattern but
	 * stamps the current time, and OK inserts a new row. ID_COPY_OPERATION seeds the form from a
	 * recorded operation, and OK also inserts.
	 */
	public static final int ID_UPDATE = 2;
	public static final int ID_COPY = 3;
	public static final int ID_COPY_OPERATION = 4;
	
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult to decide which
	 * side of the form receives the result.
	 */
	private static final int IDM_INSERT_ACC_SENDER = 100;
    private static final int IDM_INSERT_CAT_SENDER = 101;
    private static final int IDM_INSERT_ACC_RECIPIENT = 102;
    private static final int IDM_INSERT_CAT_RECIPIENT = 103;
    
    private static final int CALC_INTENT_RETURN_SENDER = 104;
    private static final int CALC_INTENT_RETURN_RECIPIENT = 105;

	/**
	 * Display format only. The value that is stored stays in the date button's content description
	 * in "yyyy-MM-dd HH:mm:ss" form, and that is the string written to creation_date.
	 */
	private static final String DATEVIEW_FORMAT = "dd.MM.yyyy HH:mm:ss";
	
	/**
	 * Opened by getAccDialog and kept so that the dialog list, and the requery after a new account
	 * is added, read the same result set. It is closed before being replaced and in onDestroy.
	 */
	private Cursor acc_cursor;
    private Cursor cat_cursor;
	
	private Common mCommon;
    private Spinner spin_cash;
    
    /**
     * Row id taken from KEY_ID. UpdateRecord uses it as the "_id = ?" argument, so it must be set
     * before OK is pressed in update mode.
     */
    private long id;
    
    /**
     * Each button or text view below stores a database id in its content description and a
     * readable label in its text. A null account id means "not chosen", and a category id of "0"
     * means "no category".
     */
    private Button btn_date;
    private EditText edit_descr;
    private EditText edit_ldescr;
    private Button btn_acc_s;
    private TextView view_curr_s;
    private Button btn_cat_s;
    private EditText edit_sum_s;
	private Button btn_acc_r;
    private TextView view_curr_r;
    private Button btn_cat_r;
	private EditText edit_sum_r;
	
    /**
     * One of ID_REVENUE, ID_EXPENSE or ID_TRANSFER. It equals the spinner position and is written
     * to the "out" column.
     */
    private int mTypeOperation;
	private int mTypeTransaction;
	
    /**
     * The sender and recipient blocks that the selector buttons collapse and expand.
     */
    private LinearLayout ll_sender;
    private LinearLayout ll_recipient;
    /**
     * Hold View visibility values (View.VISIBLE or View.GONE); both start visible.
     */
    private int mSenderVivible;
    private int mRecipientVivible;
    
    private Resources mRES;
    private Bundle extras;
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // With no extras both values become 0. Zero matches none of the ID_* transaction
        // constants, so no fill method runs and OK does nothing; the type defaults to revenue.
        extras = getIntent().getExtras();
        if (extras != null) {
        	mTypeTransaction = extras.getInt(KEY_TYPE_TRANSACTION);
        	mTypeOperation = extras.getInt(KEY_TYPE_OPERATION);
        } else {
        	mTypeTransaction = 0;
        	mTypeOperation = 0;
        }
        
        mRES = getResources();

        // The layout must be set before any findViewById call below, or every lookup would return
        // null.
        setContentView(R.layout.transfer_dialog);
        
        mCommon = new Common(this);

		setTitle(R.string.title_activity_template);

		// Both blocks start open. Each selector click flips one of these values.
		mSenderVivible = View.VISIBLE;
		mRecipientVivible = View.VISIBLE;

        Button btn_selector_sender = (Button)findViewById(R.id.button_selector_sender);		
		Button btn_selector_recipient = (Button)findViewById(R.id.button_selector_recipient);
		ll_sender = (LinearLayout)findViewById(R.id.layout_sender);
		ll_recipient = (LinearLayout)findViewById(R.id.layout_recipient);
		btn_selector_sender.setOnClickListener(this);
		btn_selector_recipient.setOnClickListener(this);
		
		TextView textTitle = (TextView)findViewById(R.id.title_text);
		// The layout's own title text is hidden because the activity title is set above.
		textTitle.setVisibility(TextView.GONE);
		

		btn_date = (Button)findViewById(R.id.button_date);
		btn_date.setOnClickListener(this);

		edit_descr = (EditText)findViewById(R.id.edit_f_descr);
		edit_ldescr = (EditText)findViewById(R.id.edit_f_ldescr);
		
		btn_acc_s = (Button)findViewById(R.id.button_acc_sender);
		btn_acc_s.setOnClickListener(this);	
		btn_acc_r = (Button)findViewById(R.id.button_acc_recipient);
		btn_acc_r.setOnClickListener(this);
		
		view_curr_s = (TextView)findViewById(R.id.text_f_curr_sender);
		view_curr_r = (TextView)findViewById(R.id.text_f_curr_recipient);

		btn_cat_s = (Button)findViewById(R.id.button_cat_sender);
		btn_cat_s.setOnClickListener(this);				
		btn_cat_r = (Button)findViewById(R.id.button_cat_recipient);
		btn_cat_r.setOnClickListener(this);				

		edit_sum_s = (EditText)findViewById(R.id.edit_f_sum_sender);
		edit_sum_r = (EditText)findViewById(R.id.edit_f_sum_recipient);

		ImageButton btn_cat_clear_s = (ImageButton)findViewById(R.id.button_clear_cat_sender);    
		btn_cat_clear_s.setOnClickListener(this);
		ImageButton btn_cat_clear_r = (ImageButton)findViewById(R.id.button_clear_cat_recipient);    
		btn_cat_clear_r.setOnClickListener(this);

		ImageButton btn_calc_s = (ImageButton)findViewById(R.id.button_calc_sender);		
		btn_calc_s.setOnClickListener(this);
		ImageButton btn_calc_r = (ImageButton)findViewById(R.id.button_calc_recipient);		
		btn_calc_r.setOnClickListener(this);
		

		Button btn_ok = (Button) findViewById(R.id.button_ok);
		btn_ok.setOnClickListener(this);
		
		Button btn_cancel = (Button) findViewById(R.id.button_cancel);
		btn_cancel.setOnClickListener(this);
		
		ImageButton btn_sp_descr = (ImageButton)findViewById(R.id.button_sp_descr);
		btn_sp_descr.setOnClickListener(this);
		ImageButton btn_sp_ldescr = (ImageButton)findViewById(R.id.button_sp_ldescr);
		btn_sp_ldescr.setOnClickListener(this);

		spin_cash = (Spinner) findViewById(R.id.spin_cash);        
		spin_cash.setVisibility(Spinner.VISIBLE);
		
		// The selection is set before the listener is attached, so the starting position comes
		// from the extras. From then on the listener keeps mTypeOperation and the layout in step
		// with the spinner.
		spin_cash.setSelection(mTypeOperation);
        
        spin_cash.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				mTypeOperation = pos;
				ChangeTranferVisibility();
			}

			public void onNothingSelected(AdapterView<?> parent) {
	        }
	    });


		// Chooses how the form is filled. The same value later decides, in onClick, whether OK
		// inserts or updates.
		if (mTypeTransaction == ID_INSERT) {
			filldataforInsert();
		} else if (mTypeTransaction == ID_UPDATE) {
			filldataforUpdate();
		} else if (mTypeTransaction == ID_COPY) {
			filldataforUpdate();
		} else if (mTypeTransaction == ID_COPY_OPERATION) {
			copyOperation();
		}

		// Run once after filling so the recipient block matches the starting type, even before the
		// spinner reports a selection.
		ChangeTranferVisibility();
        
	}
	   
    /**
     * For transfers, shows both selector headers and the recipient block. For other types it hides
     * all three, so only the sender side is edited. It sets the recipient block visible without
     * consulting mRecipientVivible.
     */
    private void ChangeTranferVisibility() {
		    	
    	LinearLayout layout_s = (LinearLayout)findViewById(R.id.layout_selector_sender);

    	LinearLayout layout_r = (LinearLayout)findViewById(R.id.layout_selector_recipient);

    	if (mTypeOperation == ID_TRANSFER) {
			layout_s.setVisibility(LinearLayout.VISIBLE);
			layout_r.setVisibility(LinearLayout.VISIBLE);
    		ll_recipient.setVisibility(LinearLayout.VISIBLE);
		} else {
			layout_s.setVisibility(LinearLayout.GONE);
			layout_r.setVisibility(LinearLayout.GONE);
    		ll_recipient.setVisibility(LinearLayout.GONE);
		}
    	
	}
    
	/**
	 * Starts a blank record stamped with the current time and, when the preferences name a default
	 * account, fills the sender account and its currency.
	 */
	private void filldataforInsert() {
		//default value
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		// The content description gets the storage format before applyPattern switches the same
		// formatter to the display format for the button text.
		btn_date.setContentDescription(formatter.format(date));

		formatter.applyPattern(DATEVIEW_FORMAT);
		btn_date.setText(formatter.format(date));

		SharedPreferences defaultValues = PreferenceManager.getDefaultSharedPreferences(this);
		// "def_acc" falls back to "0". A value whose first character is '0' is treated as "no
		// default", so the sender account stays unselected.
		String id_acc = defaultValues.getString("def_acc","0");
		
		
		
		// A null id here makes InsertRecord refuse to save until an account is picked. The
		// currency id falls back to "0".
		btn_acc_s.setContentDescription(null);
		btn_acc_s.setText(R.string.select_account);
    	view_curr_s.setContentDescription("0");
    	view_curr_s.setText(null);
		
		
		if (id_acc !=null && id_acc.charAt(0)!='0') {
			btn_acc_s.setContentDescription(id_acc);
			
			String [] fields = new String[]{"descr", "curr"};
			
			// The code reads index 0 as the account label and index 1 as its currency id, then
			// looks up the currency's char_code for display.
			ArrayList<String> values = mCommon.getFieldsValues(DbProvider.CONTENT_ACC_URI, fields, id_acc);
			
			if (values!=null && !values.isEmpty()) {
				btn_acc_s.setText(values.get(0));
				String id_curr = values.get(1);
				if (id_curr!=null) {
		        	view_curr_s.setContentDescription(id_curr);
		        	values = mCommon.getFieldsValues(DbProvider.CONTENT_CURR_URI, new String [] {"char_code"}, id_curr);
		        	if (!values.isEmpty()) {
		        		view_curr_s.setText(values.get(0));
		    		}
		    	}
			}
			
		}
		
		// The category starts as "0" (none), the same value the clear buttons write.
		btn_cat_s.setContentDescription("0");
		btn_cat_s.setText(null);
		
		// The recipient account starts null, so a transfer cannot be inserted until a recipient is
		// picked.
		btn_acc_r.setContentDescription(null);
		btn_acc_r.setText(null);
    	
		btn_cat_r.setContentDescription("0");
		btn_cat_r.setText(null);

		edit_descr.setText(null);
		edit_ldescr.setText(null);
		
	}
	
	/**
	 * Loads the pattern row named by KEY_ID and copies its sender columns (suffix _s) and
	 * recipient columns (suffix _r) into the form. If the cursor is null or empty, the widgets
	 * keep their layout defaults.
	 */
	private void filldataforUpdate(){
		id = extras.getLong(KEY_ID);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		Cursor cursor = mCommon.getPatternCursor(id);
		
        if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();	
				
				//create date
				if (mTypeTransaction==ID_COPY) {
					Date date = new Date();
					btn_date.setContentDescription(formatter.format(date));
					   
					formatter.applyPattern(DATEVIEW_FORMAT);
					btn_date.setText(formatter.format(date));						
				} else {
					// The raw stored string goes into the content description unchanged. Only the
					// button text is reformatted, and if parsing fails the text keeps its previous
					// value.
					String date_str = cursor.getString(cursor.getColumnIndex("creation_date"));
					btn_date.setContentDescription(date_str);
					
					try {
						Date date = formatter.parse(date_str);
						
						formatter.applyPattern(DATEVIEW_FORMAT);
						btn_date.setText(formatter.format(date));
					} catch (ParseException e) {
						Log.e(TAG, "Invalid Date Parser Exception",  e);
					}					
				}
				
				//account
				btn_acc_s.setContentDescription(cursor.getString(cursor.getColumnIndex("account_s")));
				btn_acc_s.setText(cursor.getString(cursor.getColumnIndex("acc_descr_s")));

		    	view_curr_s.setContentDescription(cursor.getString(cursor.getColumnIndex("curr_s")));
		    	view_curr_s.setText(cursor.getString(cursor.getColumnIndex("char_code_s")));
				
				//category		    	
				btn_cat_s.setContentDescription(cursor.getString(cursor.getColumnIndex("category_s")));
				btn_cat_s.setText(cursor.getString(cursor.getColumnIndex("cat_descr_s")));
				
				//description
				edit_descr.setText(cursor.getString(cursor.getColumnIndex("descr")));

				//long description
				edit_ldescr.setText(cursor.getString(cursor.getColumnIndex("long_descr")));

				//summa
				try {
					Double sum = cursor.getDouble(cursor.getColumnIndex("summa_s"));
					// "#0.00" always gives two decimals. The comma replace turns a decimal-comma
					// locale's output into a dot, so 1234.5 shows as "1234.50" either way, a form
					// that InsertRecord and UpdateRecord parse back.
					DecimalFormat df = new DecimalFormat("#0.00"); 
					
					edit_sum_s.setText(df.format(sum).replace(",", "."));
				} catch (NumberFormatException e) {
					Log.e(TAG, "Error number format", e);
				}	
				
				//account
				btn_acc_r.setContentDescription(cursor.getString(cursor.getColumnIndex("account_r")));
				btn_acc_r.setText(cursor.getString(cursor.getColumnIndex("acc_descr_r")));
		    	view_curr_r.setContentDescription(cursor.getString(cursor.getColumnIndex("curr_r")));
		    	view_curr_r.setText(cursor.getString(cursor.getColumnIndex("char_code_r")));
				
				//category		    	
				btn_cat_r.setContentDescription(cursor.getString(cursor.getColumnIndex("category_r")));
				btn_cat_r.setText(cursor.getString(cursor.getColumnIndex("cat_descr_r")));

				
				// The recipient sum is shown only for transfers. For other types the field is left
				// as it is.
				if (mTypeOperation==ID_TRANSFER) {
					try {
						Double sum = cursor.getDouble(cursor.getColumnIndex("summa_r"));
						DecimalFormat df = new DecimalFormat("#0.00"); 
						
						edit_sum_r.setText(df.format(sum).replace(",", "."));
					} catch (NumberFormatException e) {
						Log.e(TAG, "Error number format", e);
					}	
					
				}
				    			    				
			}	
        }
	}
    
	/**
	 * Seeds a new pattern from a recorded operation rather than from a pattern row. The date is
	 * always the current time.
	 */
	private void copyOperation(){
		String uid;
		
		id = extras.getLong(KEY_ID);
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		Date date = new Date();
		btn_date.setContentDescription(formatter.format(date));
		   
		formatter.applyPattern(DATEVIEW_FORMAT);
		btn_date.setText(formatter.format(date));			
		
		//transfer
		if (mTypeOperation==ID_TRANSFER) {

			// A transfer is stored as two operation rows that share a uid. The row fetched with
			// "1" fills the sender side and the row fetched with "0" fills the recipient side.
			uid = extras.getString(KEY_UID);
			Cursor cursor = mCommon.getOperationCursor(0L, uid,  String.valueOf(1));
	        if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();	
					
					btn_acc_s.setContentDescription(cursor.getString(cursor.getColumnIndex("account")));
					btn_acc_s.setText(cursor.getString(cursor.getColumnIndex("acc_descr")));
	
			    	view_curr_s.setContentDescription(cursor.getString(cursor.getColumnIndex("curr")));
			    	view_curr_s.setText(cursor.getString(cursor.getColumnIndex("char_code")));
					
					btn_cat_s.setContentDescription(cursor.getString(cursor.getColumnIndex("category")));
					btn_cat_s.setText(cursor.getString(cursor.getColumnIndex("cat_descr")));
		
					edit_descr.setText(cursor.getString(cursor.getColumnIndex("descr")));
					edit_ldescr.setText(cursor.getString(cursor.getColumnIndex("long_descr")));
					try {
						Double sum = cursor.getDouble(cursor.getColumnIndex("summa"));
						DecimalFormat df = new DecimalFormat("#0.00"); 
						
						edit_sum_s.setText(df.format(sum).replace(",", "."));
					} catch (NumberFormatException e) {
						Log.e(TAG, "Error number format", e);
					}	    			    				
				}
	        }        
	        
	        // The recipient row also rewrites both descriptions, so when both rows load, the
	        // recipient row's text is what remains.
	        cursor = mCommon.getOperationCursor(0L, uid, String.valueOf(0));
	        if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();	
					
					btn_acc_r.setContentDescription(cursor.getString(cursor.getColumnIndex("account")));
					btn_acc_r.setText(cursor.getString(cursor.getColumnIndex("acc_descr")));
	
			    	view_curr_r.setContentDescription(cursor.getString(cursor.getColumnIndex("curr")));
			    	view_curr_r.setText(cursor.getString(cursor.getColumnIndex("char_code")));
					
					btn_cat_r.setContentDescription(cursor.getString(cursor.getColumnIndex("category")));
					btn_cat_r.setText(cursor.getString(cursor.getColumnIndex("cat_descr")));
		
					edit_descr.setText(cursor.getString(cursor.getColumnIndex("descr")));
					edit_ldescr.setText(cursor.getString(cursor.getColumnIndex("long_descr")));
					try {
						Double sum = cursor.getDouble(cursor.getColumnIndex("summa"));
						DecimalFormat df = new DecimalFormat("#0.00"); 
						
						edit_sum_r.setText(df.format(sum).replace(",", "."));
					} catch (NumberFormatException e) {
						Log.e(TAG, "Error number format", e);
					}	    			    				
				}
	        }	        
		} else {
			//busines operation
			Cursor cursor = mCommon.getOperationCursor(id, null, null);
	        if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();	
					
					btn_acc_s.setContentDescription(cursor.getString(cursor.getColumnIndex("account")));
					btn_acc_s.setText(cursor.getString(cursor.getColumnIndex("acc_descr")));
	
			    	view_curr_s.setContentDescription(cursor.getString(cursor.getColumnIndex("curr")));
			    	view_curr_s.setText(cursor.getString(cursor.getColumnIndex("char_code")));
					
					btn_cat_s.setContentDescription(cursor.getString(cursor.getColumnIndex("category")));
					btn_cat_s.setText(cursor.getString(cursor.getColumnIndex("cat_descr")));
		
					edit_descr.setText(cursor.getString(cursor.getColumnIndex("descr")));
					
					edit_ldescr.setText(cursor.getString(cursor.getColumnIndex("long_descr")));
					try {
						Double sum = cursor.getDouble(cursor.getColumnIndex("summa"));
						DecimalFormat df = new DecimalFormat("#0.00"); 
						
						edit_sum_s.setText(df.format(sum).replace(",", "."));
					} catch (NumberFormatException e) {
						Log.e(TAG, "Error number format", e);
					}	    			    				
				}
	        }				
		}
	}
	
	/**
	 * Dispatches every click by view id. The local id shadows the field id, which is left
	 * untouched here.
	 */
	@Override
	public void onClick(View v) {
		Drawable icon;
		
        int id = v.getId();

        // Only ID_UPDATE rewrites an existing row. The insert and both copy modes create a new
        // one.
        if (id == R.id.button_ok) {
            if (mTypeTransaction == ID_INSERT) {
            	InsertRecord();
            } else if (mTypeTransaction == ID_UPDATE) {
            	UpdateRecord();
            } else if (mTypeTransaction == ID_COPY) {
            	InsertRecord();
            } else if (mTypeTransaction == ID_COPY_OPERATION) {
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
		    // Clearing writes "0" rather than null, the same "no category" value used when the
		    // form is filled.
		    btn_cat_s.setContentDescription("0");
		    btn_cat_s.setText(null);
		} else if (id == R.id.button_clear_cat_recipient) {
		    btn_cat_r.setContentDescription("0");
		    btn_cat_r.setText(null);
        } else if (id == R.id.button_calc_sender) {
		    // The current text travels to the calculator as "sum". The request code tells
		    // onActivityResult which field receives the result.
		    Intent iCalc = new Intent();
			iCalc.putExtra("sum", edit_sum_s.getText().toString());
			iCalc.setClass(this, Calc.class);
			startActivityForResult(iCalc, CALC_INTENT_RETURN_SENDER);
        } else if (id == R.id.button_calc_recipient) {
    		Intent iCalc = new Intent();
			iCalc.putExtra("sum", edit_sum_r.getText().toString());
			iCalc.setClass(this, Calc.class);
			startActivityForResult(iCalc, CALC_INTENT_RETURN_RECIPIENT);
		} else if(id == R.id.button_cancel) {
		    setResult(RESULT_CANCELED);
		    finish();
		} else if (id == R.id.button_sp_descr) {
			// The clicked button's view id doubles as the request code, and onActivityResult
			// compares against those same ids.
			startVoiceRecognitionActivity(R.id.button_sp_descr);
		} else if (id == R.id.button_sp_ldescr) {
			startVoiceRecognitionActivity(R.id.button_sp_ldescr);
        } else if (id == R.id.button_selector_sender) {
			// Each click flips the block, showing a down arrow while it is collapsed and an up
			// arrow while it is open.
			mSenderVivible=(mSenderVivible==View.VISIBLE)?View.GONE:View.VISIBLE;
			ll_sender.setVisibility(mSenderVivible);
			icon = mRES.getDrawable(android.R.drawable.arrow_up_float);
			if (mSenderVivible==View.GONE) {
				icon = mRES.getDrawable(android.R.drawable.arrow_down_float);
			}
			((Button)v).setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        } else if (id == R.id.button_selector_recipient) {
			// Same flip as the sender block, for the recipient block.
			mRecipientVivible=(mRecipientVivible==View.VISIBLE)?View.GONE:View.VISIBLE;
			ll_recipient.setVisibility(mRecipientVivible);
			icon = mRES.getDrawable(android.R.drawable.arrow_up_float);
			if (mRecipientVivible==View.GONE) {
				icon = mRES.getDrawable(android.R.drawable.arrow_down_float);
			}
			((Button)v).setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        }


	}
    
    
    /**
     * Checks the fields in a fixed order: sender account, recipient account (transfers only),
     * non-empty description, sender sum parsable and non-zero, and recipient sum parsable
     * (transfers only). The first failure shows a centred toast and leaves the form open. When
     * every check passes, it inserts a new pattern row.
     */
    private void InsertRecord(){
		
		CharSequence id_acc_s = btn_acc_s.getContentDescription();
		
    	if (id_acc_s == null) {
			Toast toast = Toast.makeText(this, 
					((mTypeOperation==ID_TRANSFER)?R.string.toast_acc_not_selected_sender:R.string.toast_acc_not_selected), 
				  Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
    	} else {
    		CharSequence id_acc_r = btn_acc_r.getContentDescription();
        	if ((mTypeOperation==ID_TRANSFER)&&(id_acc_r == null)) {
    			Toast toast = Toast.makeText(this, R.string.toast_acc_not_selected_recipient, Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
        	} else if (String.valueOf(edit_descr.getText()).length() == 0) {
    			Toast toast = Toast.makeText(this, 
    					R.string.toast_descr_null, Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
        	} else {
            	Double sum_s = Double.valueOf(0);
            	
        		try {
    				// Accepts a decimal comma, so "12,5" parses as 12.5. An empty field throws
    				// NumberFormatException and lands in the catch below.
    				String str_sum_s = edit_sum_s.getText().toString().replace(',','.');
    				sum_s = Double.parseDouble(str_sum_s);
    				// The Double is unboxed, so "0" and "0.00" are both rejected. A zero recipient
    				// sum is not checked and is accepted.
    				if (sum_s == 0) {
    	    			Toast toast = Toast.makeText(this, 
    	    					((mTypeOperation==ID_TRANSFER)?R.string.toast_sum_not_selected_sender:R.string.toast_sum_not_selected), Toast.LENGTH_LONG);
    	    			toast.setGravity(Gravity.CENTER, 0, 0);
    	    			toast.show();
    	    			return;
    				}
            		
        		} catch (NumberFormatException e) {
        			Log.e(TAG, "Error number format",e);
        			Toast toast = Toast.makeText(this, 
        					((mTypeOperation==ID_TRANSFER)?R.string.toast_sum_not_selected_sender:R.string.toast_sum_not_selected), 
        					Toast.LENGTH_LONG);
        			toast.setGravity(Gravity.CENTER, 0, 0);
        			toast.show();
        			return;
        		}
                
        		Double sum_r = Double.valueOf(0);
                if (mTypeOperation==ID_TRANSFER) {
            		try {
        				String str_sum_r = edit_sum_r.getText().toString().replace(',','.');
        				sum_r = Double.parseDouble(str_sum_r);
                		
            		} catch (NumberFormatException e) {
            			Log.e(TAG, "Error number format", e);
	        			Toast toast = Toast.makeText(this, R.string.toast_sum_not_selected_recipient, Toast.LENGTH_LONG);
	        			toast.setGravity(Gravity.CENTER, 0, 0);
	        			toast.show();
	        			return;
            		}                	
                }
                
                ContentValues initialValues = new ContentValues();

                // Stores the content description, which holds "yyyy-MM-dd HH:mm:ss", not the
                // displayed text.
                initialValues.put("creation_date", 	String.valueOf(btn_date.getContentDescription()));
            	initialValues.put("descr", 			String.valueOf(edit_descr.getText()));
            	initialValues.put("long_descr", 		String.valueOf(edit_ldescr.getText()));
            	
                initialValues.put("account_s", 		String.valueOf(id_acc_s));
        		initialValues.put("category_s", 		String.valueOf(btn_cat_s.getContentDescription()));                        	
            	initialValues.put("curr_s", 			String.valueOf(view_curr_s.getContentDescription()));
                // The operation type is saved as 0, 1 or 2, in step with the spinner positions.
                initialValues.put("out", 	Integer.valueOf(mTypeOperation));
                
                // sender sum is stored negative and recipient sum positive for transfers and expenses
                if (mTypeOperation==ID_TRANSFER) {
                    initialValues.put("account_r", 		String.valueOf(id_acc_r));
    	        	initialValues.put("category_r", 		String.valueOf(btn_cat_r.getContentDescription()));                        	
                	initialValues.put("curr_r", 			String.valueOf(view_curr_r.getContentDescription()));

                	// Signs are forced regardless of what was typed. For a transfer of 100 and 95,
                	// summa_s becomes -100 and summa_r becomes 95.
                	if (sum_s > 0) {
                		sum_s = -sum_s;
                	}
                	if (sum_r < 0) {
                		sum_r = -sum_r;
                	}
                	
                    initialValues.put("summa_r", 	sum_r);
                } else {
                	// An expense typed as 25 is stored as -25. A revenue typed as -10 is stored as
                	// 10.
                	if (mTypeOperation==ID_EXPENSE) {
                    	if (sum_s > 0) {
                    		sum_s = -sum_s;
                    	}
                	} else {
                    	if (sum_s < 0) {
                    		sum_s = -sum_s;
                    	}
                	}
                }

                initialValues.put("summa_s", sum_s);
	
        		try {
        			// Any exception from the provider is caught and the activity stays open.
        			// RESULT_OK and finish are reached only after a successful insert.
        			getContentResolver().insert(DbProvider.CONTENT_PATTERN_URI, initialValues);		
        		} catch (Exception e) {
        			Log.e(TAG, "Error CallAddOperDialog()", e);
        			
	    			Toast toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.show();	    			
	    			return;					
        		}
        		
                setResult(RESULT_OK);
                finish();
        		
        	}
    	}    	
    }

    
    /**
     * Performs the same checks as InsertRecord, but the recipient account and sum are checked only
     * after the sender sum and the shared values are ready. It rewrites the row whose _id equals
     * the field id.
     */
    private void UpdateRecord() {
        CharSequence id_acc_r;
        
        CharSequence id_acc_s = btn_acc_s.getContentDescription();
        if (id_acc_s == null) {
			Toast toast = Toast.makeText(this, 
					((mTypeOperation==ID_TRANSFER)?R.string.toast_acc_not_selected_sender:R.string.toast_acc_not_selected), 
				  Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
    	} else if (String.valueOf(edit_descr.getText()).length() == 0) {
			Toast toast = Toast.makeText(this, 
					R.string.toast_descr_null, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
    	} else {
        	Double sum_s = Double.valueOf(0);

    		try {
				String str_sum_s = edit_sum_s.getText().toString().replace(',','.');
				sum_s = Double.parseDouble(str_sum_s);
				if (sum_s == 0) {
	    			Toast toast = Toast.makeText(this, 
	    					((mTypeOperation==ID_TRANSFER)?R.string.toast_sum_not_selected_sender:R.string.toast_sum_not_selected), Toast.LENGTH_LONG);
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.show();
	    			return;
				}
        		
    		} catch (NumberFormatException e) {
    			Log.e(TAG, "Error number format",e);
    			Toast toast = Toast.makeText(this, 
    					((mTypeOperation==ID_TRANSFER)?R.string.toast_sum_not_selected_sender:R.string.toast_sum_not_selected), Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();
    			return;
    		}

	        ContentValues initialValues = new ContentValues();

            initialValues.put("creation_date", 	String.valueOf(btn_date.getContentDescription()));
        	initialValues.put("descr", 			String.valueOf(edit_descr.getText()));
        	initialValues.put("long_descr", 		String.valueOf(edit_ldescr.getText()));

        	initialValues.put("account_s", 		String.valueOf(id_acc_s));
        	initialValues.put("category_s", 		String.valueOf(btn_cat_s.getContentDescription()));                        	
        	initialValues.put("curr_s", 			String.valueOf(view_curr_s.getContentDescription()));        	
        	initialValues.put("out", 	Integer.valueOf(mTypeOperation));

        	// Recipient columns are written only for transfers. For other types, account_r,
        	// category_r, curr_r and summa_r are left out of the values.
        	if (mTypeOperation==ID_TRANSFER) {
        		id_acc_r = btn_acc_r.getContentDescription();
        		if (id_acc_r == null) {
        			Toast toast = Toast.makeText(this, R.string.toast_acc_not_selected_recipient, Toast.LENGTH_LONG);
        			toast.setGravity(Gravity.CENTER, 0, 0);
        			toast.show();
        			return;
        		}

            	
            	Double sum_r = Double.valueOf(0);
        		try {
    				String str_sum_r = edit_sum_r.getText().toString().replace(',','.');
    				sum_r = Double.parseDouble(str_sum_r);
            		
        		} catch (NumberFormatException e) {
        			Log.e(TAG, "Error number format",e);
        			
        			Toast toast = Toast.makeText(this, R.string.toast_sum_not_selected_recipient, Toast.LENGTH_LONG);
        			toast.setGravity(Gravity.CENTER, 0, 0);
        			toast.show();
        			return;
        		}                		
            	
            	
            	// Transfer sender becomes negative and recipient positive, exactly as in
            	// InsertRecord.
            	if (sum_s > 0) {sum_s = -sum_s;}
            	if (sum_r < 0) {sum_r = -sum_r;}
            	
                initialValues.put("account_r", String.valueOf(id_acc_r));
            	initialValues.put("category_r", String.valueOf(btn_cat_r.getContentDescription()));                        	
            	initialValues.put("curr_r", String.valueOf(view_curr_r.getContentDescription()));

        		initialValues.put("summa_r", sum_r);
        	} else {
            	if (mTypeOperation==ID_EXPENSE) {
            		if (sum_s>0) {sum_s = -sum_s;}
            	} else if (mTypeOperation==ID_REVENUE) {
            		if (sum_s<0) {sum_s = -sum_s;}
            	}

        	}
            initialValues.put("summa_s", sum_s);

            try {
    			// Updates by _id using the field id set in filldataforUpdate. An exception shows a
    			// toast and keeps the form open.
    			getContentResolver().update(DbProvider.CONTENT_PATTERN_URI, initialValues, 
    					"_id = ?", new String[] {String.valueOf(id)});
            	
    		} catch (Exception e) {
    			Log.e(TAG, "Error UpdateRecord()",e);
    			
    			Toast toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);
    			toast.setGravity(Gravity.CENTER, 0, 0);
    			toast.show();     			
    			return;
    		}

            setResult(RESULT_OK);
            finish();
        	
        	
    	}	
    }
    
	
	/**
	 * Opens a list of all accounts with their currency codes. Picking one fills either the sender
	 * side (out true) or the recipient side.
	 */
	private void getAccDialog(final Boolean out) {
		// Column order is fixed: 0 is the account id, 1 is the label, 2 is the currency id and 3
		// is the char_code. The click handler and onActivityResult read by these indexes, and
		// ordering by _id lets moveToLast reach the highest id.
		final String SQL_SELECT = "Select t_acc._id as _id, t_acc.descr as descr, t_acc.curr as idcurr, t_curr.char_code as char_code "
				+ " from ref_accounts as t_acc left join ref_currency as t_curr "
				+ " on t_acc.curr = t_curr._id order by t_acc._id ";
		
		// The previous cursor is closed before being replaced. The new cursor stays open because
		// the dialog and onActivityResult keep reading it.
		if (acc_cursor != null) acc_cursor.close();
		// The SQL text is passed to the provider at CONTENT_OPER_QUERY as the selection argument,
		// with no projection or selection args.
		acc_cursor =this.getContentResolver().query(DbProvider.CONTENT_OPER_QUERY, null, SQL_SELECT, null, null);		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);        
		builder.setTitle(mRES.getString(R.string.title_select_account));
		builder.setCursor(acc_cursor, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The list position of the clicked item is the cursor row, so moving there makes
				// getString read the chosen account.
				acc_cursor.moveToPosition(which);
		        if (out) {
		        	btn_acc_s.setContentDescription(acc_cursor.getString(0));
		        	btn_acc_s.setText(acc_cursor.getString(1));

			    	view_curr_s.setContentDescription(acc_cursor.getString(2));
			    	view_curr_s.setText(acc_cursor.getString(3));
		        } else {
		        	btn_acc_r.setContentDescription(acc_cursor.getString(0));
		        	btn_acc_r.setText(acc_cursor.getString(1));
		        	view_curr_r.setContentDescription(acc_cursor.getString(2));
			    	view_curr_r.setText(acc_cursor.getString(3));
		        }
			}
		}, "descr");

		builder.setNegativeButton(R.string.btn_cancel, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		
        // "Add" opens the account editor in insert mode. The side is encoded in the request code,
        // so the new account can be placed on the right side afterwards.
        builder.setPositiveButton(R.string.menu_add, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		        Intent intent = new Intent();
		        intent.setClass(EditPatternActivity.this, EditAccountsActivity.class);
		        intent.putExtra(KEY_TYPE_TRANSACTION, ID_INSERT);
		        if (out) {
		        	startActivityForResult(intent, IDM_INSERT_ACC_SENDER);
		        } else {
		        	startActivityForResult(intent, IDM_INSERT_ACC_RECIPIENT);
		        }
			}
		});		
		
        // The dialog closes only through a list pick or one of its buttons.
        builder.setCancelable(false);
		
		builder.show();
	}
	
	/**
	 * Asks the categories screen to return a choice. The request code, IDM_RETURN_CAT_OUT for
	 * sender and IDM_RETURN_CAT for recipient, is how onActivityResult knows which button to
	 * update.
	 */
	private void getCatDialog(final boolean out){
        Intent i = new Intent();
    	i.setClass(this, CategoriesActivity.class);
 		i.putExtra( CategoriesActivity.KEY_GET_CAT, CategoriesActivity.IDM_RETURN_CAT);
 		if (out) {
			startActivityForResult(i, CategoriesActivity.IDM_RETURN_CAT_OUT);
        } else {
			startActivityForResult(i, CategoriesActivity.IDM_RETURN_CAT);
		}
	}
	
	/**
	 * Shows date and time pickers seeded from the stored date, falling back to now. On OK it
	 * writes the chosen moment back in both formats.
	 */
	private void getDateTimeDialog() {
		LayoutInflater inflater = LayoutInflater.from(this);

		View root = inflater.inflate(R.layout.date_selection_dialog, null);
		final DatePicker datepick = (DatePicker) root.findViewById(R.id.datePicker);
		final TimePicker timepick = (TimePicker) root.findViewById(R.id.timePicker);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c = Calendar.getInstance();		

		int year = c.get(Calendar.YEAR);
		int monthOfYear = c.get(Calendar.MONTH);
		int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		int hourOfDay = c .get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		String dateString = btn_date.getContentDescription().toString();
		
		// When the stored string does not parse, the method returns without showing the dialog.
		if ((dateString != null ) & (dateString != "" )) {
			try {
				formatter.parse(dateString);
				// After parse, the formatter's calendar holds the parsed fields, so they are read
				// from it rather than from the returned Date.
				c = formatter.getCalendar();
				
				year = c.get(Calendar.YEAR);
				monthOfYear = c.get(Calendar.MONTH);
				dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
				hourOfDay = c .get(Calendar.HOUR_OF_DAY);
				minute = c.get(Calendar.MINUTE);
			} catch (ParseException e) {
				Log.e(TAG, "Error parse text date",  e);
				return;
			}
		}
		
		// Calendar.MONTH and DatePicker both count months from 0, so the value passes through
		// unchanged.
		datepick.init(year, monthOfYear, dayOfMonth, null);
		timepick.setCurrentHour(hourOfDay);
		timepick.setCurrentMinute(minute);

		
		AlertDialog.Builder  b = new AlertDialog.Builder(this);
		b.setView(root);
		b.setPositiveButton(R.string.btn_ok, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Calendar c = Calendar.getInstance();
				// Seconds are set to 0, so a picked time always ends in ":00" in both formats.
				c.set(datepick.getYear(), datepick.getMonth(), datepick.getDayOfMonth(), 
						timepick.getCurrentHour(),
						timepick.getCurrentMinute(),
						0);
				Date date = c.getTime();
				btn_date.setContentDescription(formatter.format(date));
				
				formatter.applyPattern(DATEVIEW_FORMAT);
				btn_date.setText(formatter.format(date));
			}
		});
		b.setNegativeButton(R.string.btn_cancel, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		b.show();
	}
		
    /**
     * Only RESULT_OK results are applied. Each request code maps to one field or side of the form.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

	        if (requestCode == CALC_INTENT_RETURN_SENDER) {
	        	Bundle calc_extras = data.getExtras();
				CharSequence c_sum = calc_extras.getCharSequence("sum"); 
		        
				edit_sum_s.setText(c_sum);
				// A sender amount from the calculator is copied into the recipient sum while that
				// field is empty or "0", so a transfer starts with equal amounts on both sides.
				if (edit_sum_r.getText().toString().equalsIgnoreCase("0")||
				edit_sum_r.getText().toString().equalsIgnoreCase("")) {
					edit_sum_r.setText(c_sum);
				}
				
	        } else if (requestCode == CALC_INTENT_RETURN_RECIPIENT) {
	        	Bundle calc_extras = data.getExtras();
				CharSequence c_sum = calc_extras.getCharSequence("sum"); 
		        
				edit_sum_r.setText(c_sum);
				
	        } else if (requestCode == IDM_INSERT_ACC_SENDER) {
				if (acc_cursor!=null) {
					// After a new account is added, the account list is reloaded and its last row,
					// which has the highest _id under the query's ordering, is placed on the
					// requesting side.
					acc_cursor.requery();
					if (acc_cursor.getCount() > 0) {
						acc_cursor.moveToLast();
						btn_acc_s.setContentDescription(acc_cursor.getString(0));
						btn_acc_s.setText(acc_cursor.getString(1));

						view_curr_s.setContentDescription(acc_cursor.getString(2));
				    	view_curr_s.setText(acc_cursor.getString(3));						
					}
				}
	        } else if (requestCode == IDM_INSERT_ACC_RECIPIENT) {
				if (acc_cursor!=null) {
					acc_cursor.requery();
					if (acc_cursor.getCount() > 0) {
						acc_cursor.moveToLast();
						btn_acc_r.setContentDescription(acc_cursor.getString(0));
						btn_acc_r.setText(acc_cursor.getString(1));

						view_curr_r.setContentDescription(acc_cursor.getString(2));
				    	view_curr_r.setText(acc_cursor.getString(3));						
					}
				}

	        } else if (requestCode == IDM_INSERT_CAT_SENDER) {
				// Applied only when cat_cursor is set and has rows. A returned "id" of 0 or below
				// changes nothing, and otherwise the label is looked up by that id.
				if (cat_cursor!=null) {
					cat_cursor.requery();
					if (cat_cursor.getCount() > 0) {
						long rowID = data.getExtras().getLong("id");
						if (rowID>0) {
							String id = String.valueOf(rowID);
							btn_cat_s.setContentDescription(id);
							btn_cat_s.setText(mCommon.getFieldValue(DbProvider.CONTENT_CAT_URI, "descr", id));
						}
					}
				}
	        } else if (requestCode == IDM_INSERT_CAT_RECIPIENT) {
				if (cat_cursor!=null) {
					cat_cursor.requery();
					if (cat_cursor.getCount() > 0) {
						long rowID = data.getExtras().getLong("id");
						if (rowID>0) {
							String id = String.valueOf(rowID);
			        		btn_cat_r.setContentDescription(id);
			        		btn_cat_r.setText(mCommon.getFieldValue(DbProvider.CONTENT_CAT_URI, "descr", id));
						}
					}
				}
			
	        } else if (requestCode == R.id.button_sp_descr ) {
	        	// Join the recognizer results into the description
	        	ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	        	StringBuilder note = new StringBuilder();

	        	// The recognizer is asked for one result, so this normally holds a single phrase.
	        	// Several results would be joined with no separator.
	        	for (String str : matches) {
	        	  note.append(str);
	        	}
	    		edit_descr.setText(note);
	        	
	        } else if (requestCode == R.id.button_sp_ldescr ) {
	        	// Join the recognizer results into the long description
	        	ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
	        	StringBuilder note = new StringBuilder();

	        	for (String str : matches) {
	        	  note.append(str);
	        	}
	        	edit_ldescr.setText(note);
	        	
	        } else if (requestCode == CategoriesActivity.IDM_RETURN_CAT_OUT) {
	        	// The category screen returns the chosen id as "_id" and its label as "descr".
	        	// Those go into the sender's category button.
	        	Bundle cat_extras = data.getExtras();
	        	btn_cat_s.setContentDescription(cat_extras.getString("_id"));
	        	btn_cat_s.setText(cat_extras.getString("descr"));
	        } else if (requestCode == CategoriesActivity.IDM_RETURN_CAT) {
	        	Bundle cat_extras = data.getExtras();
	        	btn_cat_r.setContentDescription(cat_extras.getString("_id"));
	        	btn_cat_r.setText(cat_extras.getString("descr"));
	        }          
        }
	}
	
	/**
	 * Starts free-form speech input only if some installed activity handles
	 * ACTION_RECOGNIZE_SPEECH; otherwise it shows a short toast. The locale becomes a language tag
	 * by swapping '_' for '-', so en_US is sent as "en-US".
	 */
	private void startVoiceRecognitionActivity(int requestId) {
	    PackageManager pm = getPackageManager();
	    List<ResolveInfo> activities = pm.queryIntentActivities(
	            new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
	    if (activities.size() != 0) {
	        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
	                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
	        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
	        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,Locale.getDefault().toString().replace('_', '-'));
	        
	        // requestId is the tapped button's view id, which onActivityResult uses to choose the
	        // description or the long description.
	        startActivityForResult(intent, requestId);
	    } else {
			Toast toast = Toast.makeText(this, R.string.toast_voice_not_installed,
				  Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
	    }		
	}	
	
	@Override
	protected void onDestroy() {	
		// The account cursor opened for the dialog is closed here, since the code never closes the
		// last one anywhere else.
		if (acc_cursor != null) acc_cursor.close();
		super.onDestroy();
	}    

	
}
