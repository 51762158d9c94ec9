/*
 * Edits the filter parameters of a report or chart and hands them back to the caller as a result
 * intent. The parameters are start and end dates, accounts, categories, currency, an in/out
 * spinner and a no-transfer flag. onCreate seeds each control from the launching intent's extras
 * and hides the sections that the report type in "type_report" does not use. Each button keeps a
 * display string in its text and a machine value in its content description; the date, account,
 * category and currency pickers update both, and the OK handler reads them back into the result.
 * Picked dates are also saved as preference strings through Common, and the no-transfer flag lives
 * only in the default shared preferences.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ParamsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	 /**
	  * Date keys for extras and preferences; values stored under them by setDate have the form
	  * yyyy-MM-dd HH:mm:ss, and the *_REPORTS pair is used instead of the plain pair when
	  * mCommon.isReport(mID_REPORT) is true.
	  */
	 public static final String KEY_DATE_S = "date_s";
	 public static final String KEY_DATE_E = "date_e";
	 public static final String KEY_DATE_S_REPORTS = "date_s_chart";
	 public static final String KEY_DATE_E_REPORTS = "date_e_chart";
	 
	/**
	 * Keys without a V_ prefix carry values taken from content descriptions (quoted id lists, a
	 * currency _id); V_ keys carry the button's display text; ARR keys carry the name and id
	 * selection lists.
	 */
	public static final String KEY_ACCOUNT = "account";
	public static final String KEY_CATEGORY = "category";
	public static final String KEY_ARR_CATEGORY = "key_arr_category";
	public static final String KEY_ARR_ACCOUNT = "key_arr_account"; 
	public static final String KEY_V_ACCOUNT = "v_account";
	public static final String KEY_V_CATEGORY = "v_category";
	public static final String KEY_CURRENCY = "currency";
	public static final String KEY_V_CURRENCY = "v_currency";
	public static final String KEY_ID_CASH = "id_cash";
	public static final String KEY_ARR_ID_ACCOUNT = "key_arr_id_account"; 
	public static final String KEY_ARR_ID_CATEGORY = "key_arr_id_category"; 
	 
	private static final String TAG = "ParamsActivity";

	/**
	 * DATETIME_FORMAT is the machine form kept in content descriptions and preferences;
	 * DATEVIEW_FORMAT is what the date buttons show and what setDate parses back.
	 */
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DATEVIEW_FORMAT = "dd.MM.yyyy";
	
	private Button mButton_date_s, mButton_date_e,  mButton_acc,  mButton_cat,  mButton_ok, mButton_cancel, mButton_curr ;
	private Spinner mSpinner_inout;
	
	/**
	 * Only curr_cursor outlives its method, because the currency dialog reads it while shown; the
	 * account and category cursors are closed as soon as their rows are copied into arrays.
	 */
	private Cursor acc_cursor;
	private Cursor curr_cursor;
	private Cursor cat_cursor;
	
	/**
	 * mID_CASH is the in/out value, kept one below the spinner position; mID_REPORT chooses which
	 * sections onCreate hides and which date keys setDate saves under.
	 */
	private int mID_CASH;
	private int mID_REPORT;
	
	/**
	 * Parallel name and id lists: names drive the dialog check marks and the button text, ids
	 * build the content description; the dialog listeners add and remove entries in both together.
	 */
	protected ArrayList<String> mSelectedAccount = new ArrayList<String>();
	protected ArrayList<String> mSelected_id_Account = new ArrayList<String>();
	protected ArrayList<String> mSelectedCat = new ArrayList<String>();
	protected ArrayList<String> mSelected_id_Cat = new ArrayList<String>();
	
	/**
	 * The date the picker opens on, filled by setDate from today or from the button text.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private Calendar calendar;
	private Resources mRES;
	
	  private SharedPreferences prefs;
	  /**
	   * Mirrors the "no_transfer" preference and is updated together with it by the checkbox
	   * listener.
	   */
	  private boolean mNoTransfer=false;
	  
	
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any failure below, such as a date extra that does not parse, is only logged and skips
		// every later step, including attaching the listeners.
		try {
			setContentView(R.layout.params);
			mCommon = new Common(this);
			
			mRES = this.getResources();

			mButton_date_s = (Button) findViewById(R.id.button_date_s);
			mButton_date_e = (Button) findViewById(R.id.button_date_e);

			mButton_acc = (Button) findViewById(R.id.button_acc);
			mButton_cat = (Button) findViewById(R.id.button_cat);
			mButton_ok = (Button) findViewById(R.id.button_ok);
			mButton_cancel = (Button) findViewById(R.id.button_cancel); 
			mSpinner_inout=  (Spinner) findViewById(R.id.spinner_inout);
			
			mButton_curr = (Button) findViewById(R.id.button_curr);
			
			ImageButton button_acc_clear =  (ImageButton) findViewById(R.id.button_acc_clear);
			ImageButton button_cat_clear =  (ImageButton) findViewById(R.id.button_cat_clear);
			
			
			Bundle mExtras = getIntent().getExtras();

			// Read with getInt, so a missing value gives 0 and falls to whatever case matches 0 or
			// to the default branch.
			mID_REPORT = mExtras.getInt("type_report");
			
			String str_date_s = mExtras.getString(KEY_DATE_S);
			String str_date_e = mExtras.getString(KEY_DATE_E);
			if (str_date_s!=null) {
				// parse(String) reads only the leading yyyy-MM-dd part and ignores trailing text
				// such as a time; the incoming string itself is kept unchanged as the content
				// description.
				java.text.SimpleDateFormat dateformat = new java.text.SimpleDateFormat("yyyy-MM-dd");
				Date date = dateformat.parse(str_date_s);
				dateformat.applyPattern(DATEVIEW_FORMAT);
				mButton_date_s.setText(dateformat.format(date));
				mButton_date_s.setContentDescription(str_date_s);
				
			} else {
				// Without an incoming date the range defaults to today, starting at 00:00:00 here
				// and ending at 23:59:59 on the end button.
				mButton_date_s.setText(CurrentDate(DATEVIEW_FORMAT, false));     
				mButton_date_s.setContentDescription(CurrentDate(DATETIME_FORMAT, false)); 
			};
			
			
			if (str_date_e!=null) {
				java.text.SimpleDateFormat dateformat = new java.text.SimpleDateFormat("yyyy-MM-dd");
				Date date = dateformat.parse(str_date_e);
				dateformat.applyPattern(DATEVIEW_FORMAT);
				mButton_date_e.setText(dateformat.format(date)); 
				mButton_date_e.setContentDescription(str_date_e); 
			} else {
				mButton_date_e.setText(CurrentDate(DATEVIEW_FORMAT, true));
				mButton_date_e.setContentDescription(CurrentDate(DATETIME_FORMAT, true));
			};
			
			 
			 
			// These lists replace the empty ones created at field initialisation and are the ones
			// the dialogs then modify.
			mSelectedAccount = mExtras.getStringArrayList(KEY_ARR_ACCOUNT);
			mSelected_id_Account = mExtras.getStringArrayList(KEY_ARR_ID_ACCOUNT);
			mSelectedCat = mExtras.getStringArrayList(KEY_ARR_CATEGORY);
			mSelected_id_Cat = mExtras.getStringArrayList(KEY_ARR_ID_CATEGORY);

			// Text and content description are set independently, so a missing extra leaves only
			// that half at the layout's value.
			CharSequence extra = mExtras.getCharSequence(KEY_V_ACCOUNT);
			if (extra != null) {
				mButton_acc.setText(extra);
			}
			extra = mExtras.getCharSequence(KEY_ACCOUNT);
			if (extra != null) {
				mButton_acc.setContentDescription(extra);
			}

			extra = mExtras.getCharSequence(KEY_V_CATEGORY);
			if (extra != null) {
				mButton_cat.setText(extra);
			}
			extra = mExtras.getCharSequence(KEY_CATEGORY);
			if (extra != null) {
				mButton_cat.setContentDescription(extra);
			}
			
			extra = mExtras.getCharSequence(KEY_V_CURRENCY);
			if (extra != null) {
				mButton_curr.setText(extra);
			}
			extra = mExtras.getCharSequence(KEY_CURRENCY);
			if (extra != null) {
				mButton_curr.setContentDescription(extra);
			}
			
			// spinner position is the cash id shifted by one
			mID_CASH=mExtras.getInt(KEY_ID_CASH);
			
			// Example: an id_cash of -1 selects position 0 and 0 selects position 1;
			// onItemSelected applies the reverse shift.
			mSpinner_inout.setSelection(mID_CASH + 1);
			
			// One listener serves every button; onClick dispatches on the view id.
			mButton_date_s.setOnClickListener(this);
			mButton_date_e.setOnClickListener(this);
			mButton_acc.setOnClickListener(this);
			mButton_cat.setOnClickListener(this);
			mButton_ok.setOnClickListener(this);
			mButton_cancel.setOnClickListener(this);
			button_acc_clear.setOnClickListener(this);
			button_cat_clear.setOnClickListener(this);
			mSpinner_inout.setOnItemSelectedListener(this);
			mButton_curr.setOnClickListener(this);
			

		    // The flag is read from and written to the default shared preferences only; the OK
		    // handler does not put it into the result intent.
		    prefs = PreferenceManager.getDefaultSharedPreferences(this);
		    mNoTransfer = prefs.getBoolean("no_transfer", false);

		    CheckBox check_NoTransfer =  (CheckBox) findViewById(R.id.checkBoxNoTransfer);
		    check_NoTransfer.setChecked( mNoTransfer );
		    check_NoTransfer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					  mNoTransfer = isChecked;
					  // commit writes synchronously, so the stored value is current as soon as the
					  // box changes.
					  SharedPreferences.Editor editor = prefs.edit();
					  editor.putBoolean("no_transfer", mNoTransfer);
					  editor.commit();
				}
			});

			
			// Account-only reports drop categories, in/out and the flag; both account-and-category
			// kinds drop in/out; charts drop accounts and in/out; any other type keeps in/out but
			// drops currency and the flag.
			switch (mID_REPORT)
			{
		         case ReportsActivity.ID_REPORT_ACC: 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_title_cat)).setVisibility(View.GONE); 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_cat)).setVisibility(View.GONE); 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_title_inout)).setVisibility(View.GONE); 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_inout)).setVisibility(View.GONE); 
		        	 check_NoTransfer.setVisibility(View.GONE);
		        	break;
		        case ReportsActivity.ID_REPORT_ACC_AND_CAT: 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_title_inout)).setVisibility(View.GONE); 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_inout)).setVisibility(View.GONE); 
		        	 check_NoTransfer.setVisibility(View.VISIBLE);
			        break;
		        case ReportsActivity.ID_REPORT_ACC_AND_GROUPCAT: 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_title_inout)).setVisibility(View.GONE); 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_inout)).setVisibility(View.GONE); 
		        	 check_NoTransfer.setVisibility(View.VISIBLE);
			        break;
		        case ChartActivity.ID_CHART: 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_title_acc)).setVisibility(View.GONE); 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_acc)).setVisibility(View.GONE); 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_title_inout)).setVisibility(View.GONE); 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_inout)).setVisibility(View.GONE); 
		        	 check_NoTransfer.setVisibility(View.VISIBLE);
			        break;
		        default: 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_title_curr)).setVisibility(View.GONE); 
		        	 ((LinearLayout) findViewById(R.id.linearLayout_curr)).setVisibility(View.GONE); 
		        	 check_NoTransfer.setVisibility(View.GONE);
			        break;
			    
			}
			
			
		} catch (Exception e) {
			Log.e(TAG, "Error onCreate()", e);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
	        super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * id 0 edits the start date and any other value edits the end date; the picker opens on the
	 * date shown on that button, or on today when the text is empty.
	 */
	private void setDate(final int id){
		calendar = Calendar.getInstance();
		
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
	
		java.text.SimpleDateFormat dateFormat =  new java.text.SimpleDateFormat(DATEVIEW_FORMAT);
		String dateText;
		if (id==0) 
			dateText = mButton_date_s.getText().toString();
		else 
			dateText = mButton_date_e.getText().toString();
		
		if ((dateText != null) & (dateText != "")) {
			try {
				// After a successful parse the formatter's calendar holds the parsed fields, so it
				// replaces the today calendar and is the one onDateSet later updates.
				dateFormat.parse(dateText);
				calendar = dateFormat.getCalendar();
				mYear = calendar.get(Calendar.YEAR);
				mMonth = calendar.get(Calendar.MONTH);
				mDay = calendar.get(Calendar.DAY_OF_MONTH);
			} catch (ParseException e) {
				// Button text that is not in dd.MM.yyyy form opens no picker.
				Log.e(TAG, "Error parse text date", e);
				return;
			}
		   };
		
	   
	   DatePickerDialog dp = new DatePickerDialog(this,
			    new DatePickerDialog.OnDateSetListener() 
			    {
	        	     @Override
	        	     public void onDateSet(DatePicker datepicker, int year, int month, int day) {
	        	    	 java.text.SimpleDateFormat dateFormat = new java.text.SimpleDateFormat(DATEVIEW_FORMAT);
	        	    	 // The display string is taken before the time is set; dd.MM.yyyy has no
	        	    	 // time field, so the order does not affect it.
	        	    	 calendar.set(year, month, day);
	        	    	 String date_view = dateFormat.format(calendar.getTime()); 
	        	    	 dateFormat.applyPattern(DATETIME_FORMAT);
	        	    	 String str_date;
	        	    	 if (id==0) {
	        	    		 // The start is pinned to 00:00:00 and the end below to 23:59:59, so a
	        	    		 // picked range covers both days in full.
	        	    		 calendar.set(year, month, day, 0, 0, 0);        	    
	        	    		 mButton_date_s.setText(date_view); 
	        	    		 str_date = dateFormat.format(calendar.getTime());	
	        	    		 mButton_date_s.setContentDescription(str_date);
	        	    	     // Report screens save under the *_REPORTS keys and other screens
	        	    	     // under the plain keys, so the two kinds keep separate stored values.
	        	    	     if (mCommon.isReport(mID_REPORT)) {
	        	    	    	 mCommon.savePreferenceString(KEY_DATE_S_REPORTS, str_date); 
	        	    	     }
	        	    	     else {
	        	    	    	 mCommon.savePreferenceString(KEY_DATE_S, str_date);
	        	    	     }
	        		     } else {
	        		    	 mButton_date_e.setText(date_view); 
	        		    	 calendar.set(year, month, day, 23, 59, 59);        	    
	        		    	 str_date = dateFormat.format(calendar.getTime());	
		        	    	 mButton_date_e.setContentDescription(str_date); 
		        	    	 if (mCommon.isReport(mID_REPORT)) {
		        	    		 mCommon.savePreferenceString(KEY_DATE_E_REPORTS, str_date); 
		        	    	     }
		        	    	 else {
		        	    		 mCommon.savePreferenceString(KEY_DATE_E, str_date); 
		        	    	     }
	        		     }
	        		         
	        	     }
	        	}, 
	        	mYear, mMonth , mDay); 
	   dp.show(); 
	}
	
	/**
	 * Returns the current date with the time set to 23:59:59 when end_day is true, else 00:00:00,
	 * formatted with formatstring; each call reads the clock again.
	 */
	private String CurrentDate(String formatstring, boolean end_day) { 
		Date date = new Date();                  
	    java.text.SimpleDateFormat dateFormat =  new java.text.SimpleDateFormat(formatstring);
	    if (end_day){ 
	    	date.setHours(23);
	    	date.setMinutes(59); 
	    	date.setSeconds(59);
	    	} else {
	    	date.setHours(0); 
	    	date.setMinutes(0); 
	    	date.setSeconds(0);
	    	}
	    return dateFormat.format(date); 
	}


	private Common mCommon;


	@Override
	public void onClick(View v) {
		// The OK branch copies each button's content description and text, the four selection
		// lists and mID_CASH into the result; Cancel returns no data.
		int id = v.getId();
		if (id == R.id.button_date_s) {
    		setDate(0);
		} else if (id == R.id.button_date_e) {
			setDate(1);
		} else if (id == R.id.button_acc) {
			getAccDialog();
		} else if (id == R.id.button_cat) {
			getCatDialog();
		} else if (id == R.id.button_curr) {
			getCurrDialog();
		} else if (id == R.id.button_ok) {
			Intent intent = new Intent();
            intent.putExtra(KEY_DATE_S, mButton_date_s.getContentDescription().toString());
            intent.putExtra(KEY_DATE_E, mButton_date_e.getContentDescription().toString());
			// A null content description, as left by the clear methods, is put as a null string
			// extra.
			CharSequence text = mButton_acc.getContentDescription();
            intent.putExtra(KEY_ACCOUNT, text!=null?text.toString():null);
            text = mButton_cat.getContentDescription();
            intent.putExtra(KEY_CATEGORY, text!=null?text.toString():null);
            text = mButton_curr.getContentDescription();
            intent.putExtra(KEY_CURRENCY, text!=null?text.toString():null);
            intent.putStringArrayListExtra(KEY_ARR_ACCOUNT, mSelectedAccount);
            intent.putStringArrayListExtra(KEY_ARR_ID_ACCOUNT, mSelected_id_Account);
            intent.putStringArrayListExtra(KEY_ARR_CATEGORY, mSelectedCat);
            intent.putStringArrayListExtra(KEY_ARR_ID_CATEGORY, mSelected_id_Cat);
            
            // Display texts go under the same V_ keys that onCreate reads them from.
            intent.putExtra(KEY_V_ACCOUNT, mButton_acc.getText());
            intent.putExtra(KEY_V_CATEGORY, mButton_cat.getText());
            intent.putExtra(KEY_ID_CASH, mID_CASH);
            intent.putExtra(KEY_V_CURRENCY, mButton_curr.getText());
            
            setResult(RESULT_OK, intent);
            finish();
		} else if (id == R.id.button_cancel) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (id == R.id.button_acc_clear) {
			ClearAccountsParams();
		} else if (id == R.id.button_cat_clear) {
			ClearCategoriesParams();
		}
	}  
	
	/**
	 * Lists all accounts in _id order in a multi-choice dialog, checking those whose names are
	 * already in mSelectedAccount.
	 */
	private void getAccDialog() {
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<String> id_list = new ArrayList<String>();
		String sql = " Select _id, descr " +
	    		 " from  ref_accounts " +
	    		 " order by _id ";
		acc_cursor = this.getContentResolver().query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);
		// With no cursor or no rows a centred toast is shown and no dialog opens.
		if ((acc_cursor == null)||(acc_cursor.getCount()<=0)) {
			Toast toast = Toast.makeText(this, R.string.ref_acc_not_fill, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			if (acc_cursor != null) acc_cursor.close();
			return;
		}
		
		
		acc_cursor.moveToFirst();
		do {
			 id_list.add( acc_cursor.getString(0) );
             list.add( acc_cursor.getString(1) );
       } while (acc_cursor.moveToNext());
		// The cursor is closed once its rows are copied; the listener uses the two arrays, which
		// share indexes with the dialog rows.
		acc_cursor.close();
		
		final String[] acc = list.toArray(new String[list.size()]);
		final String[] id_acc = id_list.toArray(new String[id_list.size()]);
		boolean[] checkedAcc = new boolean[acc.length];

		// Check marks are matched by name, not by id.
		for (int i = 0; i < acc.length; i++)
			checkedAcc[i] = mSelectedAccount.contains(acc[i]);
		
		AlertDialog.Builder builder=new AlertDialog.Builder(ParamsActivity.this);
		builder.setTitle(mRES.getString(R.string.title_select_account));
		builder.setMultiChoiceItems(acc, checkedAcc, new DialogInterface.OnMultiChoiceClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if (isChecked) 
				{ 
					mSelectedAccount.add(acc[which]); 
					mSelected_id_Account.add(id_acc[which]);
				}
			    else
			    { 
			    	// remove(Object) drops the first equal entry from each list.
			    	mSelectedAccount.remove(acc[which]);  
			    	mSelected_id_Account.remove(id_acc[which]);
			    }
               
        	  // Builds a quoted comma list; names A and B give 'A','B' on the button, and their
        	  // ids the same way in the description.
        	  StringBuilder stringBuilder = new StringBuilder();
        	  
        	  for (CharSequence str : mSelectedAccount) {
        		  if (stringBuilder.length()==0)
        			  stringBuilder.append( "'" + str + "'");
        		  else stringBuilder.append( ",'" + str + "'");
        		  }
        	  mButton_acc.setText(stringBuilder.toString());
        	  
        	  stringBuilder = new StringBuilder();
        	  for (CharSequence str : mSelected_id_Account) {
        		  if (stringBuilder.length()==0)
        			  stringBuilder.append( "'" + str + "'");
        		  else stringBuilder.append( ",'" + str + "'");
        		  }
			  // Unchecking the last entry resets the button through ClearAccountsParams to
			  // label_all with a null description.
			  if (stringBuilder.length()!=0)
        		  mButton_acc.setContentDescription(stringBuilder.toString());
        		  else 
        			ClearAccountsParams();
			}
			
		});
		 // Both buttons have empty handlers: every toggle has already updated the lists and the
		 // button, so Cancel does not undo earlier toggles.
		 builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            }  
        });
		 builder.setNegativeButton(R.string.btn_cancel, new android.content.DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            }  
		      });
		 builder.show();
	}
	
	/**
	 * Lists each group category followed by its children, indented by five spaces, in one
	 * multi-choice dialog, with the same live update rules as the account dialog.
	 */
	private void getCatDialog() {
					final ArrayList<String> list = new ArrayList<String>();
					final ArrayList<String> id_list = new ArrayList<String>();
				    // Each group row is left joined to its children, ordered by group name then
				    // child name, so a group with no children still yields one row whose child
				    // columns are null.
				    String sql = " Select  g._id as g_id, " +
    		 " g.descr as g_descr, " +
    		 " i._id as i_id, " +
    		 " i.descr as i_descr " +
    		 " from" +
    		 " (Select _id, descr from ref_categories " +
    		 " where is_group = 1 " +
    		 " Group by _id, descr) " +
    		 " as g " +
    		 " left join ref_categories as i on g._id = i.parent " +
    		 " Order by g.descr, i.descr ";
				    cat_cursor = this.getContentResolver().query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);
				    if ((cat_cursor == null)||(cat_cursor.getCount()<=0)) {
						Toast toast = Toast.makeText(this, R.string.ref_cat_not_fill, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
				    	toast.show();
						if (cat_cursor != null) cat_cursor.close();
						return;
					}
				    
				    cat_cursor.moveToFirst();
				    
				    // The first row's group is added before the loop so the change test only fires
				    // for later groups. Example: rows (A,x), (A,y), (B,null) give A, "     x", "
				    // y", B.
				    long g_id_old = cat_cursor.getLong(0);
				    id_list.add( cat_cursor.getString( 0 ) ); 
				    list.add( cat_cursor.getString( 1 ) );      
				    
				    do {
		    				if (g_id_old!=cat_cursor.getLong(0)) {
		    					 id_list.add( cat_cursor.getString( 0 ) ); // group_id
		    					 list.add( cat_cursor.getString( 1 ) ); // group_name
		    					 g_id_old = cat_cursor.getLong( 0 ); // group_id
		                 }
		                 // A group without children has one row with a null child, which adds none.
		                 if (!cat_cursor.isNull( 2 )) {
		                 	id_list.add( cat_cursor.getString( 2 ) ); // id
		                 	list.add( "     " + cat_cursor.getString( 3 ) ); //cat_descr
		                 }
		           } while (cat_cursor.moveToNext());
				    cat_cursor.close();
				    
				    // Group and child ids come from the same table and sit in one array at the
				    // positions of their dialog rows.
				    final String[] cats = list.toArray(new String[list.size()]);
					final String[] id_cats = id_list.toArray(new String[id_list.size()]);
					boolean[] checkeds = new boolean[cats.length];

					// Matching uses the indented names, which is how children are also stored in
					// mSelectedCat.
					for (int i = 0; i < cats.length; i++)
						checkeds[i] = mSelectedCat.contains(cats[i]);
					
					AlertDialog.Builder builder=new AlertDialog.Builder(ParamsActivity.this);
					builder.setTitle(mRES.getString(R.string.title_select_category));
					builder.setMultiChoiceItems(cats, checkeds, new DialogInterface.OnMultiChoiceClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							if (isChecked) 
							{ 
								mSelectedCat.add(cats[which]); 
								mSelected_id_Cat.add(id_cats[which]);
							}
						    else 
						    {
						    	mSelectedCat.remove(cats[which]); 
						    	mSelected_id_Cat.remove(id_cats[which]);
						    }
			            
		            	  StringBuilder stringBuilder = new StringBuilder();
		            	  for (CharSequence str : mSelectedCat) {
		            		  if (stringBuilder.length()==0)
		            			  stringBuilder.append( "'" + str + "'");
		            		  else stringBuilder.append( ",'" + str + "'");
		            		  }
		             	  // The five-space indent of child names is dropped for display; spaces
		             	  // inside a name stay. The indented names stay in mSelectedCat.
		             	  mButton_cat.setText(stringBuilder.toString().replace("'     ","'"));
		            	  
		            	  stringBuilder = new StringBuilder();
		            	  for (CharSequence str : mSelected_id_Cat) {
		            		  if (stringBuilder.length()==0)
		            			  stringBuilder.append( "'" + str + "'");
		            		  else stringBuilder.append( ",'" + str + "'");
		            		  }
						  // Unchecking the last entry resets the button through
						  // ClearCategoriesParams.
						  if (stringBuilder.length()!=0)
		            		  mButton_cat.setContentDescription(stringBuilder.toString());
		            		  else 
		            			  ClearCategoriesParams();
						}
					});
					 builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					            }  
			        });
					 builder.setNegativeButton(R.string.btn_cancel, new android.content.DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int whichButton) {
					            }  
					      });
					 builder.show();
				}

	/**
	 * Restores the unfiltered state: label_all text, a null description and empty lists, so OK
	 * then returns a null account value.
	 */
	private void ClearAccountsParams() {
		mButton_acc.setText(mRES.getText(R.string.label_all));
		mButton_acc.setContentDescription(null);
		mSelected_id_Account.clear();
		mSelectedAccount.clear();
	}
	
	/**
	 * Same reset for categories.
	 */
	private void ClearCategoriesParams() {
		mButton_cat.setText(mRES.getText(R.string.label_all));
		mButton_cat.setContentDescription(null); 
		mSelected_id_Cat.clear();
		mSelectedCat.clear();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		 // Inverse of the setSelection in onCreate: position 0 gives -1, position 1 gives 0.
		 mID_CASH = position-1;
		 
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	
	/**
	 * Shows every currency in a single-choice list labelled by char_code; a choice stores the
	 * row's _id in the content description and its code as the text.
	 */
	private void getCurrDialog() {
	    String sql = "Select _id, char_code from ref_currency";
	    // The previous dialog is gone by now (it can only be left by a choice or Cancel).
	    if (curr_cursor != null) curr_cursor.close();
	    curr_cursor = this.getContentResolver().query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);

        AlertDialog.Builder builder=new AlertDialog.Builder(ParamsActivity.this);
        builder.setTitle(mRES.getString(R.string.title_select_currency));
        // setCursor makes the dialog read the cursor directly, so it stays open here and is closed
        // by the next call or by onDestroy.
        builder.setCursor(curr_cursor, new DialogInterface.OnClickListener() {
  		  
  		     @Override
  		     public void onClick(DialogInterface dialog, int which) {
  		    	// which is the row position in the cursor, so moving there reads the picked
  		    	// currency.
  		    	curr_cursor.moveToPosition(which);
  		    	mButton_curr.setContentDescription(curr_cursor.getString(curr_cursor.getColumnIndex("_id")));
  		    	mButton_curr.setText(curr_cursor.getString(curr_cursor.getColumnIndex("char_code")));
	        	          }  
	        }, "char_code");

        builder.setNegativeButton(R.string.btn_cancel, new android.content.DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		            }  
		      });
        // Back presses and outside taps do not dismiss the dialog.
        builder.setCancelable(false);
		 builder.show();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the currency cursor that the last dialog kept open.
		if (curr_cursor != null) curr_cursor.close();
	}

}
