/*
 * Exports data chosen by the calling screen as a CSV file on external storage and can then upload
 * that file to a Google Drive folder. onCreate reads the export type and a query string from the
 * intent extras. The SD button starts sdAsyncTask at once, while the Drive button runs
 * DriveSynchronization, which finds or creates the Drive folder on a worker thread and then starts
 * the same task with the upload marker. The task calls sd_export, which builds the whole CSV text
 * in memory from the operations table or from report XML, writes it, and uploads it when the
 * marker was passed. sd_export and uploadCSV report a numeric code whose toast text is looked up
 * in CODE_MESSAGE.
 */
package com.finance.palmfinance;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.finance.palmfinance.drive.DriveService;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ExportCsvActivity extends Activity implements View.OnClickListener {
	
	public static String TAG = "ExportCsvActivity";
	/**
	 * The extra under this key is used as the selection of the operations query for
	 * ID_EXPORT_OPERATIONS, and as XML text containing row elements for the three report types.
	 */
	public static String KEY_QUERY = "key_query";
	/**
	 * Its value is compared in sd_export against the four ID_EXPORT constants below to pick which
	 * builder produces the CSV text.
	 */
	public static String KEY_TYPE_EXPORT = "key_type_export";
	public static int ID_EXPORT_OPERATIONS = 1;
	public static int ID_EXPORT_REPORT1 = 2;
	public static int ID_EXPORT_REPORT2 = 3;
	public static int ID_EXPORT_REPORT3 = 4;
	public static String KEY_ACCOUNTS_DAYS = "key_accounts_days";
	private static final String FOLDER_NAME = "PalmFinance_Export";
	
	/**
     * Request code for picking a Google account.
     */
    static final int REQUEST_ACCOUNT_PICKER = 1;
    /**
     * Request code for user to authorize the application for google drive.
     */
    static final int REQUEST_AUTHORIZATION = 2;
    	
    //mime type for csv files
    static final String fileMIME = "text/csv";
    
	/**
	 * Task parameter that makes sd_export upload the written file after saving it; the SD button
	 * passes "SD" instead, so that path only saves.
	 */
	public static String UPLOAD_DOCS = "upload_docs";
    /**
     * Set by DriveSynchronization; onActivityResult treats null here as a sign that the folder
     * lookup still has to run.
     */
    private String folderId;
    /**
     * Loaded from and saved to the default preferences under "accountName", and handed to
     * DriveService; null until an account has been picked.
     */
    private String accountName;
	private EditText mEdit_file_name;
	private Bundle extras;
	private String mQuery;
	private CheckBox mCheckBox_header_fields;
	/**
	 * Defaults set in onCreate are '.' and ",", matching spinner position 0; the spinner listeners
	 * change them, and they are read only while the CSV text is built.
	 */
	private char decimalSeparator;
	private String separator;
	/**
	 * Touched from worker threads only through runOnUiThread, so every show and dismiss happens on
	 * the UI thread.
	 */
	private ProgressDialog mProgressDialog;
	private Common mCommon;
	private int mTypeExport;
	private DriveService ds;
	/**
	 * Maps a result code to toast text: 1 and 2 are filled once, while -1 is overwritten by each
	 * failure so the toast shows the latest error.
	 */
	private SparseArray<String> CODE_MESSAGE;
	private Resources mRES;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mRES = this.getResources();
		separator = ",";
		decimalSeparator = '.';
		// Needs mRES, so it must follow the getResources call above.
		initializationCodeMessage();
		
		setContentView(R.layout.csv_export);
		
		mCommon = new Common(this);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        accountName = settings.getString("accountName", null);
		
		Button btn_sd = (Button)findViewById(R.id.button_sd);
		Button btn_gdocs = (Button)findViewById(R.id.button_gdocs);
		Button btn_close = (Button)findViewById(R.id.button_close);
		
		btn_sd.setOnClickListener(this);
		btn_gdocs.setOnClickListener(this);
		btn_close.setOnClickListener(this);
				
		mEdit_file_name = (EditText)findViewById(R.id.edit_filename);
		
		mCheckBox_header_fields = (CheckBox)findViewById(R.id.checkBox_header_fields);
		
		Spinner spin_separator = (Spinner)findViewById(R.id.spinner_field_separator);
		Spinner dec_separator = (Spinner)findViewById(R.id.spinner_decimal_separator);
		
		// Position 0 of each spinner matches the default separators set above.
		spin_separator.setSelection(0);
		dec_separator.setSelection(0);
		
		spin_separator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 2 give comma, semicolon and space; any other position leaves the
				// current separator.
				switch (position){
				case 0:
					//,
					separator = ",";
					break;
				case 1:
					//;
					separator = ";";
					break;
				case 2:
					//' '
					separator = " ";
					break;
				}
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		dec_separator.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Any position after the first selects a comma.
				if (position > 0) decimalSeparator = ',';
				else decimalSeparator = '.';
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// The launching intent must carry extras, or the next line throws; a missing
		// KEY_TYPE_EXPORT reads as 0, which matches none of the export types.
		extras = getIntent().getExtras();
		mQuery = extras.getString(KEY_QUERY);
		mTypeExport = extras.getInt(KEY_TYPE_EXPORT);
		
	}

	/**
	 * Fills the success texts for codes 1 (saved) and 2 (uploaded); code -1 is filled later by
	 * whichever step fails.
	 */
	private void initializationCodeMessage(){
		CODE_MESSAGE = new SparseArray<String>();
		CODE_MESSAGE.put(1, mRES.getString(R.string.toast_file_success_saved));
		CODE_MESSAGE.put(2, mRES.getString(R.string.toast_file_success_uploaded));
	}
	
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.button_sd:
			// The dialog is created before the task starts because onPostExecute dismisses
			// mProgressDialog without a null check.
			mProgressDialog = ProgressDialog.show(ExportCsvActivity.this, mRES.getString(R.string.title_please_wait), mRES.getString(R.string.title_upload_sd), true);
			new sdAsyncTask().execute("SD");
			break;
		case R.id.button_gdocs:
			// Only checks connectivity here; the account and folder work happens on the worker
			// thread in DriveSynchronization.
			if (!mCommon.InternetConnectionAvailable()) showToast(mRES.getString(R.string.toast_error_access_net));
			else DriveSynchronization(); 
			break;
		case R.id.button_close:
			this.finish();
			break;
		}
	}
	
	/**
	 * Returns 1 when the file was saved, 2 when it was also uploaded, or -1 after putting the
	 * reason into CODE_MESSAGE. Runs on the AsyncTask thread, reading the UI fields directly.
	 */
	private Integer sd_export(String upload_docs){
		int message_code = 1;
		String filename = mEdit_file_name.getText().toString().trim();
		// A name that is empty after trimming fails with code -1 before any file is touched.
		if ((filename == null)||(filename.length() == 0)){
			CODE_MESSAGE.put(-1, mRES.getString(R.string.toast_no_filename));
			return -1;
		}
		
		// For example "march" becomes PALMFINANCE/march.csv; createNewFile leaves an existing file
		// in place and FileOutputStream then truncates it, so a repeated name overwrites the old
		// export.
		filename += ".csv";
		File sd = Environment.getExternalStorageDirectory();
		if (!sd.canWrite()){
			CODE_MESSAGE.put(-1, mRES.getString(R.string.toast_failed_sd));
			return -1;
		}
		
		File backup_dir = new File(sd, "PALMFINANCE");
		if (!backup_dir.exists())
			backup_dir.mkdir();
		
		File newcsvfile = new File(backup_dir, filename);
		try{
			newcsvfile.createNewFile();
		}
		catch(IOException e){
			Log.e(TAG, "(IOException) exception in createNewFile() method", e);
			CODE_MESSAGE.put(-1, e.getMessage());
			return -1;
		}
		
		FileOutputStream fileos = null;
		try{
			fileos = new FileOutputStream(newcsvfile);
		}
		catch (FileNotFoundException e){
			Log.e(TAG, "(FileNotFoundException) can't create FileOutputStream", e);
			CODE_MESSAGE.put(-1, e.getMessage());
			return -1;
		}
		
		// The writer encodes with the platform default charset.
		OutputStreamWriter sw = new OutputStreamWriter(fileos);
		int result = 0;
		
		String buffer = null;
		if (mTypeExport == ID_EXPORT_OPERATIONS) buffer = fillOperationsToString();
		else if (mTypeExport == ID_EXPORT_REPORT1) {
			buffer = fillReport1(mQuery);
			if (buffer == null) result = -1;
		}
		else if (mTypeExport == ID_EXPORT_REPORT2) {
			buffer = fillReport2(mQuery);
			if (buffer == null) result = -1;
		}
		else if (mTypeExport == ID_EXPORT_REPORT3) {
			buffer = fillReport3(mQuery);
			if (buffer == null) result = -1;
		}
		
		// The failing builder has already stored its message under -1, so only the writer needs
		// closing.
		if (result == -1) {
			try{
				sw.close();
			}
			catch(IOException e){e.printStackTrace();}
			return result;
		}
		
		try{
			sw.write(buffer);
			sw.close();
			//upload
			if(UPLOAD_DOCS.equalsIgnoreCase(upload_docs)){
				message_code = uploadCSV(newcsvfile, folderId);
			}
		}
		catch (IOException e){
			Log.e(TAG, "(IOException) can't write OutputStreamWriter", e);
			CODE_MESSAGE.put(-1, e.getMessage());
			try{
				fileos.close();
			}
			catch(IOException e1){e1.printStackTrace();}
			return -1;
		}
		return message_code;
	}
	
	/**
	 * Decodes the three bytes as UTF-8 into a string that every builder puts before the header; if
	 * the encoding is unsupported an empty string is returned.
	 */
	private String byteOrderMark(){
		String s = "";
		byte[] bom = new byte[] {(byte)0xef,(byte)0xbb,(byte)0xbf};
		try{
			s = new String(bom, "UTF-8");
		}
		catch(UnsupportedEncodingException e){e.printStackTrace();}
		return s;
	}
	
	private String fillOperationsToString(){
		StringBuilder sb = new StringBuilder();
		
		sb.append(byteOrderMark());
		
		if (mCheckBox_header_fields.isChecked()){
			//заголовок файла
			sb.append("date");
			sb.append(separator);
			sb.append("type");
			sb.append(separator);
			sb.append("account");
			sb.append(separator);
			sb.append("category");
			sb.append(separator);
			sb.append("sum");
			sb.append(separator);
			sb.append("currency");
			sb.append(separator);
			sb.append("description");
			sb.append(separator);
			sb.append("full_description");
			sb.append('\n');
		}
		
		// mQuery is passed as the selection, with no arguments and no sort order, so row order is
		// whatever the provider returns.
		Cursor cursor = getContentResolver().query(DbProvider.CONTENT_OPER_QUERY, null, mQuery, null, null);
		// A null or empty cursor leaves the text with only the mark and optional header.
		if ((cursor != null)&&(cursor.getCount() > 0))
		{
			cursor.moveToFirst();
			do{
				//заполним данные одной операции
				sb.append(csvField(cursor.getString(cursor.getColumnIndex("creation_date"))));
				sb.append(separator);
				int out = cursor.getInt(cursor.getColumnIndex("out"));
				String type_operation = mRES.getString(R.string.title_expense);
				// Zero in "out" marks revenue; any other value keeps the expense title.
				if (out == 0) {
					type_operation = mRES.getString(R.string.title_revenue);
				}
				sb.append(csvField(type_operation));
				sb.append(separator);
				sb.append(csvField(cursor.getString(cursor.getColumnIndex("acc_descr"))));
				sb.append(separator);
				sb.append(csvField(cursor.getString(cursor.getColumnIndex("cat_descr"))));
				sb.append(separator);
				// The amount goes through currFormat, so it uses the chosen decimal separator.
				sb.append(csvField(currFormat(cursor.getDouble(cursor.getColumnIndex("summa")))));
				sb.append(separator);
				sb.append(csvField(cursor.getString(cursor.getColumnIndex("curr_descr"))));
				sb.append(separator);
				sb.append(csvField(cursor.getString(cursor.getColumnIndex("descr"))));
				sb.append(separator);
				sb.append(csvField(cursor.getString(cursor.getColumnIndex("long_descr"))));
				sb.append('\n');
			}while(cursor.moveToNext());
		}
		if (cursor != null) cursor.close();
		return sb.toString();
	}

	/**
	 * A field holding the separator, a quote or a line break is put in quotes, with its quotes
	 * doubled, so it stays one field.
	 */
	private String csvField(String value){
		// For example, with separator "," the value a,"b" becomes "a,""b""" while plain text
		// returns unchanged; the chosen separator is part of the test, so a space separator quotes
		// any value containing a space.
		if ((value != null)&&((value.contains(separator))||(value.indexOf('"') >= 0)||(value.indexOf('\n') >= 0)||(value.indexOf('\r') >= 0)))
			return '"' + value.replace("\"", "\"\"") + '"';
		return value;
	}

	/**
	 * Parses the report XML, writing one line per element named row in any letter case, with the
	 * attributes read by name. Returns null after storing the parser message under -1, which makes
	 * sd_export return -1.
	 */
	private String fillReport1(String buffer){
		StringBuilder sb = new StringBuilder();
		
		sb.append(byteOrderMark());
		
		if (mCheckBox_header_fields.isChecked()){
			sb.append("date");
			sb.append(separator);
			sb.append("descr");
			sb.append(separator);
			sb.append("s_bal");
			sb.append(separator);
			sb.append("debit");
			sb.append(separator);
			sb.append("credit");
			sb.append(separator);
			sb.append("e_bal");
			sb.append('\n');
		}
		
		XmlPullParser parser = Xml.newPullParser();
		StringReader reader = new StringReader(buffer);
		try{
			parser.setInput(reader);
			// The event is checked first and next() is called last, so the opening row tag is seen
			// on the pass where it becomes current.
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT){
				if (parser.getEventType() == XmlPullParser.START_TAG){
					if (parser.getName().equalsIgnoreCase("row")){
						sb.append(csvField(parser.getAttributeValue(null, "date")));
						sb.append(separator);
						sb.append(csvField(parser.getAttributeValue(null, "descr")));
						sb.append(separator);
						// Balance and turnover values are converted to the chosen decimal
						// separator; date and descr are written as they are.
						sb.append(csvField(replaceDecimalSeparator(parser.getAttributeValue(null, "s_bal"))));
						sb.append(separator);
						sb.append(csvField(replaceDecimalSeparator(parser.getAttributeValue(null, "debit"))));
						sb.append(separator);
						sb.append(csvField(replaceDecimalSeparator(parser.getAttributeValue(null, "credit"))));
						sb.append(separator);
						sb.append(csvField(replaceDecimalSeparator(parser.getAttributeValue(null, "e_bal"))));
						sb.append('\n');
					}
				}
				parser.next();
			}
		}
		catch(XmlPullParserException e){
			e.printStackTrace();
			CODE_MESSAGE.put(-1, e.getMessage());
			return null;
		}
		catch(IOException e){
			e.printStackTrace();
			CODE_MESSAGE.put(-1, e.getMessage());
			return null;
		}
		
		return sb.toString();
	}
	
	/**
	 * Same parse loop as fillReport1, with columns account, type, category and sum; only sum has
	 * its decimal separator converted.
	 */
	private String fillReport2(String buffer){
		StringBuilder sb = new StringBuilder();
		sb.append(byteOrderMark());
		
		if (mCheckBox_header_fields.isChecked()){
			sb.append("account");
			sb.append(separator);
			sb.append("type");
			sb.append(separator);
			sb.append("category");
			sb.append(separator);
			sb.append("sum");
			sb.append('\n');
		}
		
		XmlPullParser parser = Xml.newPullParser();
		StringReader reader = new StringReader(buffer);
		try{
			parser.setInput(reader);
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT){
				if (parser.getEventType() == XmlPullParser.START_TAG){
					if (parser.getName().equalsIgnoreCase("row")){
						sb.append(csvField(parser.getAttributeValue(null, "account")));
						sb.append(separator);
						sb.append(csvField(parser.getAttributeValue(null, "type")));
						sb.append(separator);
						sb.append(csvField(parser.getAttributeValue(null, "category")));
						sb.append(separator);
						sb.append(csvField(replaceDecimalSeparator(parser.getAttributeValue(null, "sum"))));
						sb.append('\n');
					}
				}
				parser.next();
			}
		}
		catch(XmlPullParserException e){
			e.printStackTrace();
			CODE_MESSAGE.put(-1, e.getMessage());
			return null;
		}
		catch(IOException e){
			e.printStackTrace();
			CODE_MESSAGE.put(-1, e.getMessage());
			return null;
		}
		
		return sb.toString();
	}
	
	/**
	 * Same parse loop as fillReport2 without the type column.
	 */
	private String fillReport3(String buffer){
		StringBuilder sb = new StringBuilder();
		sb.append(byteOrderMark());
		
		if (mCheckBox_header_fields.isChecked()){
			sb.append("account");
			sb.append(separator);
			sb.append("category");
			sb.append(separator);
			sb.append("sum");
			sb.append('\n');
		}
		
		XmlPullParser parser = Xml.newPullParser();
		StringReader reader = new StringReader(buffer);
		try{
			parser.setInput(reader);
			while (parser.getEventType() != XmlPullParser.END_DOCUMENT){
				if (parser.getEventType() == XmlPullParser.START_TAG){
					if (parser.getName().equalsIgnoreCase("row")){
						sb.append(csvField(parser.getAttributeValue(null, "account")));
						sb.append(separator);
						sb.append(csvField(parser.getAttributeValue(null, "category")));
						sb.append(separator);
						sb.append(csvField(replaceDecimalSeparator(parser.getAttributeValue(null, "sum"))));
						sb.append('\n');
					}
				}
				parser.next();
			}
		}
		catch(XmlPullParserException e){
			e.printStackTrace();
			CODE_MESSAGE.put(-1, e.getMessage());
			return null;
		}
		catch(IOException e){
			e.printStackTrace();
			CODE_MESSAGE.put(-1, e.getMessage());
			return null;
		}
		
		return sb.toString();
	}

	/**
	 * The pattern has no grouping, so the space set as grouping separator does not appear; at most
	 * two fraction digits remain. For example 1234.5 with ',' gives 1234,5 and 10.0 gives 10.
	 */
	private String currFormat (Double summa){
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setGroupingSeparator(' ');
		dfs.setDecimalSeparator(decimalSeparator);
		DecimalFormat df = new DecimalFormat("###.##", dfs);
		return df.format(summa);
	}
	
	/**
	 * Takes '.' as the current separator if present, otherwise ','. For example "12.50" with a
	 * chosen ',' gives "12,50", and "12,50" with '.' gives "12.50"; "100" stays unchanged. sum_str
	 * must be non-null.
	 */
	private String replaceDecimalSeparator(String sum_str){
		char old_separator = '.';
		if (sum_str.indexOf(String.valueOf(old_separator)) < 0) old_separator = ',';
		if (old_separator != decimalSeparator) {
			return sum_str.replace(old_separator, decimalSeparator);
		}
		return sum_str;
	}

	/**
	 * Needs ds, which DriveSynchronization creates before starting the upload task; returns 2 on
	 * success or -1 with the exception text under -1.
	 */
	private int uploadCSV(File file, String ParentId) {
		int message_code = 2;
		try{
			ds.uploadFile(file.getName(), "The Palm finance csv export", ParentId, fileMIME, file.getAbsolutePath());
		}
		catch(IOException e){
			e.printStackTrace();
			CODE_MESSAGE.put(-1, e.toString());
			message_code = -1;
		}
		return message_code;
	}
	
	/**
	 * Runs the Drive calls on a new thread, with progress and toasts posted to the UI thread. On
	 * success it hands off to sdAsyncTask; on auth problems it starts an activity whose result
	 * re-enters through onActivityResult.
	 */
	private void DriveSynchronization(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				progressShow(mRES.getString(R.string.title_please_wait), mRES.getString(R.string.progress_auth_gdrive));
				
				//new DriveService
				ds = new DriveService(getApplicationContext(), accountName);
				if (!mCommon.InternetConnectionAvailable()) showToast(mRES.getString(R.string.toast_error_access_net));
			    else{
					try{
						//get folder ID
						folderId = ds.getFolderId(FOLDER_NAME);
						// When no folder is found it is created and then looked up again to obtain
						// its id.
						if(folderId == null){
							ds.createFolder(null, FOLDER_NAME);
							folderId = ds.getFolderId(FOLDER_NAME);
						}
						progressShow(mRES.getString(R.string.title_please_wait), mRES.getString(R.string.title_upload_gdocs));
						new sdAsyncTask().execute(UPLOAD_DOCS);
					}
					catch (UserRecoverableAuthIOException e){
						progressDismiss();
						startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
					}
					catch(IllegalArgumentException e){
						progressDismiss();
						GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), "https://www.googleapis.com/auth/drive");
						startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
					}
					catch(IOException e){
						progressDismiss();
						e.printStackTrace();
						showToast(e.toString());
					}
			    }
			}
		}).start();
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
			case REQUEST_ACCOUNT_PICKER:
              // Only a successful pick carrying extras is used; a cancelled pick just ends the
              // flow.
              if ((resultCode == RESULT_OK)&&(data != null)&&(data.getExtras() != null)) {
            	  accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                  if (accountName != null) {
                      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                      SharedPreferences.Editor editor = settings.edit();
                      editor.putString("accountName", accountName);
                      editor.commit();
                      
                      // Starts again from the folder lookup with the newly saved account.
                      DriveSynchronization();
                  }
              }
              break;
			case REQUEST_AUTHORIZATION:
				if (resultCode == RESULT_OK){
					// consent was asked by the folder lookup, which is then still to do
					if (folderId == null) DriveSynchronization();
					else {
						progressShow(mRES.getString(R.string.title_please_wait), mRES.getString(R.string.title_upload_gdocs));
						new sdAsyncTask().execute(UPLOAD_DOCS);
					}
				}
				else{
					//upload to google drive was failed. please select another account.
					GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this, "https://www.googleapis.com/auth/drive");
					// Without consent, the user is asked to choose another account, which
					// re-enters the REQUEST_ACCOUNT_PICKER branch.
					startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
				}
				break;
		}
	}

	/**
	 * Can be called from the worker thread because the dismiss is posted to the UI thread.
	 */
	private void progressDismiss(){
		runOnUiThread(new Runnable(){
			public void run(){
				if (mProgressDialog != null)
					if (mProgressDialog.isShowing()) mProgressDialog.dismiss();
			}
		});
	}
	
	private void progressShow(final String title, final String msg){
		runOnUiThread(new Runnable(){
			public void run(){
				// A new dialog is shown only when none is showing, so repeated calls keep the
				// current one; the last argument makes it cancelable.
				if ((mProgressDialog == null)||(!mProgressDialog.isShowing()))
					mProgressDialog = ProgressDialog.show(ExportCsvActivity.this, title, msg, true, true);
			}
		});
	}
	
	private void showToast(final String msg){
		runOnUiThread(new Runnable() {
			public void run(){
				Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		});
		
	}
	
	/**
	 * Runs sd_export off the UI thread and shows its result as a toast; the single parameter is
	 * either UPLOAD_DOCS or "SD".
	 */
	private class sdAsyncTask extends AsyncTask<String, Integer, Integer>{

		@Override
		protected Integer doInBackground(String... params) {
			// For an upload the progress update swaps the dialog message to the upload text before
			// the long work starts.
			if (UPLOAD_DOCS.equals(params[0])) publishProgress(0);
			return sd_export(params[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Errors get the long duration, so they stay on screen longer. A missing or empty
			// message shows no toast.
			String message = CODE_MESSAGE.get(result);
			// Dismissed before the toast so the message is not hidden behind the dialog.
			mProgressDialog.dismiss();
			if ((message != null)&&(message.length() > 0)){
				int duration = Toast.LENGTH_SHORT;
				if (result < 0) duration = Toast.LENGTH_LONG;
				Toast toast = Toast.makeText(ExportCsvActivity.this, message, duration);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Only called for uploads, so the message is always the upload text.
			mProgressDialog.setMessage(mRES.getString(R.string.title_upload_gdocs));
			super.onProgressUpdate(values);
		}
	}

}
