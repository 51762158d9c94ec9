/*
 * Builds one of three tabular finance reports, chosen by an integer intent extra: per-day account
 * balances, account totals split by income/expense and category, or account totals by parent
 * category group. onCreate loads the default currency and date range from shared preferences and
 * calls the matching update method. That method writes the selection header through fillTitle,
 * runs raw SQL through the content resolver and rebuilds the TableLayout from scratch. The same
 * method runs again when the action bar title is tapped, when ParamsActivity returns new filters
 * to onActivityResult, or, for the per-day report only, when the grouping spinner changes. Each
 * update also refills a list field that the export action turns into XML and passes to
 * ExportCsvActivity.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.Xml;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class ReportsActivity extends Activity implements AdapterView.OnItemSelectedListener {
	
	/**
	 * Request code for ParamsActivity; onActivityResult applies returned filters only when this
	 * code comes back with RESULT_OK.
	 */
	private static final int IDM_SET_PARAMS   = 101;

    private static final String TAG = "ReportAccActivity";
    
    /**
     * Extras key for the report kind. onCreate reads it, the filter action sends it on to
     * ParamsActivity, and every switch in this class branches on its value.
     */
    public static final String KEY_TYPE_REPORT = "type_report";
        
    /**
     * Report kinds: 1 is balances per day, 2 is accounts with categories, 3 is accounts with
     * category groups. Any other value matches no case, so no report is built and the table stays
     * empty.
     */
    public static final int ID_REPORT_ACC = 1;
    public static final int ID_REPORT_ACC_AND_CAT = 2;
    public static final int ID_REPORT_ACC_AND_GROUPCAT = 3;
    
    /**
     * DATETIME_FORMAT is the text form kept in mDate_s and mDate_e and compared as a string
     * against creation_date in SQL. DATE_FORMAT parses the day values that SQLite Date() returns.
     * The two VIEW formats are only for display and export.
     */
    private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DATEVIEW_FORMAT = "dd.MM.yyyy";
    private static final String DATEVIEW_MONTHFORMAT = "MMM, yyyy";
    
	private SharedPreferences prefs;
	    
    /**
     * Filter state shared by every report method and round-tripped through ParamsActivity. The
     * account and category values are pasted verbatim inside SQL IN (...) clauses, so each must
     * already be a valid list of ids.
     */
    private String   mDate_s   = null;
    private String   mDate_e   = null;
    private String   mAccount  = null;
    private String   mCategory = null;
	/**
	 * Display texts for the header. fillTitle reads mAccount_v and mCategory_v only when the
	 * matching id string is non-blank.
	 */
	private CharSequence mAccount_v  = null;
	private CharSequence mCategory_v = null;
	private CharSequence mCurrency_v = null;
    /**
     * Currency id as text. A first character of '0' means no currency was picked: onCreate then
     * takes the first currency row, and fillTitle shows the "all" label.
     */
    private String   mCurrency = null;
    
    /**
     * Parallel name and id lists for the selected accounts and categories. This class only
     * forwards them to ParamsActivity and stores what comes back.
     */
    protected ArrayList<String> mSelectedAccount = new ArrayList<String>();
    protected ArrayList<String> mSelected_id_Account = new ArrayList<String>();
    
    protected ArrayList<String> mSelectedCat = new ArrayList<String>();
    protected ArrayList<String> mSelected_id_Cat = new ArrayList<String>();
    
	/**
	 * Report kind read from the intent in onCreate and fixed for the life of the activity.
	 */
	private int mID_REPORT; 	
	/**
	 * Shown and dismissed only by the per-day report.
	 */
	private ProgressDialog mProgressDialog;
	
	private Resources mRES;
	
	private Common mCommon;
	
	private TextView   mText_selection1;
	private TextView   mText_selection2;
	private TextView   mText_selection3;
	private TextView   mText_selection4;
	
	/**
	 * Reloaded from the "no_transfer" preference at the start of each category report, so a
	 * changed setting takes effect on the next run.
	 */
	private boolean mNoTransfer = false;
	
	/**
	 * Grouping spinner: position 1 groups per-day rows by month, and any other position keeps
	 * single days.
	 */
	private Spinner  mDateSpin;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Bundle.getInt returns 0 for a missing key, which matches no report kind.
        mID_REPORT = getIntent().getExtras().getInt(KEY_TYPE_REPORT);

        mRES = getResources();
        
        setContentView(R.layout.reports);
        
        mCommon = new Common(this);
        
        mText_selection1 = (TextView)findViewById(R.id.text_selection1);
        mText_selection2 = (TextView)findViewById(R.id.text_selection2);
        mText_selection3 = (TextView)findViewById(R.id.text_selection3);
        mText_selection4 = (TextView)findViewById(R.id.text_selection4);
        
        mDateSpin = (Spinner)findViewById(R.id.spinnerDateGroup);
        // Selection is reset before the listener is attached, and only the per-day report attaches
        // the listener.
        mDateSpin.setSelection(0);
        
		prefs =  PreferenceManager.getDefaultSharedPreferences(this);
		
        // The default "0" makes an unset preference follow the "no currency chosen" path, so
        // fillcurrency picks one.
        mCurrency = prefs.getString("def_curr", "0");
		
		if (mCurrency != null && mCurrency.charAt(0)!='0'){
			// Only the display code is looked up here, because the id is already known from
			// preferences.
			mCurrency_v = mCommon.getFieldValue(DbProvider.CONTENT_CURR_URI, "char_code", mCurrency);
		}else{
			fillcurrency();
		}
		
		// The range is read from preferences saved under chart keys. A missing bound falls back to
		// the current month: the start becomes day 1 at 00:00:00, and the end becomes the last day
		// at 23:59:59.
		mDate_s = prefs.getString("date_s_chart", null);
		mDate_e = prefs.getString("date_e_chart", null);

    	// Each call gets its own new Date, because both helpers change the Date passed to them.
    	if (mDate_s == null) mDate_s = FirstDateOnMonth(new Date(), 0, DATETIME_FORMAT);
    	if (mDate_e == null) mDate_e = LastDateOnMonth(new Date(), 0, DATETIME_FORMAT);
        
        switch (mID_REPORT){
        case ID_REPORT_ACC:
        	// Only the per-day report shows the spinner and listens to it; the other kinds never
        	// touch it.
        	mDateSpin.setVisibility(View.VISIBLE);
        	mDateSpin.setOnItemSelectedListener(this);
        	setTitle(R.string.menu_rep_balances_dates);
        	updateAccPerDaysReport();
        	break;
        case ID_REPORT_ACC_AND_CAT:
        	setTitle(R.string.title_rep_accounts_and_categories);
        	updateAccountsAndCategories();
        	break;
        case ID_REPORT_ACC_AND_GROUPCAT:
        	setTitle(R.string.menu_rep_accounts_and_groupcategories);
        	updateAccountsAndGroupCategories();
        	break;
        default:
        	break;
        }
        
        // The action bar is set up after the first report has been built, so the export action
        // already has a list to check.
        initialiseAction();
        
    }
    
    /**
     * Makes the action bar title act as a Run button that rebuilds the current report, and adds
     * filter, export and close actions, each with weight 1.
     */
    protected void initialiseAction(){
  	  final ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar_reports);
  	  final ActionBar.Action filterAction;
  	  final ActionBar.Action sendAction;
  	  final ActionBar.Action closeAction;
  	  
  	  actionBar.setTitle(mRES.getString(R.string.btn_run));
  	  actionBar.setOnTitleClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	      // Same dispatch as in onCreate; tapping the title reruns the report with the filters
    	      // it already has.
    	      switch (mID_REPORT){
    	      case ID_REPORT_ACC:
    	      	updateAccPerDaysReport();
    	      	break;
    	      case ID_REPORT_ACC_AND_CAT:
    	      	updateAccountsAndCategories();
    	      	break;
    	      case ID_REPORT_ACC_AND_GROUPCAT:
    	      	updateAccountsAndGroupCategories();
    	      	break;
    	      default:
    	      	break;
    	      }
    	    }
    	  });
     

  	  // Sends every current filter value to ParamsActivity. The extra keys must match the ones
  	  // onActivityResult reads back, or a filter is lost on return.
  	  filterAction = new ActionBar.Action() {
  		    @Override
  		    public int getDrawable() {
  		      return R.drawable.ic_action_filtr;
  		    }
  		    @Override
  		    public void performAction(View view) {
  		        Intent i = new Intent();
  		        i.setClass(ReportsActivity.this, ParamsActivity.class);

  		        i.putExtra("date_s", mDate_s);
  		        i.putExtra("date_e", mDate_e);
  		        i.putStringArrayListExtra("key_arr_account", mSelectedAccount);
  		        i.putStringArrayListExtra("key_arr_id_account", mSelected_id_Account);
  		        i.putStringArrayListExtra("key_arr_category", mSelectedCat);
  		        i.putStringArrayListExtra("key_arr_id_category", mSelected_id_Cat);
  		        i.putExtra("account", mAccount);
  		        i.putExtra("v_account", mAccount_v);
  		        i.putExtra("category", mCategory);
  		        i.putExtra("v_category", mCategory_v);
  		        i.putExtra(KEY_TYPE_REPORT, mID_REPORT);
  		        i.putExtra("currency", mCurrency);
  		        i.putExtra("v_currency", mCurrency_v);
  		        startActivityForResult(i, IDM_SET_PARAMS );
  		    }
  		    @Override
    	    public float getWeight() {
    	      return 1;
    	    }
  	    };
  	    actionBar.addAction(filterAction);
  	    
  	  // Export action: serializes the list filled by the last run of the current report and opens
  	  // ExportCsvActivity with it.
  	  sendAction = new ActionBar.Action() {
  		    @Override
  		    public int getDrawable() {
  		      return R.drawable.ic_action_import_export;
  		    }
  		    @Override
  		    public void performAction(View view) {
  		    	
  	  			switch (mID_REPORT){
  	  			case ID_REPORT_ACC:
  	  				// A null list means this report has not been built yet, so nothing happens. An
  	  				// empty list means the period had no data, so a centered toast is shown
  	  				// instead of opening the export screen.
  	  				if (accountsArray != null){
  	  					if (accountsArray.isEmpty()){
  	  					      Toast toast = Toast.makeText(ReportsActivity.this, mRES.getString(R.string.toast_not_data_period), Toast.LENGTH_LONG);
  	  					      toast.setGravity(Gravity.CENTER, 0, 0);
  	  					      toast.show();
  	  					}else{
  	  						Intent i = new Intent();
  	  						i.setClass(ReportsActivity.this, ExportCsvActivity.class);
  	  						// KEY_QUERY carries the serialized XML string, and KEY_TYPE_EXPORT
  	  						// tells the receiver which of the three row layouts it holds.
  	  						i.putExtra(ExportCsvActivity.KEY_QUERY, SerializeAccountsDays(accountsArray));
  	  						i.putExtra(ExportCsvActivity.KEY_TYPE_EXPORT, ExportCsvActivity.ID_EXPORT_REPORT1);
  	  						startActivity(i);						
  	  					}
  	  				}			
  	  			break;
  	  			case ID_REPORT_ACC_AND_CAT:
  	  				// Same null/empty handling as the per-day branch, here for the category rows.
  	  				if (accounts_categoriesArray != null){
  	  					if (accounts_categoriesArray.isEmpty()){
  	  					      Toast toast = Toast.makeText(ReportsActivity.this, mRES.getString(R.string.toast_not_data_period), Toast.LENGTH_LONG);
  	  					      toast.setGravity(Gravity.CENTER, 0, 0);
  	  					      toast.show();
  	  					}else{
  	  						Intent i = new Intent();
  	  						i.setClass(ReportsActivity.this, ExportCsvActivity.class);
  	  						i.putExtra(ExportCsvActivity.KEY_QUERY, SerializeAccountsCategories(accounts_categoriesArray));
  	  						i.putExtra(ExportCsvActivity.KEY_TYPE_EXPORT, ExportCsvActivity.ID_EXPORT_REPORT2);
  	  						startActivity(i);						
  	  					}
  	  				}			
  	  			break;
  	  			case ID_REPORT_ACC_AND_GROUPCAT:
  	  				// Same handling again, for the group rows.
  	  				if (accounts_GroupCategoriesArray != null){
  	  					if (accounts_GroupCategoriesArray.isEmpty()){
  	  					      Toast toast = Toast.makeText(ReportsActivity.this, mRES.getString(R.string.toast_not_data_period), Toast.LENGTH_LONG);
  	  					      toast.setGravity(Gravity.CENTER, 0, 0);
  	  					      toast.show();
  	  					}else{
  	  						Intent i = new Intent();
  	  						i.setClass(ReportsActivity.this, ExportCsvActivity.class);
  	  						i.putExtra(ExportCsvActivity.KEY_QUERY, SerializeAccountsGroupCategories(accounts_GroupCategoriesArray));
  	  						i.putExtra(ExportCsvActivity.KEY_TYPE_EXPORT, ExportCsvActivity.ID_EXPORT_REPORT3);
  	  						startActivity(i);						
  	  					}
  	  				}			
  	  			break;
  	  			default:
  	  			break;
  	  			}
  	    	    
  		    	
  		    }
  		    @Override
    	    public float getWeight() {
    	      return 1;
    	    }
  	    };
  	    actionBar.addAction(sendAction);
  	    
  	 // Close action: simply finishes the activity.
  	 closeAction = new ActionBar.Action() {
		    @Override
		    public int getDrawable() {
		      return R.drawable.ic_action_clear_dark;
		    }
		    @Override
		    public void performAction(View view) {
		        finish();
		    }
		    @Override
	    	public float getWeight() {
	      		return 1;
	    	}
	    };
	    actionBar.addAction(closeAction);
    }
    
    /**
     * Fills up to four header lines: period, currency, account and category. Each line is a label
     * followed by either the selected value or the localized "all" text.
     */
    private void fillTitle(){
    	
    	String datePeriod = new StringBuilder(mRES.getString(R.string.label_period)).append(" ").toString();
    	String dateFrom = new StringBuilder(mRES.getString(R.string.label_from)).append(" ").toString();
    	String dateTo = new StringBuilder(" ").append(mRES.getString(R.string.label_to)).append(" ").toString();
    	
		SimpleDateFormat dateformat = new SimpleDateFormat(DATETIME_FORMAT);
		
		try {
		   
		   // One formatter is reused for both bounds, so the pattern must be set back to
		   // DATETIME_FORMAT before the second parse. If a parse fails, the rest of the try block
		   // is skipped, and that bound's text keeps only its label.
		   Date date = dateformat.parse(mDate_s);
		   dateformat.applyPattern(DATEVIEW_FORMAT);
		   dateFrom = new StringBuilder(dateFrom).append(dateformat.format(date)).toString();
		   dateformat.applyPattern(DATETIME_FORMAT);
		   date = dateformat.parse(mDate_e);
		   dateformat.applyPattern(DATEVIEW_FORMAT);
		   dateTo =  new StringBuilder(dateTo).append(dateformat.format(date)).toString();
			
		} catch (ParseException e) {
			   Log.e(TAG, "Invalid Date Parser Exception", e);
		} 
    	datePeriod =  new StringBuilder(datePeriod).append(dateFrom).append(dateTo).toString();
    	mText_selection1.setText(datePeriod);
    	mText_selection1.setVisibility(View.VISIBLE);
    	
    	// True for the three known kinds, so for any other value the currency line stays hidden.
    	if (mID_REPORT == ID_REPORT_ACC || mID_REPORT == ID_REPORT_ACC_AND_CAT || mID_REPORT == ID_REPORT_ACC_AND_GROUPCAT){
	  		 String value_s = new StringBuilder(mRES.getString(R.string.title_currency)).append(": ").toString();
			 // The currency name is shown only for a non-blank id that does not start with '0';
			 // otherwise the "all" label is shown.
			 if (mCurrency != null && mCurrency.trim().length() > 0 && mCurrency.charAt(0) != '0'){
				 
				 value_s = new StringBuilder(value_s).append(mCurrency_v.toString()).toString();
			 }else{
				 value_s = new StringBuilder(value_s).append(mRES.getString(R.string.title_all)).toString();
			 }
		  	 mText_selection2.setText(value_s);
		  	 mText_selection2.setVisibility(View.VISIBLE);
    	}
    	
		  String value_s = new StringBuilder(mRES.getString(R.string.title_account)).append(": ").toString();
		  // mAccount_v must be non-null whenever mAccount is non-blank, because toString is called
		  // on it.
		  if (mAccount != null && mAccount.trim().length() > 0){
			  value_s = new StringBuilder(value_s).append(mAccount_v.toString()).toString();
		  }else{
			  value_s = new StringBuilder(value_s).append(mRES.getString(R.string.title_all)).toString();
		  }
		  mText_selection3.setText(value_s);
		  mText_selection3.setVisibility(View.VISIBLE);

    	// The per-day report has no category filter, so the fourth line is left hidden for it.
    	if (mID_REPORT == ID_REPORT_ACC_AND_CAT || mID_REPORT == ID_REPORT_ACC_AND_GROUPCAT){
	  		  value_s = new StringBuilder(mRES.getString(R.string.field_cat)).append(" ").toString();
	  		  if (mCategory != null && mCategory.trim().length() > 0){
	   		     value_s = new StringBuilder(value_s).append(mCategory_v.toString()).toString();
	  		  }else{
	  			  value_s = new StringBuilder(value_s).append(mRES.getString(R.string.title_all)).toString();
	  		  }
	  		  mText_selection4.setText(value_s);
	  		  mText_selection4.setVisibility(View.VISIBLE);
    	}	
    	
    }
    
    /**
     * Changes the Date passed in, through the deprecated setters, and returns it formatted.
     * numberOfmonth shifts the month (0 means the current month), and the time is set to the very
     * start of day 1.
     */
    private String FirstDateOnMonth (Date today, int numberOfmonth, String formatString){
    	SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
    	today.setMonth(today.getMonth()+numberOfmonth);
    	today.setDate(1);
		today.setHours(00);
		today.setMinutes(00);
		today.setSeconds(00);
        return dateFormat.format(today);
    }
    
    /**
     * Like FirstDateOnMonth, this changes the passed Date instead of a copy.
     */
    private String LastDateOnMonth (Date today, int numberOfmonth, String formatString){
        SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
    	// Day 0 of the following month resolves to the last day of the target month. Called
    	// mid-month with offset 0, month index 2 becomes 3, and day 0 of it lands on the 31st of
    	// month index 2. The 23:59:59 time keeps the whole last day inside a BETWEEN range. The
    	// day is set to the 1st first, so a 31st cannot overflow into the month after.
    	today.setDate(1);
    	today.setMonth(today.getMonth()+numberOfmonth+1);
    	today.setDate(0);
		today.setHours(23);
		today.setMinutes(59);
		today.setSeconds(59);
        return dateFormat.format(today);
    }	
    
	/**
	 * Only RESULT_OK with IDM_SET_PARAMS changes anything; a cancelled ParamsActivity leaves the
	 * filters and the table as they were.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );
		
		if ( resultCode == Activity.RESULT_OK ){
		
		   switch ( requestCode )
		   {
		    case IDM_SET_PARAMS:
		    	// Every filter field, currency included, is replaced with what ParamsActivity
		    	// returns, and then the current report is rebuilt from the new values.
		    	Bundle extras = data.getExtras();
		    	mDate_s   = extras.getString("date_s");
		    	mDate_e   = extras.getString("date_e");
		    	mAccount  = extras.getString("account");
		    	mCategory = extras.getString("category");
		    	
		    	mSelectedAccount    = extras.getStringArrayList("key_arr_account");
		    	mSelected_id_Account= extras.getStringArrayList("key_arr_id_account");
		    	
		    	mSelectedCat     = extras.getStringArrayList("key_arr_category");
		    	mSelected_id_Cat = extras.getStringArrayList("key_arr_id_category");
		    	
		        mAccount_v = extras.getCharSequence("v_account");
				mCategory_v = extras.getCharSequence("v_category");
				mCurrency  = extras.getString("currency");
				mCurrency_v = extras.getString("v_currency");
		    	switch (mID_REPORT){
		        case ID_REPORT_ACC:
		        	updateAccPerDaysReport();
		        	break;
		        case ID_REPORT_ACC_AND_CAT:
		        	updateAccountsAndCategories();
		        	break;
		        case ID_REPORT_ACC_AND_GROUPCAT:
		        	updateAccountsAndGroupCategories();
		        	break;
		        default:
		        	break;
		        }
		    	break;
		    }
		}
		
	}
    /**
     * Adds no items; returning true just reports the call as handled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	
        return true;
    }

    /**
     * Consumes every menu selection without acting on it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        return true;
    }
    
    /**
     * Orders rows of the per-day report by date.
     */
    class DateComparator implements Comparator<AccountsDaysData> {
    	/**
    	 * Compares by Date only. Collections.sort is stable, so rows with the same date keep their
    	 * insertion order: rows from the range query first, then carry-over rows for accounts that
    	 * had no activity.
    	 */
    	public int compare(AccountsDaysData row1, AccountsDaysData row2) {
    	    return row1.date.compareTo(row2.date);
    	}
	}
    
    /**
     * Projection for fillcurrency, which reads only _id and char_code from it.
     */
    private static final String  [] curr_content    = {"_id",  
														"num_code", 
														"char_code",
														"descr",
														"long_descr"
    																			 };
    
	/**
	 * Takes the first currency row the provider returns (the query sets no sort order) as both id
	 * and display code. When the cursor is null or empty, both fields keep their previous values.
	 */
	private void fillcurrency(){
		
		Cursor cursor = getContentResolver().query(DbProvider.CONTENT_CURR_URI, curr_content, null, null, null);

		if (cursor!=null && cursor.getCount()!=0) {
			cursor.moveToFirst();
			mCurrency    = cursor.getString(cursor.getColumnIndex("_id"));
			mCurrency_v = cursor.getString(cursor.getColumnIndex("char_code"));
		}
		if (cursor != null) cursor.close();
	}	
    
	/**
	 * Builds the balance-per-day table in two passes. The first query sums each account's
	 * operations before the start bound into an opening balance. The second query sums debit and
	 * credit per account and per day or month inside the range, in date order, and carries a
	 * running balance per account. For example, opening 100, then a day with debit 50 and credit
	 * -20, gives end 130, and 130 becomes the next day's opening.
	 */
	private void updateAccPerDaysReport(){
		
		boolean groupOnMonth = false;
		
		if (mDateSpin.getSelectedItemPosition() == 1){
			groupOnMonth  = true;
		}
		// The dialog is indeterminate and is dismissed in the finally block, so it closes even
		// when building fails.
		mProgressDialog = ProgressDialog.show(
		        this,
		        mRES.getString(R.string.title_wait),
		        mRES.getString(R.string.notify_report),
		        true);

		try{
	
	
	        fillTitle();

	        // The t_ totals feed the bold total row at the bottom. t_sbal sums only the accounts
	        // that had operations before the start bound.
	        Double s_bal = 0.00;
	        Double e_bal = 0.00;
	        Double debit  = 0.00;
	        Double credit  = 0.00;
	        Double t_debit = 0.00;
	        Double t_credit = 0.00;
	        Double t_sbal = 0.00;
	        Double t_ebal = 0.00;
			
			
		    String sql;
		    String strGroupDate;
		    Date date = new Date();
		    
		    // opening balance per account id
		    SparseArray<Double> rest = new SparseArray<Double>();
		    
		    // Marks accounts that had a row in the range, so the carry-over pass skips them.
		    SparseBooleanArray  contains_id = new SparseBooleanArray();
		    
		    accountsArray = new ArrayList<AccountsDaysData>();
		    
			SimpleDateFormat dateformat = new SimpleDateFormat(DATE_FORMAT); 
	 
			// A strict "<" on the start bound, because the range query uses an inclusive BETWEEN;
			// an operation exactly at mDate_s is counted once. Joining on curr as well keeps only
			// operations in the account's own currency.
			sql =  " Select t_acc._id as _id, Sum(t_oper.summa) as summa, t_acc.descr as descr" +
				   " FROM ref_accounts as t_acc " +
				   " inner join rg_operations as t_oper " +
				   "  on t_acc._id = t_oper.account and t_acc.curr = t_oper.curr " +
				   " WHERE t_oper.creation_date < '"+mDate_s+"'" ;
		   
		    // Each filter is added only when non-blank. The same two conditions are repeated on
		    // the range query so that both passes see the same accounts.
		    if (mAccount!=null && mAccount.trim().length() > 0){
		    	
			    sql = new StringBuilder(sql).append(" AND t_acc._id IN ("+ mAccount+")").toString(); 
			   
		    }    
		    if (mCurrency!=null && mCurrency.trim().length() > 0){
		    	
			    sql = new StringBuilder(sql).append(" AND t_acc.curr = '"+ mCurrency+"'").toString();
			   
		    }
		    
		    sql = new StringBuilder(sql).append(" Group by  t_acc._id, t_acc.descr").toString(); 
		    
		    ContentResolver cr = getContentResolver();
	    
		    Cursor r_cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);
		     
		    if (r_cursor.getCount() > 0) {
		    	
		    	r_cursor.moveToFirst();
		    	
		    	do{
		            // Column 0 is the account id and column 1 the summed amount, in the order of
		            // the SELECT above.
		            rest.put(r_cursor.getInt(0), r_cursor.getDouble(1));
		            t_sbal = t_sbal + r_cursor.getDouble(1);
		    	} while (r_cursor.moveToNext());
		    }
		    
		    
			// With month grouping, SQLite 'start of month' maps every date to day 1 of its month,
			// so each account gets one row per month instead of one per day.
			strGroupDate = (groupOnMonth ? " Date(t_oper.creation_date,'start of month') " : " Date(t_oper.creation_date) ")+" as creation_date, ";
			   
		    // The Sum(0) columns only hold positions 3 and 6, because balances are computed in
		    // Java. Rows are read by column index (0 id, 1 date, 2 descr, 4 debit, 5 credit), so
		    // changing the column order breaks the loop. In the inner query, out = 0 goes to debit
		    // and out = 1 goes to credit.
		    sql = 
		    "Select  _id, "+
			" creation_date as creation_date, "+
			" descr, "+
			" Sum(0) as s_balance, "+
			" Sum(debit) as debit, "+
			" Sum(credit) as credit, "+
			" Sum(0) as e_balance, "+
			" char_code "+

			" from  "+
			" (Select  t_acc._id as _id, "+
			strGroupDate+
			" t_acc.descr as descr, "+
			" CASE WHEN t_oper.out = 0 THEN t_oper.summa ELSE 0 end as debit, "+
			" CASE WHEN t_oper.out = 1 THEN t_oper.summa ELSE 0 end as credit, "+
			" t_curr.char_code as char_code "+
			" FROM ref_accounts as t_acc "+
			" inner join rg_operations as t_oper "+
			" on t_acc._id = t_oper.account and t_acc.curr = t_oper.curr "+
			" left join ref_currency as t_curr on "+
					" t_acc.curr = t_curr._id "+
					" WHERE t_oper.creation_date between '"+
					mDate_s+
					"' and '"+
					mDate_e+
					"'";					    
		    if (mAccount!=null && mAccount.trim().length() > 0){
		    	
			    sql = new StringBuilder(sql).append(" AND t_acc._id IN ("+ mAccount+")").toString(); 
			   
		    }
		    
		    if (mCurrency!=null && mCurrency.trim().length() > 0){
		    	
			    sql = new StringBuilder(sql).append(" AND t_acc.curr = '"+ mCurrency+"'").toString();
			   
		    }
		    
			// Ordering by date is needed so each account's running balance in rest moves forward
			// in time. Out-of-order rows would carry wrong openings.
			sql = new StringBuilder(sql).append(
					") as oper "+
					" Group by _id, creation_date, descr "+
					" Order by creation_date ").toString();
		    Cursor cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);
		    
		    if (cursor.getCount() > 0) {
		    	
		    	cursor.moveToFirst();
		    	
		    	do{
		    		int id = cursor.getInt(0);
		    		contains_id.put(id, true);
		    		String day = cursor.getString(1);
		    		// SparseArray.get returns null for an account with no earlier operations, so
		    		// its first row opens at 0.
		    		s_bal = rest.get(id) == null ? 0.00 : rest.get(id);
		    		debit = cursor.getDouble(4);
		    		credit = cursor.getDouble(5);
 		    		// Credit is added, not subtracted, so outgoing amounts count with the sign
 		    		// stored in summa.
 		    		e_bal = s_bal + debit + credit;
		            // Stores this row's end balance as the opening for the account's next row.
		            rest.put(id, e_bal);
		    		dateformat.applyPattern(DATE_FORMAT);
	             // On a parse failure date keeps the previous row's date, or the current
	             // time on the first row.
	             try {
	               date = dateformat.parse(day);
	             }
	             catch (ParseException e) {
			      	   Log.e(TAG, "Invalid Date Parser Exception", e);
		         }
		    		
		    		accountsArray.add(new AccountsDaysData(date, cursor.getString(2), s_bal, debit, credit, e_bal));
		    	} while (cursor.moveToNext());
    	
		    }
		    cursor.close();
		    
		    // Дополним начальными балансами тех счетов, по которым небыло проводок за эти дни.
		    if (r_cursor.getCount() > 0) {
		    	
		    	dateformat.applyPattern(DATE_FORMAT);
	             try {
	               // Carry-over rows are dated on the start day, so they sort with the first day's
	               // rows.
	               date = dateformat.parse(mDate_s);
	             }
	             catch (ParseException e) {
			      	   Log.e(TAG, "Invalid Date Parser Exception", e);
		         }
		    	
		    	r_cursor.moveToFirst();
		    	
		    	do{
		    		int id = r_cursor.getInt(0);
		    		// SparseBooleanArray.get returns false for ids never put, so only accounts
		    		// without range rows get a flat row where opening equals end and debit and
		    		// credit are 0.
		    		if (!contains_id.get(id)){
		    			s_bal = r_cursor.getDouble(1);
		    		    debit = 0.0;
		    		    credit = 0.0;
		    		    e_bal = s_bal;
			    		
			    		accountsArray.add(new AccountsDaysData(date, r_cursor.getString(2), s_bal, debit, credit, e_bal));
		    		}
		    	} while (r_cursor.moveToNext());
    	
		    }		    
		    r_cursor.close();
		    
	           
            String formatdateview;
            
            if (groupOnMonth){
            	formatdateview = DATEVIEW_MONTHFORMAT;
            }else{
            	formatdateview = DATEVIEW_FORMAT;
            }
            
            // The formatter now switches from parsing to display: month and year when grouped by
            // month, otherwise day.month.year.
            dateformat.applyPattern(formatdateview);
            
	        Collections.sort(accountsArray, new DateComparator());
	        
	        boolean set_background_color = false;
	        
	        int       colorHeader  = mRES.getColor(R.color.RGB_royal_blue);
			int colorRow1 = Color.rgb(69,69,69);
			int colorRow2 = Color.rgb(85,85,85);
	        
			TableLayout tableLayout= (TableLayout) findViewById(R.id.table);
			// Every run clears the table and builds it again from scratch, starting with the
			// header at index 0.
			tableLayout.removeAllViews();
			
			TableRow tableRow;
    		tableRow= new TableRow(this);
	        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
	        tableRow.setLayoutParams(params);	
	        
	        TableRow.LayoutParams param = new TableRow.LayoutParams();
	        param.setMargins(1, 1, 1, 1);

	        String value_s;
			// The six header cells must stay in the same order as the six data cells filled in the
			// loop below.
			for (int n = 0; n < 6; n++) {
				
				TextView textrow = new TextView(this);
				
				textrow.setLayoutParams(param);
				
				textrow.setTextColor(Color.rgb(245,245,220));
				textrow.setBackgroundColor(colorHeader);
				textrow.setPadding(4, 0, 4, 0);
				                   
				switch (n) {	
				case 0:
					textrow.setText(mRES.getString(R.string.title_date));
					break;
				case 1:
					textrow.setText(mRES.getString(R.string.title_account));
					break;
				case 2:
					textrow.setText(mRES.getString(R.string.title_balance_s));
					break;
				case 3:
					textrow.setText(mRES.getString(R.string.title_debit));
					break;
				case 4:
					textrow.setText(mRES.getString(R.string.title_credit));
					break;
				case 5:
					textrow.setText(mRES.getString(R.string.title_balance_e));
					break;
				default:
					break;
				}

				tableRow.addView(textrow);

			}
			tableLayout.addView(tableRow,0);
			int i = 0;
			
	        // Rows go in at increasing index i after the header. Debit and credit totals add up
	        // over every displayed row, carry-over rows included, which add 0.
	        for (AccountsDaysData a : accountsArray){

	    		i++;
	        	
	        	value_s = dateformat.format(a.date);
	        	t_debit = t_debit + a.debit;
	        	t_credit = t_credit + a.credit;
	        	
	            tableRow= new TableRow(this);
		        tableRow.setLayoutParams(params);			
		        
				for (int n = 0; n < 6; n++) {
					
					TextView textrow = new TextView(this);
					
					textrow.setLayoutParams(param);
					
					textrow.setTextColor(Color.rgb(245,245,220));
					textrow.setPadding(4, 0, 4, 0);

					// Background colors alternate per row, and the total row goes on with the same
					// alternation.
					if (set_background_color==false) {  
						textrow.setBackgroundColor(colorRow2); 
					}else{
						textrow.setBackgroundColor(colorRow1); 
					}
			        
					switch (n) {	
					case 0:
						textrow.setText(value_s);
						break;
					case 1:
						
						textrow.setText(a.descr);
						break;
					case 2:
						textrow.setText(mCommon.currFormat(a.s_bal,""));
						textrow.setGravity(Gravity.RIGHT);
						break;
					case 3:
						textrow.setText(mCommon.currFormat(a.debit,""));
						textrow.setGravity(Gravity.RIGHT);
						break;
					case 4:
						textrow.setText(mCommon.currFormat(a.credit,""));
						textrow.setGravity(Gravity.RIGHT);
						break;
					case 5:
						textrow.setText(mCommon.currFormat(a.e_bal,""));
						textrow.setGravity(Gravity.RIGHT);
						break;
					default:
						break;
					}

					tableRow.addView(textrow);

				}

		        tableLayout.addView(tableRow,i);	    
		        
		        if (set_background_color==true) {  
		        	set_background_color = false; 
				}else{
					set_background_color = true; 
				}
	        }
 
    	    	i++;
	            tableRow= new TableRow(this);
		        tableRow.setLayoutParams(params);			
		        // Grand end balance equals total opening plus total movement; for example,
		        // openings of 300, debit of 80 and credit of -30 give 350.
		        t_ebal = t_sbal + t_debit + t_credit;

				for (int n = 0; n < 6; n++) {
					
					TextView textrow = new TextView(this);
					
					textrow.setLayoutParams(param);
					
					textrow.setTypeface(null, Typeface.BOLD);
					textrow.setTextColor(Color.rgb(245,245,220));
					textrow.setPadding(4, 0, 4, 0);

					if (set_background_color==false) {  
						textrow.setBackgroundColor(colorRow2); 
					}else{
						textrow.setBackgroundColor(colorRow1); 
					}
			        
					switch (n) {	
					case 0:
						textrow.setText(mRES.getString(R.string.total));
						break;
					case 1:
						
						textrow.setText("");
						break;
					case 2:
						textrow.setText(mCommon.currFormat(t_sbal,""));
						textrow.setGravity(Gravity.RIGHT);
						break;
					case 3:
						textrow.setText(mCommon.currFormat(t_debit,""));
						textrow.setGravity(Gravity.RIGHT);
						break;
					case 4:
						textrow.setText(mCommon.currFormat(t_credit,""));
						textrow.setGravity(Gravity.RIGHT);
						break;
					case 5:
						textrow.setText(mCommon.currFormat(t_ebal,""));
						textrow.setGravity(Gravity.RIGHT);
						break;
					default:
						break;
					}

					tableRow.addView(textrow);

				}
				
				tableLayout.addView(tableRow,i);

				
			}catch (Exception e){
					      	   Log.e(TAG, "Error updateAccPerDaysReport()", e);
			}finally{
						mProgressDialog.dismiss();
	
			}	        
	}
	
	/**
	 * Builds a three-level table from one UNION ALL query: account total, then account per
	 * direction (income or expense), then account per direction per category. SQLite sorts NULLs
	 * first in ascending order, so within one account the total row (out and category NULL) comes
	 * first, then each direction subtotal before its category rows. Java tells the levels apart by
	 * which columns are NULL.
	 */
	private void updateAccountsAndCategories(){
		
		mNoTransfer  = prefs.getBoolean("no_transfer", false);
		
        fillTitle();

        Double summa = 0.00;
        Double total = 0.00;
        
        boolean set_background_color = false;
        
        int       colorHeader  = mRES.getColor(R.color.RGB_royal_blue);
		int colorRow1 = Color.rgb(69,69,69);
		int colorRow2 = Color.rgb(85,85,85);
	        
		TableLayout tableLayout= (TableLayout) findViewById(R.id.table);
		tableLayout.removeAllViews();
		
		TableRow tableRow;
		tableRow= new TableRow(this);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(params);	
        
        TableRow.LayoutParams param = new TableRow.LayoutParams();
        param.setMargins(1, 1, 1, 1);

		// Reset on every run. Only category-level rows are added to it, so the export holds no
		// totals.
		accounts_categoriesArray = new ArrayList<AccountsCategoriesData>();
        
        String out_text;
        String out_sum;
		int i = 0;
		
		for (int n = 0; n < 2; n++) {
			
			TextView textrow = new TextView(this);
			
			textrow.setLayoutParams(param);
			
			textrow.setTextColor(Color.rgb(245,245,220));
			textrow.setBackgroundColor(colorHeader);
			textrow.setPadding(4, 0, 4, 0);
			                   
			switch (n) {	
			case 0:
				// The colon is replaced by a space and then trimmed, so the field labels read as
				// plain column titles.
				textrow.setText(mRES.getString(R.string.field_descr).replace(':',' ').trim());
				break;
			case 1:
				textrow.setText(mRES.getString(R.string.field_sum).replace(':',' ').trim());
				break;
			default:
				break;
			}

			tableRow.addView(textrow);

		}
		tableLayout.addView(tableRow,0);

		
		// One filter string is appended to all three sub-selects, so every level sums over the
		// same set of operations and the levels add up.
		String where_query = "";
		
		if (mAccount!=null && mAccount.trim().length() > 0){
			
			where_query = new StringBuilder(where_query).append(" AND acc._id IN ("+ mAccount+")").toString(); 
			   
		}
		
		if (mCurrency!=null && mCurrency.trim().length() > 0){
		    	
			where_query = new StringBuilder(where_query).append(" AND acc.curr = '"+ mCurrency+"'").toString();
			   
		}
		
		// Category filter: the selected ids plus their direct children (one level down through
		// parent), deduplicated by DISTINCT.
		if (mCategory!=null && mCategory.trim().length() > 0){
			
			String subquery = " Select distinct q._id from "+
				" (Select _id as _id from ref_categories where _id IN ("+mCategory+")"+" UNION ALL "+
				" Select _id from ref_categories where parent IN ("+mCategory+")) as q ";

			where_query = new StringBuilder(where_query).append(" AND cat._id IN ("+ subquery +")").toString();
			   
		}
		    
		// Drops operations whose ids column is '1'. NULL is kept on purpose, because "<>" alone
		// would reject rows where ids is NULL.
		if (mNoTransfer){
		    	
			where_query = new StringBuilder(where_query).append(" AND (").append(" oper.").append("ids").append(" IS NULL OR oper.").append("ids").append(" <> '1' )").toString();
			   
		}
		    
		
        // out is mapped to the localized income or expense label. Operations with no category, or
        // with category id 0, are grouped under the label '<>'.
        String query = "SELECT "+
				" oper.account, "+
        		" CASE WHEN oper.out = 0 THEN '"+mRES.getString(R.string.group_cash_income)+"' "+ 
        		" WHEN oper.out = 1 THEN  '"+mRES.getString(R.string.group_cash_flow)+"' "+
        		" END AS title_out, "+
				" oper.category, "+
				" oper.summa "+
		" FROM  " +
				" ( " +
				" SELECT " + 
				" acc.descr AS account, " + 
				" null AS out, " + 
				" null AS category, " + 
				" SUM(oper.summa) AS summa " + 
				" FROM rg_operations AS oper " + 
				" LEFT JOIN ref_accounts AS acc " + 
				" ON acc._id = oper.account AND acc.curr = oper.curr " + 
				" LEFT JOIN ref_categories AS cat " + 
				" ON cat._id = oper.category " + 
				" WHERE oper.creation_date BETWEEN '"+mDate_s+"' AND '"+mDate_e+"'"+where_query+ 
				" GROUP BY acc.descr " + 
				" UNION ALL " + 
				" SELECT " + 
				" acc.descr AS account, " + 
				" oper.out, " + 
				" null AS category, " + 
				" SUM(oper.summa) AS summa " + 
				" FROM rg_operations AS oper " + 
				" LEFT JOIN ref_accounts AS acc " + 
				" ON acc._id = oper.account AND acc.curr = oper.curr " + 
				" LEFT JOIN ref_categories AS cat " + 
				" ON cat._id = oper.category " + 
				" WHERE oper.creation_date BETWEEN '"+mDate_s+"' AND '"+mDate_e+"'"+where_query+ 
				" Group by acc.descr, oper.out " + 
				" UNION ALL " + 
				" SELECT " + 
				" acc.descr AS account, " + 
				" oper.out, " + 
				" CASE WHEN cat._id IS NULL OR cat._id = 0 THEN '<>' ELSE cat.descr END AS category, " + 
				" SUM(oper.summa) AS summa " + 
				" FROM rg_operations AS oper " + 
				" LEFT JOIN ref_accounts AS acc " + 
				" ON acc._id = oper.account AND acc.curr = oper.curr " + 
				" LEFT JOIN ref_categories AS cat " + 
				" ON cat._id = oper.category " + 
				" WHERE oper.creation_date between '"+mDate_s+"' AND '"+mDate_e+"'"+where_query+ 
				" GROUP BY acc.descr, oper.out, CASE WHEN cat.descr IS NULL THEN '<>' ELSE cat.descr END) AS oper " + 
				" ORDER BY oper.account, oper.out, oper.category ";


        try{
		    	
		    ContentResolver cr = getContentResolver();

		    String account;
		    String category;
		    String title_out;
		    Cursor cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, null, null);
		    
		    if (cursor.getCount() > 0) {
		    	
		    	cursor.moveToFirst();
		    	
		    	do{

		    		i++;
		    		
	        		account = cursor.getString(cursor.getColumnIndex("account"));
					title_out = cursor.getString(cursor.getColumnIndex("title_out"));
					category = cursor.getString(cursor.getColumnIndex("category"));

					summa = cursor.getDouble(cursor.getColumnIndex("summa"));
	    			out_sum = mCommon.currFormat(summa,"");

					// Both label and category set means a category row: indented four spaces and
					// added to the export list. Only the label set means a direction subtotal,
					// indented two spaces. Anything else is an account total, which goes into the
					// grand total.
					if (title_out != null && category == null){
						out_text = "  "+title_out.trim();
					}else if(title_out != null && category != null){
						out_text = "    "+category.trim();
		    			accounts_categoriesArray.add(new AccountsCategoriesData(account.trim(), title_out.trim(), category.trim(), summa));
					}else{
						out_text = account.trim();
		            	total = total + summa;
					}									
		            tableRow= new TableRow(this);
			        tableRow.setLayoutParams(params);			

					for (int n = 0; n < 2; n++) {
						
						TextView textrow = new TextView(this);
						
						textrow.setLayoutParams(param);
						
						textrow.setTextColor(Color.rgb(245,245,220));
						textrow.setPadding(4, 0, 4, 0);

						if (set_background_color==false) {  
							textrow.setBackgroundColor(colorRow2); 
						}else{
							textrow.setBackgroundColor(colorRow1); 
						}
				        
						// Only the account total row is bold. Indented texts start with spaces, so
						// they can never equal the trimmed account name.
						if (out_text != null && out_text.equalsIgnoreCase(account.trim())){
							textrow.setTypeface(null, Typeface.BOLD);
						}
						
						switch (n) {	
						case 0:
							textrow.setText(out_text);
							break;
						case 1:
							textrow.setText(out_sum);
							textrow.setGravity(Gravity.RIGHT);
							break;
						default:
							break;
						}

						tableRow.addView(textrow);

					}

			        tableLayout.addView(tableRow,i);	    
			        
			        if (set_background_color==true) {  
			        	set_background_color = false; 
					}else{
						set_background_color = true; 
					}						

		    	} while (cursor.moveToNext());
		    }
		    cursor.close();
		
		} catch (Exception e) {
		      	   Log.e(TAG, "updateAccountsAndCategories()", e);
		}

    	// The grand total row goes at the next index and uses the next color in the alternation.
    	i++;
        tableRow= new TableRow(this);
        tableRow.setLayoutParams(params);			

		for (int n = 0; n < 2; n++) {
			
			TextView textrow = new TextView(this);
			
			textrow.setLayoutParams(param);
			
			textrow.setTypeface(null, Typeface.BOLD);
			textrow.setTextColor(Color.rgb(245,245,220));
			textrow.setPadding(4, 0, 4, 0);

			if (set_background_color==false) {  
				textrow.setBackgroundColor(colorRow2); 
			}else{
				textrow.setBackgroundColor(colorRow1); 
			}
	        
			switch (n) {	
			case 0:
				textrow.setText(mRES.getString(R.string.total));
				break;
			case 1:
				textrow.setText(mCommon.currFormat(total,""));
				textrow.setGravity(Gravity.RIGHT);
				break;
			default:
				break;
			}

			tableRow.addView(textrow);

		}
		
		tableLayout.addView(tableRow,i);

		
	}

	/**
	 * Two-level variant: account totals, then per-account sums under each parent group category.
	 * The inner select sums by account and cat.parent. The outer select joins that parent to
	 * ref_categories only when is_group = 1. Parents that are missing, 0 or not groups all merge
	 * into one '<>' row per account through the outer GROUP BY.
	 */
	private void updateAccountsAndGroupCategories(){

		mNoTransfer  = prefs.getBoolean("no_transfer", false);
		
        fillTitle();

        Double summa = 0.00;
        Double total = 0.00;
        
        boolean set_background_color = false;
        
        int       colorHeader  = mRES.getColor(R.color.RGB_royal_blue);
		int colorRow1 = Color.rgb(69,69,69);
		int colorRow2 = Color.rgb(85,85,85);
	        
		TableLayout tableLayout= (TableLayout) findViewById(R.id.table);
		tableLayout.removeAllViews();
		
		TableRow tableRow;
		tableRow= new TableRow(this);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(params);	
        
        TableRow.LayoutParams param = new TableRow.LayoutParams();
        param.setMargins(1, 1, 1, 1);

        accounts_GroupCategoriesArray = new ArrayList<AccountsGroupsCategoriesData>();
        
        String out_text;
        String out_sum;
		int i = 0;
		
		for (int n = 0; n < 2; n++) {
			
			TextView textrow = new TextView(this);
			
			textrow.setLayoutParams(param);
			
			textrow.setTextColor(Color.rgb(245,245,220));
			textrow.setBackgroundColor(colorHeader);
			textrow.setPadding(4, 0, 4, 0);
			                   
			switch (n) {	
			case 0:
				textrow.setText(mRES.getString(R.string.field_descr).replace(':',' ').trim());
				break;
			case 1:
				textrow.setText(mRES.getString(R.string.field_sum).replace(':',' ').trim());
				break;
			default:
				break;
			}

			tableRow.addView(textrow);

		}
		tableLayout.addView(tableRow,0);

		// Same filters as the category report, shared by both sub-selects so group sums add up to
		// the account totals.
		String where_query = "";
		
		if (mAccount!=null && mAccount.trim().length() > 0){
			
			where_query = new StringBuilder(where_query).append(" AND acc._id IN ("+ mAccount+")").toString(); 
			   
		}
		
		if (mCurrency!=null && mCurrency.trim().length() > 0){
			    
			where_query = new StringBuilder(where_query).append(" AND acc.curr = '"+ mCurrency+"'").toString();
			   
		}
		
		if (mCategory!=null && mCategory.trim().length() > 0){
			
			String subquery = " Select distinct q._id from "+
				" (Select _id as _id from ref_categories where _id IN ("+mCategory+")"+" UNION ALL "+
				" Select _id from ref_categories where parent IN ("+mCategory+")) as q ";

			where_query = new StringBuilder(where_query).append(" AND cat._id IN ("+ subquery +")").toString();
			   
		}
		
		if (mNoTransfer){
		    	
			where_query = new StringBuilder(where_query).append(" AND (").append(" oper.").append("ids").append(" IS NULL OR oper.").append("ids").append(" <> '1' )").toString();
			   
		}

		// A NULL category sorts first, so each account's total row comes before its group rows.
		String query = "SELECT "+
				" oper.account, "+
				" oper.category, "+
				" oper.summa "+
                       " FROM "+
                      " ( "+
                       " SELECT  "+
                      " acc.descr AS account, "+
                      " null AS category, "+
                      " SUM(oper.summa) AS summa "+
                      " FROM rg_operations AS oper "+
                      " LEFT JOIN ref_accounts AS acc "+
                      " ON acc._id = oper.account AND acc.curr = oper.curr "+
                      " LEFT JOIN ref_categories AS cat "+
                      " ON cat._id = oper.category "+
                      " WHERE oper.creation_date BETWEEN '"+mDate_s+"' AND '"+mDate_e+"'"+where_query+
                      " GROUP BY acc.descr "+
                      " UNION ALL "+
                      " SELECT opercat.account, "+
                      " CASE WHEN gcat._id IS NULL OR gcat._id = 0 THEN '<>' ELSE gcat.descr END AS category, "+
                      " SUM(opercat.summa) AS summa "+
                      " FROM "+
                      " (SELECT acc.descr AS account, "+
                      " cat.parent as parent, "+
                      " SUM(oper.summa) AS summa "+
                      " FROM rg_operations AS oper "+
                      " LEFT JOIN ref_accounts AS acc "+
                     " ON acc._id = oper.account AND acc.curr = oper.curr "+
                      " LEFT JOIN ref_categories AS cat "+
                      " ON cat._id = oper.category "+
                      " WHERE oper.creation_date between '"+mDate_s+"' AND '"+mDate_e+"'"+where_query+
                      " GROUP BY acc.descr, cat.parent) AS opercat "+
                      " LEFT JOIN ref_categories AS gcat "+
               " ON opercat.parent = gcat._id and gcat.is_group = 1 "+
                      " GROUP BY opercat.account, CASE WHEN gcat._id IS NULL OR gcat._id = 0 THEN '<>' ELSE gcat.descr END "+
                       " ) AS oper "+
                      " ORDER BY oper.account, oper.category ";

        try{
		    	
		    ContentResolver cr = getContentResolver();

		    String account;
		    String category;

		    Cursor cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, null, null);
		    
		    if (cursor.getCount() > 0) {
		    	
		    	cursor.moveToFirst();
		    	
		    	do{

		    		i++;
		    		
	        		account = cursor.getString(cursor.getColumnIndex("account"));

					category = cursor.getString(cursor.getColumnIndex("category"));

					summa = cursor.getDouble(cursor.getColumnIndex("summa"));
	    			out_sum = mCommon.currFormat(summa,"");

					// A category value means a group row, which is indented and exported;
					// otherwise the row is an account total and adds to the grand total.
					if (category != null){
						out_text = "    "+category.trim();
		    			accounts_GroupCategoriesArray.add(new AccountsGroupsCategoriesData(account.trim(), category.trim(), summa));
					}else{
						out_text = account.trim();
		            	total = total + summa;
					}									
		            tableRow= new TableRow(this);
			        tableRow.setLayoutParams(params);			

					for (int n = 0; n < 2; n++) {
						
						TextView textrow = new TextView(this);
						
						textrow.setLayoutParams(param);
						
						textrow.setTextColor(Color.rgb(245,245,220));
						textrow.setPadding(4, 0, 4, 0);

						if (set_background_color==false) {  
							textrow.setBackgroundColor(colorRow2); 
						}else{
							textrow.setBackgroundColor(colorRow1); 
						}
				        
						if (out_text != null && out_text.equalsIgnoreCase(account.trim())){
							textrow.setTypeface(null, Typeface.BOLD);
						}
						
						switch (n) {	
						case 0:
							textrow.setText(out_text);
							break;
						case 1:
							textrow.setText(out_sum);
							textrow.setGravity(Gravity.RIGHT);
							break;
						default:
							break;
						}

						tableRow.addView(textrow);

					}

			        tableLayout.addView(tableRow,i);	    
			        
			        if (set_background_color==true) {  
			        	set_background_color = false; 
					}else{
						set_background_color = true; 
					}						

		    	} while (cursor.moveToNext());
		    }
		    cursor.close();
		
		} catch (Exception e) {
		      	   Log.e(TAG, "updateAccountsAndCategories()", e);
		}

    	// The total row is added even when the query failed, and shows the sum of any account rows
    	// read before the error.
    	i++;
        tableRow= new TableRow(this);
        tableRow.setLayoutParams(params);			

		for (int n = 0; n < 2; n++) {
			
			TextView textrow = new TextView(this);
			
			textrow.setLayoutParams(param);
			
			textrow.setTypeface(null, Typeface.BOLD);
			textrow.setTextColor(Color.rgb(245,245,220));
			textrow.setPadding(4, 0, 4, 0);

			if (set_background_color==false) {  
				textrow.setBackgroundColor(colorRow2); 
			}else{
				textrow.setBackgroundColor(colorRow1); 
			}
	        
			switch (n) {	
			case 0:
				textrow.setText(mRES.getString(R.string.total));
				break;
			case 1:
				textrow.setText(mCommon.currFormat(total,""));
				textrow.setGravity(Gravity.RIGHT);
				break;
			default:
				break;
			}

			tableRow.addView(textrow);

		}
		
		tableLayout.addView(tableRow,i);
		
	}

	/**
	 * One per-day report row. updateAccPerDaysReport keeps e_bal equal to s_bal + debit + credit,
	 * and date is the day, or the first day of the month when grouped by month.
	 */
	public class AccountsDaysData{

		public Date   date;
		public String descr;
		public Double s_bal;
		public Double debit;
		public Double credit;
		public Double e_bal;

		public AccountsDaysData(Date date, String descr, Double s_bal, Double debit, Double credit, Double e_bal){
		   	this.date = date;
		   	this.descr= descr;
		   	this.s_bal= s_bal;
		   	this.debit= debit;
		   	this.credit= credit;
		   	this.e_bal= e_bal;
		}
	}	
		
	/**
	 * Rebuilt on each per-day run and read by the export action; it stays null until the first
	 * run.
	 */
	protected ArrayList<AccountsDaysData> accountsArray;
		
	/**
	 * One category-level row; type_operation holds the localized income or expense label, not the
	 * raw out value.
	 */
	public class AccountsCategoriesData{

		public String account;
		public String type_operation;
		public String category;
		public Double sum;
			
		public AccountsCategoriesData(String account, String type_operation, String category, Double sum){
		   	this.account = account;
		   	this.type_operation= type_operation;
		   	this.category= category;
		   	this.sum= sum;
		}
	}	
		
	/**
	 * Rebuilt on each run of the category report and read by the export action.
	 */
	protected ArrayList<AccountsCategoriesData> accounts_categoriesArray;

	/**
	 * One group-level row for an account; a category of '<>' collects operations with no matching
	 * group parent.
	 */
	public class AccountsGroupsCategoriesData{

		public String account;
		public String category;
		public Double sum;
			
		public AccountsGroupsCategoriesData(String account, String category, Double sum){
		   	this.account = account;
		   	this.category= category;
		   	this.sum= sum;
		}
	}	
		
	/**
	 * Rebuilt on each run of the group report and read by the export action.
	 */
	protected ArrayList<AccountsGroupsCategoriesData> accounts_GroupCategoriesArray;
		
	/**
	 * Writes each row as a "row" element under a "report_palmfinance" root, with every value as a
	 * text attribute. Amounts are formatted with currFormat and dates use the day.month.year view
	 * format. On an exception the stack trace is printed and whatever was written so far is
	 * returned, which can be incomplete XML.
	 */
	private String SerializeAccountsDays(ArrayList<AccountsDaysData> myData){
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
	    SimpleDateFormat dateformat = new SimpleDateFormat(DATEVIEW_FORMAT);
	    
		try {
		
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		
		serializer.startTag(null, "report_palmfinance");
		
		for (AccountsDaysData a : myData) {
			

			serializer.startTag(null, "row");
			 
				serializer.attribute(null, "date", dateformat.format(a.date));
				serializer.attribute(null, "descr", a.descr);
				serializer.attribute(null, "s_bal", mCommon.currFormat(a.s_bal,""));
				serializer.attribute(null, "debit", mCommon.currFormat(a.debit,""));
				serializer.attribute(null, "credit", mCommon.currFormat(a.credit,""));
				serializer.attribute(null, "e_bal", mCommon.currFormat(a.e_bal,""));
				
			serializer.endTag(null, "row");

		}
		
		serializer.endTag(null, "report_palmfinance");
	
		serializer.endDocument();
		
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
			
		} catch (IllegalStateException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		
		return writer.toString();
		
	}	
	/**
	 * Same layout as SerializeAccountsDays, with account, type, category and sum attributes taken
	 * from the category rows.
	 */
	private String SerializeAccountsCategories(ArrayList<AccountsCategoriesData> myData){
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
		
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		
		serializer.startTag(null, "report_palmfinance");
		
		for (AccountsCategoriesData a : myData) {
			

			serializer.startTag(null, "row");
				serializer.attribute(null, "account", a.account);
				serializer.attribute(null, "type", a.type_operation);
				serializer.attribute(null, "category", a.category);
				serializer.attribute(null, "sum", mCommon.currFormat(a.sum,""));
				
			serializer.endTag(null, "row");

		}
		
		serializer.endTag(null, "report_palmfinance");
	
		serializer.endDocument();
		
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
			
		} catch (IllegalStateException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		
		return writer.toString();
		
	}	

	/**
	 * Same layout again, with account, category and sum attributes taken from the group rows.
	 */
	private String SerializeAccountsGroupCategories(ArrayList<AccountsGroupsCategoriesData> myData){
		
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
		
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		
		serializer.startTag(null, "report_palmfinance");
		
		for (AccountsGroupsCategoriesData a : myData) {
			

			serializer.startTag(null, "row");
				serializer.attribute(null, "account", a.account);
				serializer.attribute(null, "category", a.category);
				serializer.attribute(null, "sum", mCommon.currFormat(a.sum,""));
				
			serializer.endTag(null, "row");

		}
		
		serializer.endTag(null, "report_palmfinance");
	
		serializer.endDocument();
		
		} catch (IllegalArgumentException e) {
			
			e.printStackTrace();
			
		} catch (IllegalStateException e) {
			
			e.printStackTrace();
			
		} catch (IOException e) {
			
			e.printStackTrace();
			
		}
		
		return writer.toString();
		
	}

	/**
	 * Only the grouping spinner is handled; any selection on it rebuilds the per-day report with
	 * the new grouping.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
		if (parent.getId() == R.id.spinnerDateGroup) {
			updateAccPerDaysReport();
		}
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}	
    
}
