/*
 * Gives the user three Google Drive actions on the finance database: two-way sync, a full backup
 * under a chosen name, and restore from such a backup. onClick records the action in typeSynch and
 * calls DriveSynchronization. On a worker thread, that method finds or creates the Drive folder,
 * then starts SynchBaseAsyncTask or shows a file-name dialog that starts BackUpRestoreAsyncTask.
 * Both tasks move data as XML files of row elements, each tagged with its target_table. The files
 * pass through a local folder on external storage and are written back into the provider through
 * batched ContentProviderOperations. Each step reports failure by writing text under key -1 of
 * CODE_MESSAGE and returning -1, and onPostExecute turns the final code into a toast.
 */
package com.finance.palmfinance;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.finance.palmfinance.drive.DriveService;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class SynchActivity extends Activity implements View.OnClickListener {
	 /**
	  * Log tag passed to every Log.e call in this activity.
	  */
	 public static String TAG = "SynchActivity";
	 /**
	  * Drive client built anew on each DriveSynchronization run with the current accountName.
	  * Every upload, download, listing and delete goes through it, so it is null until the first
	  * button press.
	  */
	 private DriveService ds;
	 /**
	  * Serves twice: as the name of the working directory under external storage and as the title
	  * of the Drive folder that holds the exchanged files.
	  */
	 private static final String FOLDER_NAME = "PalmFinance_Synch";
	 /**
	  * Prefix of change files. SaveChangesToXml names files with it, DownloadChanges queries Drive
	  * by it, and SynchFilter picks local files by it.
	  */
	 private static final String TITLE_SYNCH = "synch_palm_";
	 /**
	  * Prefix of the default full-backup name (backup_palm_ plus deviceId plus .xml), used when
	  * SaveBaseToXmlFile gets a null name during the first sync.
	  */
	 private static final String TITLE_BACKUP = "backup_palm_";
	 /**
	  * Action words passed as the first parameter of BackUpRestoreAsyncTask and compared ignoring
	  * case.
	  */
	 private static final String BACKUP = "backup";
	 private static final String RESTORE = "restore";
	 /**
	  * Result codes are positive on success and -1 on failure, and they double as keys into
	  * CODE_MESSAGE. Code 0 has no entry, so a task returning 0 ends without a toast.
	  */
	 private static final int SYNCH_SUCCESS = 3;
	 /**
	  * The one progress dialog shared by the worker thread and both tasks. progressShow creates it
	  * only when none is showing, and the tasks' onPostExecute dismisses it.
	  */
	 private ProgressDialog mProgressDialog;
	 private static final int DOWNLOAD_SUCCESS = 1;
	 private static final int UPLOAD_SUCCESS = 2;
	 /**
	  * Dialog ids for showDialog, also stored in typeSynch to tell which button started
	  * DriveSynchronization.
	  */
	 private static final int DIALOG_BACKUP = 1;
	 private static final int DIALOG_RESTORE = 2;
	 private static final int DIALOG_SYNCH = 3;
	 /**
	  * Drive id of FOLDER_NAME, set by DriveSynchronization. onActivityResult takes null to mean
	  * the folder lookup has not finished yet.
	  */
	 private String folderId;
	 private Common mCommon;
	 /**
	  * Random UUID kept in preferences. It is embedded in every file name this device uploads so
	  * that DownloadChanges and ApplyChanges can leave this device's own files out.
	  */
	 private String deviceId;
	 /**
	  * Account for DriveService, read from preferences. It may be null until the account picker
	  * returns a name.
	  */
	 private String accountName;
	 private   Resources mRES;
	 /**
	  * Name typed in the backup or restore dialog, forced to end in .xml before it reaches the
	  * task.
	  */
	 private String backupName;
	 private int typeSynch;
	 /**
	  * Persisted flag. While true, SynchBaseAsyncTask exchanges whole databases instead of change
	  * files, and it is cleared only after such an exchange succeeds.
	  */
	 private boolean firstSynch;
	 /**
	  * Maps a result code to the toast text. Keys 1 to 3 are filled once in
	  * initializationCodeMessage, and key -1 is overwritten by whichever step failed last.
	  */
	 private SparseArray<String> CODE_MESSAGE;
	 /**
	  * Request codes that let onActivityResult tell the account chooser from the Drive consent
	  * screen.
	  */
	 static final int REQUEST_ACCOUNT_PICKER = 1;
	 static final int REQUEST_AUTHORIZATION = 2;
	 /** The file mime type. */
	static final String fileMIME = "text/xml";

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.synch);
        // Resources must be taken before initializationCodeMessage, which reads its strings
        // through mRES.
        mRES = getResources();
        initializationCodeMessage();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        deviceId = settings.getString("deviceId", null);
        accountName = settings.getString("accountName", null);
        // On first launch a UUID is created and committed synchronously, so the id stays the same
        // across runs and file names from this device stay recognisable.
        if (deviceId == null){
        	deviceId = String.valueOf(UUID.randomUUID());
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putString("deviceId", deviceId);
        	editor.commit();
        }
        // Defaults to true, so a fresh install starts with a full-database exchange.
        firstSynch = settings.getBoolean("firstSynch", true);
        // Common supplies the table URIs, projections, link cursors and connectivity checks used
        // by the export, import and task code below.
        mCommon = new Common(this);
        Button btn_synch = (Button) findViewById(R.id.btn_synch);
        btn_synch.setOnClickListener(this);
        Button btn_backup = (Button) findViewById(R.id.btn_backup);
        btn_backup.setOnClickListener(this);
        Button btn_restore = (Button) findViewById(R.id.btn_restore);
        btn_restore.setOnClickListener(this);
        Button btn_close = (Button) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);
        
        TextView text_info = (TextView)findViewById(R.id.textInfo);
        // The info text is HTML; LinkMovementMethod on the next line makes its links clickable.
        text_info.setText(Html.fromHtml(mRES.getString(R.string.synch_info)));
        text_info.setMovementMethod(LinkMovementMethod.getInstance());
        
    }
    /**
     * Success texts are keyed by the result codes the tasks return. The -1 entry is absent here
     * and is added by each failing step.
     */
    private void initializationCodeMessage(){
    	  CODE_MESSAGE = new SparseArray<String>();
    	  CODE_MESSAGE.put(DOWNLOAD_SUCCESS, mRES.getString(R.string.toast_base_downloaded_success));
    	  CODE_MESSAGE.put(UPLOAD_SUCCESS, mRES.getString(R.string.toast_base_uploaded_success));
    	  CODE_MESSAGE.put(SYNCH_SUCCESS, mRES.getString(R.string.toast_synch_completed));
     }

   @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog alertDialog = null;
        switch (id) {
        case DIALOG_BACKUP:
        	
        	AlertDialog.Builder builder_backup = new AlertDialog.Builder(this);
            final EditText input = new EditText(this);  
            builder_backup.setTitle(mRES.getString(R.string.title_enter_file_name));
            builder_backup.setView(input);
            builder_backup.setPositiveButton(mRES.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	             // Trimmed and given a .xml suffix when missing, for example "home" becomes
	             // "home.xml" and "home.xml" is kept. An empty entry becomes ".xml".
	             backupName = input.getText().toString().trim();
	             if (!backupName.endsWith(".xml"))
	            	 backupName = backupName + ".xml";
	             // The progress dialog opened in DriveSynchronization is still showing here, so
	             // progressShow leaves it as is. The task's first publishProgress then replaces
	             // its message.
	             progressShow (mRES.getString(R.string.title_please_wait), mRES.getString(R.string.progress_upload_gdrive));
	             new BackUpRestoreAsyncTask ().execute(BACKUP, backupName);
	            }
	        });
            builder_backup.setNegativeButton(mRES.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	// Closes the progress dialog left open by DriveSynchronization, since no task
                	// will run to dismiss it.
                	progressDismiss ();
                    dialog.cancel();
                }
            });
            alertDialog = builder_backup.create();
            break;
        case DIALOG_RESTORE:
        	AlertDialog.Builder builder_restore = new AlertDialog.Builder(this);
            final EditText restore_input = new EditText(this);  
            builder_restore.setTitle(mRES.getString(R.string.title_enter_file_name));
            builder_restore.setView(restore_input);
            builder_restore.setPositiveButton(mRES.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	             // Same normalisation as the backup name, so the lookup in DownloadBackUp uses the
	             // .xml name under which a backup was uploaded.
	             backupName = restore_input.getText().toString().trim();
	             if (!backupName.endsWith(".xml"))
	             	 backupName = backupName + ".xml";
	            	progressShow (mRES.getString(R.string.title_please_wait), mRES.getString(R.string.progress_download_gdrive));
	             new BackUpRestoreAsyncTask ().execute(RESTORE, backupName);
	            }
	        });
            builder_restore.setNegativeButton(mRES.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	progressDismiss ();
                    dialog.cancel();
                }
            });
            alertDialog = builder_restore.create();
            break;
        }
    	
    	
        return alertDialog;
    }

   /**
    * Writes every row of the five tables into one XML file in the local folder and returns it, or
    * null after putting the reason under key -1. Each row becomes <row target_table="..."
    * column="value" .../>, with one attribute per non-null column of the provider projection. A
    * null name yields the default backup_palm_ plus deviceId plus .xml. An existing file of that
    * name is truncated by FileOutputStream and then rewritten.
    */
   private File SaveBaseToXmlFile (String BackupName){
	   File xml_file = null;
	   FileOutputStream fileos = null;
	   File sd = Environment.getExternalStorageDirectory();
       // Without a writable card there is nowhere to stage the file, so the caller gets null and
       // uploads nothing.
       if(!sd.canWrite())
        {
      	   CODE_MESSAGE.put(-1, "Error accessing sd card!");
      	   return xml_file;
        }
        File backup_dir = new File(sd, FOLDER_NAME);
        if (!backup_dir.exists())
        	     backup_dir.mkdir();
        if (BackupName == null)
        	BackupName = TITLE_BACKUP + deviceId + ".xml";
        xml_file = new File(backup_dir, BackupName);
        try {
        	xml_file.createNewFile();
        } catch (IOException e) {
	           Log.e(TAG,"(IOException) exception in createNewFile() method", e);
	           CODE_MESSAGE.put(-1, "Error accessing sd card!");
	           return null;
	      }
        
	      try{
	        	fileos = new FileOutputStream(xml_file);
	      	}catch( FileNotFoundException e ){
	      		Log.e(TAG,"(FileNotFoundException) can't create FileOutputStream", e);
	      		CODE_MESSAGE.put(-1, "Error accessing sd card!");
	      		return null;
	      	}
	      XmlSerializer serializer = Xml.newSerializer();
	      try {
	          serializer.setOutput(fileos, "UTF-8");
	          serializer.startDocument("UTF-8", true);
	          // Indentation only makes the file readable. RestoreBaseFromXmlFile reacts only to
	          // row start tags, so whitespace between rows does no harm.
	          serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	          serializer.startTag(null, "palmfinance_synch"); 
	          ContentResolver cr = getContentResolver();
	          // Table order fixes row order in the file. Restore inserts rows in file order, so
	          // currencies, categories and accounts are written before the operations and patterns
	          // that point at them.
	          String [] table_names = new String [] {"ref_currency", "ref_categories", 
	        		                   "ref_accounts", "rg_operations", "rg_patterns"};
	          
	          for (int n = 0; n < table_names.length; n++) // цикл по всем справочникам
	          {
	             // Common gives the column projection and content URI for each table name, so a
	             // table it does not know would make the query fail and end in the catch below.
	             String[] content = mCommon.getDataContent (table_names[n]);
	             Uri content_uri = mCommon.getUriContent(table_names[n]);
	             Cursor cursor = cr.query(content_uri, content, null, null, null);
	            // An empty table or a null cursor adds no rows; the loop just moves on to the next
	            // table.
	            if (cursor != null && cursor.getCount() > 0)
	             {
	            	
	            	cursor.moveToFirst();
	            	do{
	            	 serializer.startTag(null, "row");
	            	 serializer.attribute(null, "target_table", table_names[n]);
	            	  String [] columnNames = cursor.getColumnNames(); 
		            	for (int i = 0; i < columnNames.length; i++) {
		            		// Every column is read as text, so numbers go into the file in their
		            		// string form and come back as strings through ContentValues on
		            		// import.
		            		String val = cursor.getString(cursor.getColumnIndex(columnNames[i]));
		        	      	// A NULL column gets no attribute, and the importer reads null for it.
		        	      	if (val != null)
		        	      		serializer.attribute(null, columnNames[i], val);
		            	}
	            	 serializer.endTag(null, "row"); 
	            	} while (cursor.moveToNext());
	            }
	            // Each table's cursor is closed before the next query starts.
	            if (cursor != null) cursor.close();
	         }
	      serializer.endTag(null, "palmfinance_synch");
	      serializer.endDocument();
          serializer.flush();  
          fileos.close();
	      } catch (Exception e) {
	        	Log.e(TAG,"Error unloading changes!", e);
	        	CODE_MESSAGE.put(-1, "Error unloading changes!");
	        	xml_file = null;
	        }
	      return xml_file;
   }

    /**
     * Builds the outgoing change file for a regular sync and returns it, or null on failure. It
     * writes three kinds of rows: all logged deletions, every row of the reference and operation
     * tables with synch > 0, and "link" rows tagged with source_table. ApplyChanges on another
     * device reads the link rows back to repair foreign keys. rg_patterns is not included, so
     * patterns travel only in full backups.
     */
    private File SaveChangesToXml (){
  	   File xml_file = null;
  	   FileOutputStream fileos = null;
  	   File sd = Environment.getExternalStorageDirectory();
         if(!sd.canWrite())
          {
        	   CODE_MESSAGE.put(-1, "Error accessing sd card!");
        	   return xml_file;
          }
          File backup_dir = new File(sd, FOLDER_NAME);
          if (!backup_dir.exists())
          	     backup_dir.mkdir();
          // The name is the prefix, the device id, an underscore and the current day, month, year,
          // hour, minute and second with no separators. A new file is made on each sync, and the
          // device id in it lets others skip this device's files.
          String backupDBPath = TITLE_SYNCH + deviceId + "_" + 
                               new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date()) + ".xml";
          xml_file = new File(backup_dir, backupDBPath);
          try {
        	  xml_file.createNewFile();
          } catch (IOException e) {
  	           Log.e(TAG,"(IOException) exception in createNewFile() method", e);
  	           CODE_MESSAGE.put(-1, "Error accessing sd card!");
  	           return null;
  	      }
          
  	      try{
  	        	fileos = new FileOutputStream(xml_file);
  	      	}catch( FileNotFoundException e ){
  	      		Log.e(TAG,"(FileNotFoundException) can't create FileOutputStream", e);
  	      		CODE_MESSAGE.put(-1, "Error accessing sd card!");
  	      		return null;
  	      	}
  	      XmlSerializer serializer = Xml.newSerializer();
  	      try {
  	          serializer.setOutput(fileos, "UTF-8");
  	          serializer.startDocument("UTF-8", true);
  	          serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
  	          serializer.startTag(null, "palmfinance_synch"); 
  	          ContentResolver cr = getContentResolver();
  	          // rg_delrecords comes first so the receiver's map of deletions is built while its
  	          // upserts are collected. Deletions are still applied last, after both batches.
  	          String [] table_names = new String [] {"rg_delrecords", "ref_currency", "ref_categories", 
                		                             "ref_accounts", "rg_operations"};
  	          Cursor cursor = null;
  	          for (int n = 0; n < table_names.length; n++) // цикл по всем справочникам
  	          {
  	        	  String[] content = mCommon.getDataContent (table_names[n]);
                  Uri content_uri = mCommon.getUriContent(table_names[n]);
                  // из таблицы удаленных записей выгружаем все, из остальных - только помеченные к синхронизации
                  cursor = cr.query(content_uri, content, table_names[n] == "rg_delrecords" ? null : 
                                                                                                         "synch > 0 ", null, null);
  	        	 if (cursor != null && cursor.getCount() > 0)
	             {
	            	
	            	cursor.moveToFirst();
	            	do{
	             	 serializer.startTag(null, "row");
	            	 serializer.attribute(null, "target_table", table_names[n]);
	            	  String [] columnNames = cursor.getColumnNames(); 
		            	for (int i = 0; i < columnNames.length; i++) {
		            		String val = cursor.getString(cursor.getColumnIndex(columnNames[i]));
		        	      	if (val != null)
		        	      		serializer.attribute(null, columnNames[i], val);
		            	}
	                 serializer.endTag(null, "row"); 
	            	} while (cursor.moveToNext());
	               }
  	          	}
  	        	// Each entry pairs a reference table with the rg_operations column that points at
  	        	// it. getCursorDataLinksToSynchronizeOper gets both and returns the rows to write
  	        	// as links.
  	        	ArrayList<RefColumNames> columns = new ArrayList<RefColumNames>();
  	        	columns.add(new RefColumNames("ref_currency", "curr"));
  	        	columns.add(new RefColumNames("ref_categories", "category"));
  	        	columns.add(new RefColumNames("ref_accounts", "account"));
  	        	for (RefColumNames colum : columns)
  	        	{
  	        	  // The cursor variable from the table loop is reused here. Only the cursor still
  	        	  // held when the export ends is closed after the document is finished.
  	        	  cursor = mCommon.getCursorDataLinksToSynchronizeOper(colum.target_table, colum.source_key);
  	        	  if (cursor != null && cursor.getCount() > 0)
  	        	   {
 	            	cursor.moveToFirst();
 	            	do{
 	            	 serializer.startTag(null, "row");
 	            	 serializer.attribute(null, "target_table", colum.target_table);
 	            	 // source_table tells the receiver this row is a link to be fixed in
 	            	 // rg_operations. The row's other columns, among them source_uid and
 	            	 // source_add_field read by ApplyChanges, come from the cursor Common returns.
 	            	 serializer.attribute(null, "source_table", "rg_operations");
 	            	 String val;
                 	 String [] columnNames = cursor.getColumnNames(); 
 	            	for (int i = 0; i < columnNames.length; i++) {
 	            		val = cursor.getString(cursor.getColumnIndex(columnNames[i]));
 	        	      	if (val != null)
 	        	      		serializer.attribute(null, columnNames[i], val);
 	            	}
 	            	 serializer.endTag(null, "row");
 	            	 //если это справочник счетов выгрузим еще и валюты
 	            	 if ("ref_accounts".equals(colum.target_table))
 	            	 {
 	            		 // The account's local _id from the outer cursor selects the currency rows
 	            		 // linked through the curr column.
 	            		 Cursor cursor_ref = mCommon.getCursorDataLinksToSynchronizeRef("ref_accounts", "ref_currency",
 	            				                                                 "curr", cursor.getString(cursor.getColumnIndex("_id")));
 	            			 if (cursor_ref != null && cursor_ref.getCount() > 0)
 	            			     {
	 	            	            	cursor_ref.moveToFirst();
	 	            	            	do{
	 	 	            	 serializer.startTag(null, "row");
	 	 	            	 serializer.attribute(null, "target_table", "ref_currency");
	 	 	            	 serializer.attribute(null, "source_table", "ref_accounts");
	 	 	            	  columnNames = cursor_ref.getColumnNames(); 
	 		            	for (int i = 0; i < columnNames.length; i++) {
	 		            		val = cursor_ref.getString(cursor_ref.getColumnIndex(columnNames[i]));
	 		        	      	if (val != null)
	 		        	      		serializer.attribute(null, columnNames[i], val);
	 		            	}
	 	                 serializer.endTag(null, "row"); 
	 	            	} while (cursor_ref.moveToNext());
 	            			     }
 	            	 }
 	            	 // если это иерархический спр. выгрузим и позиции в группах
 	            	else
 	            	if ("ref_categories".equals(colum.target_table))
 	            	    {
 	            		 Cursor cursor_ref = mCommon.getCursorDataLinksToSynchronizeRef("ref_categories", "ref_categories",
 	            				                                                 "parent", cursor.getString(cursor.getColumnIndex("_id")));
 	            			 if (cursor_ref != null && cursor_ref.getCount() > 0)
 	            			     {
	 	            	            	cursor_ref.moveToFirst();
	 	            	            	do{
	 	 	            	 serializer.startTag(null, "row");
	 	 	            	 serializer.attribute(null, "target_table", "ref_categories");
	 	 	            	 serializer.attribute(null, "source_table", "ref_categories");
	 	 	            	  columnNames = cursor_ref.getColumnNames(); 
	 		            	for (int i = 0; i < columnNames.length; i++) {
	 		            		val = cursor_ref.getString(cursor_ref.getColumnIndex(columnNames[i]));
	 		        	      	if (val != null)
	 		        	      		serializer.attribute(null, columnNames[i], val);
	 		            	}
	 	                 serializer.endTag(null, "row"); 
	 	            	} while (cursor_ref.moveToNext());
 	            			     }
 	            	 }
 	            	} while (cursor.moveToNext());
  	        	   }
  	        	}
  	     // The document is closed and flushed only after all three sections are written, so a
  	     // failure part way returns null and the caller uploads nothing.
  	     serializer.endTag(null, "palmfinance_synch");
  	      serializer.endDocument();
            serializer.flush();  
            fileos.close();
            if (cursor != null && !cursor.isClosed()) cursor.close();
  	      } catch (Exception e) {
  	        	Log.e(TAG,"Error unloading changes!", e);
  	        	CODE_MESSAGE.put(-1, "Error unloading changes!");
  	        	xml_file = null;
  	        }
  	      return xml_file;
     }

    /**
     * Runs after a successful exchange. In one batch it empties the deletion log and sets synch
     * back to 0 in the four synced tables, so the next SaveChangesToXml sends only edits made
     * after this point. Failures are only printed and the method returns nothing, so callers
     * cannot see them.
     */
    private void ClearUploadInfo (){
    	ContentResolver cr = getContentResolver();
    	//создаем список операций
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // очищаем таблицу удаленных записей
        ops.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_DELRECS_URI).build());
        // сбрасываем метки на какие записи загружены в облако
        ops.add(ContentProviderOperation.newUpdate(DbProvider.CONTENT_CURR_URI).withSelection("synch > 0 ", null).withValue("synch", 0).build());
        ops.add(ContentProviderOperation.newUpdate(DbProvider.CONTENT_CAT_URI).withSelection("synch > 0 ", null).withValue("synch", 0).build());
        ops.add(ContentProviderOperation.newUpdate(DbProvider.CONTENT_ACC_URI).withSelection("synch > 0 ", null).withValue("synch", 0).build());
        ops.add(ContentProviderOperation.newUpdate(DbProvider.CONTENT_OPER_URI).withSelection("synch > 0 ", null).withValue("synch", 0).build());    
        try {
        		     // The authority string must match the provider's authority, since applyBatch
        		     // resolves the provider by it, not by the URIs inside the operations.
        		     cr.applyBatch("com.finance.provider.palmfinance", ops);
        } catch (RemoteException e1) {
        		e1.printStackTrace();
        } catch (OperationApplicationException e1) {
        		e1.printStackTrace();
        }
         
    }

    /**
     * Uploads the file under its own name into the folder ParentId. It returns UPLOAD_SUCCESS (2),
     * or -1 with the exception text under key -1.
     */
    private int UploadFileToGoogleDocs (File file, String ParentId){
     try {
			ds.uploadFile(file.getName(), "The Palm finance xml export", ParentId, fileMIME, file.getAbsolutePath());
      } catch (IOException e) {
			e.printStackTrace();
			CODE_MESSAGE.put(-1, e.toString());
			return -1;
		  }
     return UPLOAD_SUCCESS;
    }
        
    /**
     * Lists the xml files in the sync folder whose title contains the given prefix but not this
     * deviceId, newest first, and downloads each into the local folder under its Drive title. It
     * returns what saveFile gave for the last file in that order, or null when nothing matched. A
     * change sync ignores the return and lets ApplyChanges scan the folder, while the first sync
     * restores the returned backup.
     */
    private File DownloadChanges (String title)
    {
    	File file_tmp = null;
    	try {
    		 // Together these conditions keep out files this device uploaded, files in other
    		 // folders and trashed files.
    		 List<com.google.api.services.drive.model.File> gfiles = ds.getFileList("mimeType='"+fileMIME+ "' and title contains '" + title + "' and not title contains '" + deviceId + 
    					                                            "' and '" + folderId + "' in parents and trashed = false");
    		 // сортируем список файлов по дате изменения, новые первыми
    		 Collections.sort(gfiles, new DateComparator ());
    		 for (int i = 0; i < gfiles.size(); i++){
    			 com.google.api.services.drive.model.File gfile = gfiles.get(i);
    			 // Every matching file is fetched, not only the newest, so change files from all
    			 // other devices end up in the local folder.
    			 InputStream in = ds.downloadFile(gfile);
    			 // A file is removed from Drive only once its local copy is saved. A change or
    			 // backup file is therefore taken by the first other device that downloads it.
    			 file_tmp = saveFile(gfile.getTitle(), in);
    		 // если файл не сохранился - не удаляем его из гугла
    			 if (file_tmp != null)
    			    ds.deleteFile(gfile.getId());
    		 }
		} catch (IOException e) {
			e.printStackTrace();
			CODE_MESSAGE.put(-1, e.toString());
			return null;
		}    	
    	return file_tmp;
    }

    /**
     * Looks up backupName in the sync folder through ds.getFileInFolder, saves it locally under
     * the same name and returns that file. If no such file is found it returns null without
     * setting a message, so the restore task ends with code 0 and no toast.
     */
    private File DownloadBackUp (String backupName){
    	   File file_tmp = null;
    	   com.google.api.services.drive.model.File gfile = null; 
           try {
                 gfile = ds.getFileInFolder(backupName, folderId, fileMIME);
        	} catch (IOException e) {
				 e.printStackTrace();
				 CODE_MESSAGE.put(-1, e.toString());
				 return null;
			}
             if (gfile != null)
			  try {
				 InputStream in = ds.downloadFile(gfile);
				 file_tmp = saveFile(backupName, in);
				 // After a successful local save the Drive copy is deleted, so a named backup can
				 // be restored once from this folder.
				 if (file_tmp != null)
					  ds.deleteFile(gfile.getId());
			 } catch (MalformedURLException e) {
				 e.printStackTrace();
				 CODE_MESSAGE.put(-1, e.toString());
				 return null;
			 } catch (IOException e) {
				 e.printStackTrace();
				 CODE_MESSAGE.put(-1, e.toString());
				 return null;
			 }    	
        return file_tmp;
     }
  
    /**
     * Copies the stream into FOLDER_NAME/filename in 1024-byte chunks and returns the file. An
     * existing file of that name is overwritten. It returns null after setting key -1 when the
     * card is not writable or the file cannot be created. Read and write errors propagate to the
     * caller, which sets the message.
     */
    public File saveFile(String filename, InputStream in) throws MalformedURLException, IOException 
    { 
    	File temp_file = null;
        File sd = Environment.getExternalStorageDirectory();
        if(!sd.canWrite())
        {
        	   CODE_MESSAGE.put(-1, "Error accessing sd card!");
        	   return temp_file;
        }
        File temp_dir = new File(sd, FOLDER_NAME);
        if (!temp_dir.exists())
        	     temp_dir.mkdir();
        
        temp_file = new File (temp_dir, filename);
        try {
        	temp_file.createNewFile();
        } catch (IOException e) {
	           Log.e(TAG,"(IOException) exception in createNewFile() method", e);
	           CODE_MESSAGE.put(-1, "Error accessing sd card!");
	           return null;
	    }
        FileOutputStream fout = null; 
        try { fout = new FileOutputStream(temp_file.getAbsoluteFile()); 
              byte data[] = new byte[1024]; 
              int count; 
              // read returns -1 at end of stream, and count can be less than 1024 on the last
              // chunk, so only count bytes are written.
              while ((count = in.read(data, 0, 1024)) != -1) { 
               fout.write(data, 0, count); 
              } } 
        finally { 
              // Both streams are closed even when the copy throws, including the input stream
              // handed in by the caller.
              if (in != null) { in.close(); } 
              if (fout != null) { fout.close(); } } 
        return temp_file; 
        }

	/**
	 * Deletes the files directly inside the local folder, both leftovers from earlier runs and
	 * anything else there. A sync calls it first, so ApplyChanges sees only change files
	 * downloaded in the current run.
	 */
	private void DeleteTempFiles ()
	    {
		     File sd = Environment.getExternalStorageDirectory();
	        if(!sd.canWrite())
	        	return;
	        File temp_dir = new File(sd, FOLDER_NAME);
	        // Returns quietly when the folder cannot be read or does not exist yet, as on a device
	        // that never synced.
	        if (!temp_dir.canRead() || !temp_dir.exists())
	        	return;
	        String[] filelist = temp_dir.list();
            if (filelist.length > 0)
              {
	        	for (int i = 0; i < filelist.length; i++) 
	              	{
	        			File file = new File(temp_dir, filelist[i]);
	               		if (file.exists())
	               			file.delete(); 
	                }	
	          }
	    }

	/**
	 * Imports every synch_palm_ file in the local folder and applies it in three batches. The
	 * first batch inserts or updates rows by uid. The second points foreign keys at local _ids,
	 * and the third deletes logged records that nothing still references. It returns
	 * DOWNLOAD_SUCCESS also when the folder or the files are missing. It returns -1 after setting
	 * key -1 when the card, a file or a batch fails.
	 */
	private Integer ApplyChanges (){
		    int local_code_mes;
		    File sd = Environment.getExternalStorageDirectory();
	        if(!sd.canWrite())
	        {
	        	CODE_MESSAGE.put(-1, "Error accessing sd card!");
	        	local_code_mes = -1;
	        }
	        else
	        {
	        	File temp_dir = new File(sd, FOLDER_NAME);
	        	if (temp_dir.canRead() && temp_dir.exists())
	        	{
	        	    FilenameFilter filter = new SynchFilter ();
                    String[] filelist = temp_dir.list(filter);
                    if (filelist.length > 0)
                      {
                    	ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                    	// Keys are "insert" or "update" plus table plus uid (plus out for
                    	// operations). A record met again in a later file or as a link row is
                    	// queued only once, and its first occurrence in listing order is the one
                    	// written.
                    	HashMap<String, String> map = new HashMap<String, String>();
                    	// Deletions are collected by uid with the URI of their table and applied
                    	// only after upserts and links. A uid logged twice keeps the last URI
                    	// read.
                    	HashMap<String, Uri> map_delrecs = new HashMap<String, Uri>();
                    	// Link fixes are stored and applied in a second batch because the
                    	// referenced rows may be inserted by the first batch and have no local _id
                    	// until it runs.
                    	ArrayList<UpdateLinks> updateLinks = new ArrayList<UpdateLinks>();
                    	ContentResolver cr = getContentResolver();
                    	ContentValues values = new ContentValues();
                    	String target_table, target_uid, source_table, source_uid;
                    	File file;
	                	for (int i = 0; i < filelist.length; i++) 
	                	{
	                		String filename = filelist[i];
	                		// Skips this device's own files. The prefix synch_palm_ has 11
	                		// characters, so in this device's files deviceId sits at index 11 and
	                		// the test fails. Files from other devices give -1 and are read.
	                		if (filename.indexOf(deviceId) <= 0)
	                		{
	                			file = new File(temp_dir, filename);
	                			InputStream mInput;
	                			try {
	                				mInput = new FileInputStream(file);
		                			XmlPullParser parser = Xml.newPullParser();
		                			parser.setInput(mInput, null);
		                			// Pull-parser loop: only row start tags are handled and every
		                			// other event is stepped over by the next() at the end of each
		                			// pass.
		                			while(parser.getEventType()!= XmlPullParser.END_DOCUMENT)
		                			{
		                				if(parser.getEventType()== XmlPullParser.START_TAG&&parser.getName().equalsIgnoreCase("row"))
		                				{
		                					target_table =  String.valueOf(parser.getAttributeValue(null, "target_table"));
		                					target_uid = String.valueOf(parser.getAttributeValue(null, "uid"));
		                					source_table = String.valueOf(parser.getAttributeValue(null, "source_table"));
		                					source_uid = String.valueOf(parser.getAttributeValue(null, "source_uid"));
		                					String source_add_field = String.valueOf(parser.getAttributeValue(null, "source_add_field"));
		                					// Incoming currency: columns are copied, and synch is
		                					// set to 0 so imported rows are not sent back out on
		                					// this device's next upload.
		                					if ("ref_currency".equals(target_table))
		                					       {values.clear();
 	                				                values.put("num_code", parser.getAttributeValue(null, "num_code"));
 	                				                values.put("char_code", parser.getAttributeValue(null, "char_code"));
 	                						        values.put("descr", parser.getAttributeValue(null, "descr"));
 	                							    values.put("long_descr", parser.getAttributeValue(null, "long_descr"));
 	                				                values.put("uid", target_uid);
 	                				                values.put("synch", 0);
 	                				                // проверяем существует ли такой код в базе
 	                				                if (mCommon.haveRecords(DbProvider.CONTENT_CURR_URI, new String[] {"uid"},
 	                				                		                                             new String[] {target_uid}))
 	                				                {
 	                				                	// For example, uid U in ref_currency gives the key
 	                				                	// "updateref_currencyU", so a second row for U in
 	                				                	// any file is dropped.
 	                				                	String key = "update" + target_table + target_uid;
 	                				                	if (map.get(key) == null)
 	                				                	    {
	 	                				                	ops.add(ContentProviderOperation.newUpdate(DbProvider.CONTENT_CURR_URI)
	 	                				                		   .withSelection("uid = ? ", new String[] { target_uid })
	 	                				                		   .withValues(values)
	 	                				                		   .build());
 	                				                	       map.put(key, target_uid);
 	                				                        }
 	                				                }
 	                				                else
 	                				                	{
 	                				                	  String key = "insert" + target_table + target_uid;
 	                				                	  if (map.get(key) == null)
 	                				                		   {
	 	                				                	ops.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_CURR_URI)
	 	                				                		    .withValues(values)
	 	                				                		    .build());
 	                				                		   map.put(key, target_uid);
 	                				                		   }
 	                				                  }
                                                     //----добавляем обновления связей если оно было получено----                                                    
 	                				                if (source_table != null && target_table != null && source_uid != null
                  					        	            		                        && target_uid != null)
		                				            	{
		                				            		 // A currency row sent as a link from an operation
		                				            		 // records a fix: the operation with that uid and out
		                				            		 // value gets curr set to the local _id of this
		                				            		 // currency.
		                				            		 if ("rg_operations".equals(source_table))
		                				                    updateLinks.add(new UpdateLinks(target_table, target_uid, source_table, source_uid,
		                				    		                                         "curr",
		                				    		                                         "out", source_add_field));
		                				            		else
	                				            		  if ("ref_accounts".equals(source_table))
		                				                    updateLinks.add(new UpdateLinks(target_table, target_uid, source_table, source_uid,
		                				    		                                         "curr",
		                				    		                                         null, null));
		                				            		}
         		                					} 
		                					else
                                            if ("ref_categories".equals(target_table))
                                                   {values.clear();
 	            	            				        // parent is stored as sent. When the sender also
 	            	            				        // wrote a link row for it, the second batch
 	            	            				        // overwrites parent with the local _id of the
 	            	            				        // referenced category.
 	            	            				        values.put("out", parser.getAttributeValue(null, "out"));
 				      	        					    values.put("descr", parser.getAttributeValue(null, "descr"));
 					      	    					    values.put("long_descr", parser.getAttributeValue(null, "long_descr"));
 					      	     				        values.put("uid", target_uid);
 					      	     				        values.put("synch", 0);
	 					      	     				    values.put("is_group", parser.getAttributeValue(null, "is_group"));
	 					      	     				    values.put("parent", parser.getAttributeValue(null, "parent"));
	 					      	     				    values.put("cat_color", parser.getAttributeValue(null, "cat_color"));
					      	     				        if (mCommon.haveRecords(DbProvider.CONTENT_CAT_URI, new String[] {"uid"},
					      	     				        	                                   new String[] {target_uid}))
					      	     				            {
								      	                       String key = "update" + target_table + target_uid;
								      	                       if (map.get(key) == null)
								      	                       {
									      	     				   ops.add(ContentProviderOperation.newUpdate(DbProvider.CONTENT_CAT_URI)
														               .withSelection("uid = ? ", new String[] { target_uid })
														               .withValues(values)
								      	     				           .build()); 	 
								      	     				   map.put(key, target_uid);
								      	                       }
					      	     				            }         
					      	     				       else
					      	     				    	   {
					      	     				    	    String key = "insert" + target_table + target_uid;
					      		      	                     if (map.get(key) == null)
					      		      	                        {
									                               ops.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_CAT_URI)
									                                                .withValues(values)
									                                                .build()); 
									                               map.put(key, target_uid);
					      		      	                        }
							      	     				      }
					      	     				       //----добавляем обновления связей если оно было получено----                                                    
		                				                if (source_table != null && target_table != null && source_uid != null
		                				            		                        && target_uid != null)
		                				            	{
		                				            		 // From an operation, the fix sets its category
		                				            		 // column. From another category, the fix sets that
		                				            		 // category's parent column.
		                				            		 if ("rg_operations".equals(source_table))
		                				                    updateLinks.add(new UpdateLinks(target_table, target_uid, source_table, source_uid,
		                				    		                                         "category",
		                				    		                                         "out", source_add_field));
		                				            		else
		                				            		if ("ref_categories".equals(source_table))
		                				                    updateLinks.add(new UpdateLinks(target_table, target_uid, source_table, source_uid,
		                				    		                                         "parent",
		                				    		                                         "out", source_add_field));
		                				            		}
					      	     				    }
                                           else
                                            if ("ref_accounts".equals(target_table))
                                                   {values.clear();
	        	           				                // curr is stored as sent and replaced by the local
	        	           				                // currency _id only if a link row for that currency
	        	           				                // is read.
	        	           				                values.put("descr", parser.getAttributeValue(null, "descr"));
 			      	  						            values.put("curr", parser.getAttributeValue(null, "curr"));
 			      	  						            values.put("long_descr", parser.getAttributeValue(null, "long_descr"));
	 			      	  						        values.put("uid", target_uid);
	 			      	  						        values.put("synch", 0);
	 			      	  						        values.put("acc_color", parser.getAttributeValue(null, "acc_color"));
					      	     				        if (mCommon.haveRecords(DbProvider.CONTENT_ACC_URI, new String[] {"uid"},
				                				        		                                       new String[] {target_uid}))
					      	     				             { 
								      	                       String key = "update" + target_table + target_uid;
								      	                       if (map.get(key) == null)
								      	                       {
								      	     				       ops.add(ContentProviderOperation.newUpdate(DbProvider.CONTENT_ACC_URI)
														                   .withSelection("uid = ? ", new String[] { target_uid })
														                   .withValues(values)
								      	     				               .build());
								      	     				       map.put(key, target_uid);
								      	                       }
					      	     				             }
					      	     				       else
					      	     				         {
					      	     				    	   String key = "insert" + target_table + target_uid;
					      		      	                   if (map.get(key) == null)
					      		      	                        {
	 		                                                    ops.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_ACC_URI)
	 	                                                             .withValues(values)
	 	                                                             .build()); 	
	 	                                                            map.put(key, target_uid);
					      		      	                        }
					      	     				         }
					      	     				       //----добавляем обновления связей если оно было получено----                                                    
			                				            	if (source_table != null && target_table != null && source_uid != null
		                				      	                     	                        && target_uid != null)
			                				            		 updateLinks.add(new UpdateLinks(target_table, target_uid, source_table, source_uid,
			                				            				                                 "account",
			                				            				                                 "out", source_add_field));
                                                   }
                                               else 
                                               if ("rg_operations".equals(target_table))
                                            	   {
                                            		   // Operations are identified by uid and out together,
                                            		   // so the same uid with a different out is a separate
                                            		   // record in the existence check, the selection and
                                            		   // the dedupe key.
                                            		   String out = String.valueOf(parser.getAttributeValue(null, "out"));
                                            		    values.clear();
		         					       			    values.put("creation_date", parser.getAttributeValue(null, "creation_date"));
		         					                    values.put("out", out);
		         					                    values.put("account", parser.getAttributeValue(null, "account"));
		         					                    values.put("category", parser.getAttributeValue(null, "category"));
		         					                    values.put("curr", parser.getAttributeValue(null, "curr"));
		         				      	                values.put("descr", parser.getAttributeValue(null, "descr"));
		         				      	                values.put("long_descr", parser.getAttributeValue(null, "long_descr"));
		         					                    values.put("summa", parser.getAttributeValue(null, "summa"));
		         					                    values.put("plan", parser.getAttributeValue(null, "plan"));
		         					                    values.put("uid", target_uid);
		         					                    // Unlike the reference tables, synch is taken from
		         					                    // the file rather than reset to 0.
		         					                    values.put("synch", parser.getAttributeValue(null, "synch"));
		         					                    values.put("ids", parser.getAttributeValue(null, "ids"));
		         					                    
                                            		    if (mCommon.haveRecords(DbProvider.CONTENT_OPER_URI, new String[] {"uid", "out"},
                                            		    		                                           new String[] {target_uid, out}))
                                            		        {
							      	                         // Including out in the key keeps, for example, uid U
							      	                         // with out 0 and uid U with out 1 as two queued
							      	                         // writes.
							      	                         String key = "update" + target_table + target_uid + out;
							      	                         if (map.get(key) == null)
							      	                            {
        		                                                  ops.add(ContentProviderOperation.newUpdate(DbProvider.CONTENT_OPER_URI)
        	                                                            .withSelection("uid = ? AND out = ?", new String[] { target_uid,out })
        	                                                            .withValues(values)
        	                                                            .build());
        		                                                      map.put(key, target_uid);
							      	                            }
                                            		        }
                                            		    else
                                            		       {
                                            		    	String key = "insert" + target_table + target_uid + out;
                                            		    	if (map.get(key) == null)
                                            		    	  {
	                                                             ops.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_OPER_URI).
	     		                                                   withValues(values).
	     		                                                   build());
	     		                                                  map.put(key, target_uid);
                                            		    	  }
            	                                            }  
                                            	   }
                                               else
                                                if ("rg_delrecords".equals(target_table))
                                                   {
                                            	    // tname names the table the deleted record belonged
                                            	    // to. Common maps it to a URI, and rows whose table
                                            	    // it cannot map are left out.
                                            	    String table_name = parser.getAttributeValue(null, "tname");
                                            	    Uri content_uri = mCommon.getUriContent(table_name);
                                            	    // если не определили таблицу или не определили ключ удаленной записи
                                            	    // то пропускаем ее 
                                            	     if (content_uri != null && target_uid != null)
                                            	    	 map_delrecs.put(target_uid, content_uri);
		                				           }		
                                               
		                				
		                				}
		                             // Advances to the next event. Without it the loop would keep
		                             // seeing the same start tag.
		                             parser.next();
				                 }
	                }
	                			catch (Throwable e)
	                			{
	                				Log.e(TAG,"Error DownloadingChanges() from xml", e);
	            	            	CODE_MESSAGE.put(-1, e.toString());
	            	            	return -1;
	            	            }
	                			// The file is removed as soon as it is parsed, before the batches
	                			// run.
	                			file.delete();
	                		}
	                		} //конец перебора всех файлов
	                	// First batch: all inserts and updates, so every referenced record has a
	                	// local _id before links are fixed.
	                	if (!ops.isEmpty())
		               			try {
		            						cr.applyBatch("com.finance.provider.palmfinance", ops);
		            		          } catch (RemoteException e) {
		            		        	  Log.e(TAG,"Error DownloadingChanges() from xml", e);
		            	            	  CODE_MESSAGE.put(-1, e.toString());
		            	            	  return -1;
		            		          } catch (OperationApplicationException e) {
		            		        	  Log.e(TAG,"Error DownloadingChanges() from xml", e);
		            	            	  CODE_MESSAGE.put(-1, e.toString());
		            	            	  return -1;
		            		          }
	    	       //-----обновим связи полученными справочниками -----
	    	       ops.clear();
	    	       Uri source_uri, target_uri;
	    	       String id;
	    	       for (UpdateLinks link : updateLinks) 
	    	       {
	    	        source_uri = mCommon.getUriContent(link.source_table);
	    	        target_uri = mCommon.getUriContent(link.target_table);
	    	        id = mCommon.getFieldValueUid(target_uri, "_id", link.target_uid);
	    	        // A link whose target uid is not in the local table, or whose source table has
	    	        // no URI, is dropped.
	    	        if (id != null && source_uri != null)
	    	        { 
	    	          values.clear();
	    	          values.put(link.source_field_name, id);
	    	          if ("rg_operations".equals(link.source_table) && link.source_add_field_name!=null && link.source_add_field!= null)
	    	            {
		    	          ops.add(ContentProviderOperation.newUpdate(source_uri)
	    	                  .withSelection("uid = ? AND " + link.source_add_field_name + " = ?", new String[] { link.source_uid, link.source_add_field })
	    	                  .withValues(values)
	    	                  .build());
	    	              }
	    	          else
	    	        	ops.add(ContentProviderOperation.newUpdate(source_uri)
	    	                .withSelection("uid = ?", new String[] { link.source_uid })
	    	                .withValues(values)
	    	                .build());
	    	         }
	    	       }
	    	     //-----конец обновления связей полученными справочниками -----   
	    	    if (!ops.isEmpty())
	    	    try {
						cr.applyBatch("com.finance.provider.palmfinance", ops);
		          } catch (RemoteException e) {
		        	  Log.e(TAG,"Error DownloadingChanges() from xml", e);
	            	  CODE_MESSAGE.put(-1, e.toString());
	            	  return -1;
		          } catch (OperationApplicationException e) {
		        	  Log.e(TAG,"Error DownloadingChanges() from xml", e);
	            	  CODE_MESSAGE.put(-1, e.toString());
	            	  return -1;
		          }
	    	    //-----удалим записи, помеченные на удаление, на которые нет ссылок
	    	    ops.clear();
	    	    Cursor cursor = null;
                // Third batch: each logged deletion is checked for remaining references. A
                // currency used by operations or accounts is kept, and so is an account used by
                // operations or a category used by operations or as a parent. Operations are
                // deleted without a check, and records of any other table are skipped.
                for(Map.Entry<String, Uri> entry : map_delrecs.entrySet()) 
                {
                	String query;
                	// Each query passes a full SELECT as the selection to CONTENT_OPER_QUERY, with
                	// the deleted uid as its argument, and a non-empty result means the record is
                	// still referenced.
                	if (entry.getValue() == DbProvider.CONTENT_CURR_URI)
                	{
                		query = "Select _id from rg_operations where curr IN "+
            	                   "(Select _id from ref_currency WHERE uid = ? )";
                		cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, 
                                          new String[] { entry.getKey() }, null);
                		// имеются записи удаленной валюты в операциях 
                		if (cursor != null && cursor.getCount() > 0)
                			continue;
                		query = "Select _id from ref_accounts where curr IN "+
         	                   "(Select _id from ref_currency WHERE uid = ? )";
                		cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, 
	                                      new String[] { entry.getKey() }, null);
                		// имеются записи удаленной валюты в справочнике счетов 
                		if (cursor != null && cursor.getCount() > 0)
                			continue;
                	  }
                	else
                		if (entry.getValue() == DbProvider.CONTENT_ACC_URI)
                		{
    	                	query = "Select _id from rg_operations where account IN "+
	    	                           "(Select _id from ref_accounts WHERE uid = ? )";
    	                	cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, 
                                              new String[] { entry.getKey() }, null);
    	                	// имеются записи удаленного счета в операциях 
                		   if (cursor != null && cursor.getCount() > 0)
                			 continue;
                		}
                		else
                			if (entry.getValue() == DbProvider.CONTENT_CAT_URI)
                			{
                				query = "Select _id from rg_operations where category IN "+
           	                                                       "(Select _id from ref_categories WHERE uid = ? )";
                				cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, 
       	                                          new String[] { entry.getKey() }, null);
       	                	// имеются записи удаленной категории в операциях 
                			 if (cursor != null && cursor.getCount() > 0)
                				 continue;
                			   query = "Select _id from ref_categories where parent IN "+
                                                                "(Select _id  from ref_categories WHERE uid = ? )";
                			   cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, 
                                                 new String[] { entry.getKey() }, null);
                			// имеются дочерние записи удаленной категории в справочнике 
       	                	if (cursor != null && cursor.getCount() > 0)
       	                		continue;
                			}
                			else
                			  if (entry.getValue() != DbProvider.CONTENT_OPER_URI)
                			// если таблица не справочник и не операции - непонятно что это
                				continue;
                	// на запись нет ссылок - можно удалять
               	ops.add(ContentProviderOperation.newDelete(entry.getValue())
            	     .withSelection("uid = ?", new String[] { entry.getKey() })
            	     .build());
                }
	    	    if (!ops.isEmpty())
		    	    try {
							cr.applyBatch("com.finance.provider.palmfinance", ops);
			          } catch (RemoteException e) {
			        	  Log.e(TAG,"Error DownloadingChanges() from xml", e);
		            	  CODE_MESSAGE.put(-1, e.toString());
		            	  return -1;
			          } catch (OperationApplicationException e) {
			        	  Log.e(TAG,"Error DownloadingChanges() from xml", e);
		            	  CODE_MESSAGE.put(-1, e.toString());
		            	  return -1;
			          }
		        finally
		        	    {
		        	      if (cursor != null && !cursor.isClosed())
				     			        	     cursor.close();
		        	    }

                      }
	        }
	        	 // Reached also when the folder is missing or holds no change files, so a sync
	        	 // with nothing incoming still counts as a successful download.
	        	 local_code_mes = DOWNLOAD_SUCCESS;  // ошибок нет, в том числе когда нечего загружать
	        	
	        }
		
	        return local_code_mes;
	     } 

	   /**
	    * Replaces the whole database with the contents of a backup file and returns
	    * DOWNLOAD_SUCCESS, or -1 after setting key -1. Every row is inserted with its original
	    * _id, so foreign keys written in the file, such as an account's curr or an operation's
	    * category, still point at the right rows. Rows with an unknown target_table are skipped.
	    */
	   private Integer RestoreBaseFromXmlFile (File file){
		   int local_code_mes;
		   if(!file.canRead())
			{
				CODE_MESSAGE.put(-1, "Failed to access file!");
		        local_code_mes = -1;
			}
			else
				if (!file.exists())
				{
					CODE_MESSAGE.put(-1, "Failed to access file!");
			        local_code_mes = -1;
				}
				else
				{
					 	// создаем список операций
			     		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			        	ContentResolver cr = getContentResolver();
			            ContentValues values = new ContentValues();
			            try {
			    					 InputStream mInput = new FileInputStream(file);
			    					 XmlPullParser parser = Xml.newPullParser();
			    					 parser.setInput(mInput, null);
			    					 while(parser.getEventType()!= XmlPullParser.END_DOCUMENT)
			    					   {
			    						if(parser.getEventType()== XmlPullParser.START_TAG&&parser.getName().equalsIgnoreCase("row"))
			    						 {
			    							String target_table =  String.valueOf(parser.getAttributeValue(null, "target_table"));
		                					String target_uid = String.valueOf(parser.getAttributeValue(null, "uid"));
		                					if ("ref_currency".equals(target_table))
		                					    {values.clear();
		                					     values.put("_id", parser.getAttributeValue(null, "_id"));
 				                				 values.put("num_code", parser.getAttributeValue(null, "num_code"));
 				                				 values.put("char_code", parser.getAttributeValue(null, "char_code"));
 						        				 values.put("descr", parser.getAttributeValue(null, "descr"));
 				      							 values.put("long_descr", parser.getAttributeValue(null, "long_descr"));
 		                						 values.put("uid", target_uid);
 		                						 // Reference rows come in unmarked, so a restored
 		                						 // database has no pending changes to upload.
 		                						 // Operations keep the synch value from the file.
 		                						 values.put("synch", 0);
                                                 ops.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_CURR_URI)
 	                				                		               .withValues(values)
 	                				                	                   .build());
		                					   }
		                					else
		                					    if ("ref_categories".equals(target_table))
		                					         {values.clear();
		                					    	    values.put("_id", parser.getAttributeValue(null, "_id"));
		                					    	 	values.put("out", parser.getAttributeValue(null, "out"));
 					      	        					values.put("descr", parser.getAttributeValue(null, "descr"));
 						      	    					values.put("long_descr", parser.getAttributeValue(null, "long_descr"));
 						      	     				    values.put("uid", target_uid);
 						      	     				    values.put("synch", 0);
		 					      	     				values.put("is_group", parser.getAttributeValue(null, "is_group"));
		 					      	     				values.put("parent", parser.getAttributeValue(null, "parent"));
		 					      	     				values.put("cat_color", parser.getAttributeValue(null, "cat_color"));
						      	     				    
                                                         ops.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_CAT_URI)
 	                				                		               .withValues(values)
 	                				                	                   .build());
		                					         } 
		                					    else
	                                                if ("ref_accounts".equals(target_table))
	                                                   {values.clear();
	                                                	values.put("_id", parser.getAttributeValue(null, "_id"));
		        	           				             values.put("descr", parser.getAttributeValue(null, "descr"));
 				      	  						            values.put("curr", parser.getAttributeValue(null, "curr"));
 				      	  						            values.put("long_descr", parser.getAttributeValue(null, "long_descr"));
 		 			      	  						        values.put("uid", target_uid);
 		 			      	  						        values.put("synch", 0);
 		 			      	  						        values.put("acc_color", parser.getAttributeValue(null, "acc_color"));
	
                                                         ops.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_ACC_URI)
 	                				                		               .withValues(values)
 	                				                	                   .build());   
                                                   }
		                					    else
	                                                if ("rg_operations".equals(target_table))
	                                                   {
	                                                	    String out = String.valueOf(parser.getAttributeValue(null, "out"));
	                                                	    values.clear();
	                                                	    values.put("_id", parser.getAttributeValue(null, "_id"));
			         					       			    values.put("creation_date", parser.getAttributeValue(null, "creation_date"));
			         					                    values.put("out", out);
			         					                    values.put("account", parser.getAttributeValue(null, "account"));
			         					                    values.put("category", parser.getAttributeValue(null, "category"));
			         					                    values.put("curr", parser.getAttributeValue(null, "curr"));
			         				      	                values.put("descr", parser.getAttributeValue(null, "descr"));
			         				      	                values.put("long_descr", parser.getAttributeValue(null, "long_descr"));
			         					                    values.put("summa", parser.getAttributeValue(null, "summa"));
			         					                    values.put("plan", parser.getAttributeValue(null, "plan"));
			         					                    values.put("uid", target_uid);
			         					                    values.put("synch", parser.getAttributeValue(null, "synch"));
			         					                    values.put("ids", parser.getAttributeValue(null, "ids"));
			         					                    
			         					                    ops.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_OPER_URI)
	 	                				                		               .withValues(values)
	 	                				                	                   .build());
	                                                   }
		                					   else
	                                                if ("rg_patterns".equals(target_table))
	                                                   { values.clear();
	                                                	values.put("_id", parser.getAttributeValue(null, "_id"));
	                                                	values.put("creation_date", parser.getAttributeValue(null, "creation_date"));
							       			            values.put("out", parser.getAttributeValue(null, "out"));
							                            values.put("account_s", parser.getAttributeValue(null, "account_s"));
							                            values.put("account_r", parser.getAttributeValue(null, "account_r"));
							                            values.put("category_s", parser.getAttributeValue(null, "category_s"));
							                            values.put("category_r", parser.getAttributeValue(null, "category_r"));
							                            values.put("curr_s", parser.getAttributeValue(null, "curr_s"));
			         				      	            values.put("curr_r", parser.getAttributeValue(null, "curr_r"));
			         				      	            values.put("descr", parser.getAttributeValue(null, "descr"));
			         				      	            values.put("long_descr", parser.getAttributeValue(null, "long_descr"));
							                            values.put("summa_s", parser.getAttributeValue(null, "summa_s"));
							                            values.put("summa_r", parser.getAttributeValue(null, "summa_r"));
							                            values.put("qty", parser.getAttributeValue(null, "qty"));
							                            values.put("type_of_repeat", parser.getAttributeValue(null, "type_of_repeat"));
							                            values.put("start_date", parser.getAttributeValue(null, "start_date"));
							                            values.put("day_of_month", parser.getAttributeValue(null, "day_of_month"));
							                            values.put("days_of_week", parser.getAttributeValue(null, "days_of_week"));
							                            values.put("execution_date", parser.getAttributeValue(null, "execution_date"));
	                                                    
							                            // Patterns are restored here only; change files
							                            // carry no rg_patterns rows.
							                            ops.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_PATTERN_URI)
	 	                				                		               .withValues(values)
	 	                				                	                   .build());
	                                                   }
		                					}
			    						  // Moves to the next parser event; row elements with no
			    						  // children produce a start and an end tag, and only the
			    						  // start tag is acted on.
			    						  parser.next();
			    						}
			                  }
			    			catch (Throwable e)
			    			{
			    				Log.e(TAG,"Error DownloadingChanges() from xml", e);
			    				CODE_MESSAGE.put(-1, e.toString());
			    				return -1;
			                }
	                // The database is cleared only after the whole file parsed, so a malformed
	                // file leaves the existing data untouched. The tables are emptied in the batch
	                // of the inserts, one transaction, so a row that can't be written keeps them too.
	                ops.addAll(0, Arrays.asList(ContentProviderOperation.newDelete(DbProvider.CONTENT_DELRECS_URI).build(),
	                		ContentProviderOperation.newDelete(DbProvider.CONTENT_OPER_URI).build(),
	                		ContentProviderOperation.newDelete(DbProvider.CONTENT_PATTERN_URI).build(),
	                		ContentProviderOperation.newDelete(DbProvider.CONTENT_CAT_URI).build(),
	                		ContentProviderOperation.newDelete(DbProvider.CONTENT_ACC_URI).build(),
	                		ContentProviderOperation.newDelete(DbProvider.CONTENT_CURR_URI).build()));
	                if (!ops.isEmpty())
	            			try {
	         						cr.applyBatch("com.finance.provider.palmfinance", ops);
	         		          } catch (RemoteException e) {
	         		        	  Log.e(TAG,"Error DownloadingChanges() from xml", e);
	             				  CODE_MESSAGE.put(-1, e.toString());
	             				  return -1;
	         		          } catch (OperationApplicationException e) {
	         		        	  Log.e(TAG,"Error DownloadingChanges() from xml", e);
	             				  CODE_MESSAGE.put(-1, e.toString());
	             				  return -1;
	         		          }
	                // Reached only after the batch applies, so success means the old rows are gone
	                // and every row of the file is in.
	                local_code_mes = DOWNLOAD_SUCCESS;
			 
				}
		
		return local_code_mes;
	   } 

	/**
	 * Keeps only files starting with synch_palm_, so backup files staged in the same folder are
	 * not applied as changes.
	 */
	private class SynchFilter implements FilenameFilter { 
       	public boolean accept(File dir, String name){
       		return name.startsWith(TITLE_SYNCH);
       	}
	 }

     /**
      * Holds the list it is given as is, with no copy made.
      */
     public class ListContentProviderOperation {
      public  ArrayList<ContentProviderOperation> ops;

	      public ListContentProviderOperation(ArrayList<ContentProviderOperation> ops) {
			this.ops = ops;
	      }
	}

     /**
      * Pair of a reference table and the rg_operations column that references it, used to drive
      * the link section of SaveChangesToXml.
      */
     public class RefColumNames {
         public String target_table;
         public String source_key;

       public RefColumNames(String target_table, String source_key) {
		       this.target_table = target_table;
		       this.source_key = source_key;
	     }
     }

     /**
      * Pending foreign-key fix. It sets source_field_name in the source_table row with uid
      * source_uid to the local _id of the target_table row with uid target_uid. When source_table
      * is rg_operations and both extra fields are set, the match also needs source_add_field_name
      * equal to source_add_field.
      */
     public class UpdateLinks {
         public String target_table;
         public String target_uid;
         public String source_table;
         public String source_uid;
         public String source_field_name;
         public String source_add_field_name;
         public String source_add_field;

       public UpdateLinks(String target_table, String target_uid, String source_table, String source_uid,
                          String source_field_name, String source_add_field_name, String source_add_field) {
		       this.target_table = target_table;
		       this.target_uid = target_uid;
		       this.source_table = source_table;
		       this.source_uid = source_uid;
		       this.source_field_name = source_field_name;
		       this.source_add_field_name = source_add_field_name;
		       this.source_add_field = source_add_field;
	     }
     }

     /**
      * Compares two Google Drive files by last modified date.
      */
     class DateComparator implements Comparator<com.google.api.services.drive.model.File> {
       /**
        * Compares the last modified date of two files.
        *
        * @param file1 the first file instance.
        * @param file2 the second file instance.
        * @return 0 if equal, -1 if the first file was modified after the second, 1 otherwise.
        */
       public int compare(com.google.api.services.drive.model.File file1,
           com.google.api.services.drive.model.File file2) {

         long date1 = file1.getModifiedDate().getValue();
         long date2 = file2.getModifiedDate().getValue();
         // Sorts newest first; for example, modified times 200 and 100 give -1, so the file at 200
         // comes before the one at 100.
         return date1 > date2 ? -1 : ((date1 == date2) ? 0 : 1);
       }

     }

     /**
      * Runs a named backup or restore off the UI thread. params[0] is BACKUP or RESTORE and
      * params[1] is the .xml file name. The returned code picks the toast in onPostExecute, and
      * the publishProgress values 0 to 4 pick the progress text in onProgressUpdate.
      */
     private class BackUpRestoreAsyncTask extends AsyncTask <String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
		 	    // Starts at 0, which has no message. A restore whose file is not found therefore
		 	    // ends silently.
		 	    Integer local_code_mes = 0;
		 	    // The action's progress text is set before the checks below, so the dialog never
		 	    // shows the stale authorization message.
		 	    if (BACKUP.equalsIgnoreCase(params[0]))
		 	    	publishProgress(3);
		 	    else
		 	    	if (RESTORE.equalsIgnoreCase(params[0]))
		 	    		publishProgress(4);
		 	    
		 	    
		 	    File sd = Environment.getExternalStorageDirectory();
		        if(!sd.canWrite())
		        {
		        	CODE_MESSAGE.put(-1, mRES.getString(R.string.toast_error_access_sd));
		        	return -1;
		        }
		       // Connectivity is checked again because the user may have spent time in the
		       // file-name dialog.
		       if(!mCommon.InternetConnectionAvailable ())
		        {
		    	 CODE_MESSAGE.put(-1, mRES.getString(R.string.toast_error_access_net));
		    	 return -1;
		       }
		         
		      publishProgress(0);
		      // Rows without a uid get one before any export, because import, update and deletion
		      // all match rows by uid.
		      mCommon.fillUidWhereIsNull();  
		     	
		      if (BACKUP.equalsIgnoreCase(params[0]))
		      {
		    	 publishProgress(1);
                // конвертируем всю базу данных в xml
                File file_base = SaveBaseToXmlFile(params [1]);
                if (file_base != null)
                {
                	//заливаем базу в собственный каталог на гугл-диске 
                	local_code_mes = UploadFileToGoogleDocs(file_base, folderId);
               // удаляем файл
               file_base.delete();
    		   
    	        }
		      }
		     else
		        	 if (RESTORE.equalsIgnoreCase(params[0]))
		        	 {
		        	        // A null result means the backup was not found or not saved. A
		        	        // download error has already put its message under key -1, but
		        	        // local_code_mes stays 0 in that case.
		        	        File file_base = DownloadBackUp(params [1]);
		        	        if (file_base != null)
		                      {
		        	        	 // The staged copy is deleted after the restore whatever its
		        	        	 // result. The Drive copy was already removed by DownloadBackUp.
		        	        	 local_code_mes = RestoreBaseFromXmlFile (file_base);
		        	        	// удаляем файл
		                         file_base.delete();
		                      }
		        	 }
		        	 
		      // Only a positive result refreshes the accounts widget, after the data has changed
		      // or been uploaded.
		      if (local_code_mes > 0) mCommon.updateWidgetACC();
		      return local_code_mes;
		}

		protected void onPostExecute(Integer result) 
		 	{ super.onPostExecute(result);
		 	  // For example, 2 shows the uploaded message as a short toast, and -1 shows the last
		 	  // failure text as a long one. 0 finds no entry and shows nothing.
		 	  String message = CODE_MESSAGE.get(result);
		 	  // сеанс завершен - закрываем прогресс и показываем сообщение
	           mProgressDialog.dismiss();
	           if (message !=null && message.length()>0)
	           {
	             int duration = Toast.LENGTH_SHORT;
	             if (result < 0)
	        	   duration = Toast.LENGTH_LONG;
	             Toast toast = Toast.makeText(SynchActivity.this, message, duration);
	             toast.setGravity(Gravity.CENTER, 0, 0);
	             toast.show();
	           }
		 	}

		   /**
		    * Maps the numbers passed to publishProgress to dialog texts. Codes 3 and 4 name the
		    * Drive upload and download, while 0 to 2 name the steps in between.
		    */
		   protected void onProgressUpdate(Integer... values)
		     { 	super.onProgressUpdate(values);
		 	       switch (values[0])
		 	        {
		 	        case 0 :
		 	        	  mProgressDialog.setMessage(mRES.getString(R.string.progress_update_uuid));
		 		          break;     
		 	        case 1:
		 	        	   mProgressDialog.setMessage(mRES.getString(R.string.progress_uploading_data));
		 	        	    break;
		 	    case 2 :
		 	       	   mProgressDialog.setMessage(mRES.getString(R.string.progress_downloading_data));
		 		           break;
		 	    case 3 :
	 	       	   mProgressDialog.setMessage(mRES.getString(R.string.progress_upload_gdrive));
		 		          break;
		 	    case 4 :
		 	       	   mProgressDialog.setMessage(mRES.getString(R.string.progress_download_gdrive));
		 		          break;
		 	        }
		     }
		}

     /**
      * Runs a sync off the UI thread. The first sync exchanges whole databases: it saves a local
      * backup, restores another device's full backup from Drive, or uploads its own when none is
      * restored. Later syncs upload this device's change file, then download and apply the other
      * devices' change files. Upload or download success is reported as SYNCH_SUCCESS.
      */
     private class SynchBaseAsyncTask extends AsyncTask <String, Integer, Integer> {

    	@Override
    	protected Integer doInBackground(String... params) {
    	 	    publishProgress(3);
    	 	    Integer local_code_mes = 0;
    	 	    File sd = Environment.getExternalStorageDirectory();
 		        if(!sd.canWrite())
 		        {
 		        	CODE_MESSAGE.put(-1, mRES.getString(R.string.toast_error_access_sd));
 		        	return -1;
 		        }
 		       if(!mCommon.InternetConnectionAvailable ())
 		        {
 		    	 CODE_MESSAGE.put(-1, mRES.getString(R.string.toast_error_access_net));
 		    	 return -1;
 		       }
 		         
 		      publishProgress(0);
 		      mCommon.fillUidWhereIsNull();
 		      // Clears the local folder so ApplyChanges applies only files downloaded in this run.
 		      DeleteTempFiles();
 		      
 		     // Until one full exchange succeeds, the device sends no change files, because its
 		     // partners would not hold the base those changes apply to.
 		     if (firstSynch)
		    { 
    		   //сохраняем базу на карту
               mCommon.BackupBaseToXml(new StringBuilder ());
 	                     
                // получаем первоначальное состояние базы из гугл-диска рабочего каталога
                 publishProgress(2);
                 // Downloads every other device's full backup, each removed from Drive once saved,
                 // and restores from the one DownloadChanges returns.
                 File file_base = DownloadChanges(TITLE_BACKUP);
                 if (file_base != null)
                      {  local_code_mes = RestoreBaseFromXmlFile (file_base);
                         file_base.delete();
                      }
                 // When nothing was restored, for example because the folder holds no backups and
                 // the code is still 0, this device uploads its own database under the default
                 // name so that others can start from it.
                 if (local_code_mes != DOWNLOAD_SUCCESS)  //значит файл не загружен, либо его нет в списке - на диске
 				     { 
 				      publishProgress(1);
 				      file_base = SaveBaseToXmlFile(null);
 				      if (file_base != null)
		                 {
 				    	  //заливаем базу в собственный каталог на гугл-диске 
      	                  local_code_mes = UploadFileToGoogleDocs(file_base, folderId);
 				    	  // удаляем файл
 				          file_base.delete();
 				    	  
		                 }
 				     }
 				// если базу удалось загрузить полностью - считаем первоначальная настройка прошла успешно
 				 if (local_code_mes > 0)
 					{
 					 	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(SynchActivity.this);
	                	SharedPreferences.Editor editor = settings.edit();
	                	editor.putBoolean("firstSynch", false);
	                	editor.commit();
	                	firstSynch = false;
	                	ClearUploadInfo ();
 					}
		    }
 		  else
			{
			     //конвертируем изменения во временный файл
                    publishProgress(1);
                    // Change path: the outgoing file must be uploaded before anything is
                    // downloaded; on a failed upload nothing is applied and the marks are kept.
                    File file_base = SaveChangesToXml();
                    if (file_base != null)
                      {
                	//заливаем файл в общий каталог на гугл-диске 
                      local_code_mes = UploadFileToGoogleDocs(file_base, folderId);
                      // удаляем файл
                       file_base.delete();
                      }
                  
                  if (local_code_mes == UPLOAD_SUCCESS)
	            	  {
	            		// загружаем файлы изменений других устройств из облака
	                     publishProgress(2);
	        	         // The returned file is not needed; ApplyChanges reads every synch_palm_
	        	         // file the download left in the local folder.
	        	         DownloadChanges(TITLE_SYNCH);
	        	         // загруженные данные заносим в таблицы и удаляем файлы
			           local_code_mes = ApplyChanges();
			          // удаляем всю информацию по загрузке на диск
			           ClearUploadInfo ();
	        	             
	        	     }
            }
 		     // Both 1 and 2 become 3, so a successful sync always shows the single completed
 		     // message. A first sync that uploaded its own base (2) also reports 3.
 		     if (local_code_mes == DOWNLOAD_SUCCESS || local_code_mes == UPLOAD_SUCCESS)
           	  {
           	    local_code_mes = SYNCH_SUCCESS;
           	    mCommon.updateWidgetACC();
           	  }
    	     return local_code_mes;
    	}
   
    	protected void onPostExecute(Integer result) 
    	 	{ super.onPostExecute(result);
    	 	  
    	 	  // Same reporting as the backup task: code 3 gives a short completed toast, -1 a long
    	 	  // failure toast, and 0 nothing.
    	 	  String message = CODE_MESSAGE.get(result);
    	 	  // сеанс синхронизации завершен - закрываем прогресс и показываем сообщение
               mProgressDialog.dismiss();
               if (message !=null && message.length()>0)
               {
                 int duration = Toast.LENGTH_SHORT;
                 if (result < 0)
            	   duration = Toast.LENGTH_LONG;
                 Toast toast = Toast.makeText(SynchActivity.this, message, duration);
                 toast.setGravity(Gravity.CENTER, 0, 0);
                 toast.show();
               }
    	 	}

    	/**
    	 * Code 3 here shows the sync text, while in the backup task it shows the upload text, so
    	 * each task sets its own first message.
    	 */
    	protected void onProgressUpdate(Integer... values)
    	  { 	super.onProgressUpdate(values);
    		  switch (values[0])
    	        {
    	        case 0 :
    	        	  mProgressDialog.setMessage(mRES.getString(R.string.progress_update_uuid));
    		          break;     
    	      case 1:
    	        	   mProgressDialog.setMessage(mRES.getString(R.string.progress_uploading_data));
    	        	    break;
    	    case 2 :
    	       	   mProgressDialog.setMessage(mRES.getString(R.string.progress_downloading_data));
    		           break;
    	    case 3 :
    		       	   mProgressDialog.setMessage(mRES.getString(R.string.progress_synch_gdrive));
    			          break;
    	        }
    	  }
    	 
      }   	 

     /**
      * Close needs no network; every other button is ignored without a connection. typeSynch is
      * set before DriveSynchronization, because its worker thread and onActivityResult read it to
      * pick the action.
      */
     @Override
     public void onClick(View v) {
        if (v.getId() == R.id.btn_close)
            finish();// закрываем активити
        else
    	if(!mCommon.InternetConnectionAvailable ())
        {
    	 showToast(mRES.getString(R.string.toast_error_access_net));
    	}
    	else
        if (v.getId() == R.id.btn_synch)
              {
            	 typeSynch = DIALOG_SYNCH;      	
            	 DriveSynchronization ();
            }
        else 
           if (v.getId() == R.id.btn_backup)
               {
            	typeSynch = DIALOG_BACKUP;
            	DriveSynchronization ();
                // сохраняем всю базу в облако 
               }
           else 
               if (v.getId() == R.id.btn_restore)
                   {
            	   typeSynch = DIALOG_RESTORE;
            	   DriveSynchronization ();
                   // получаем базу из облака
                   }
    	
    }

    /**
     * Posts the toast through runOnUiThread, so it can be called from the worker thread in
     * DriveSynchronization.
     */
    private void showToast(final String msg){
	   runOnUiThread(new Runnable() {

        @Override
        public void run() {
           Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
           toast.setGravity(Gravity.CENTER, 0, 0);
           toast.show();
        }
    });

    }

    /**
     * Drive calls block on the network, so they run on a new thread, and dialogs and progress are
     * reached through runOnUiThread. Any IOException, including a failure to find or create the
     * folder, closes the progress dialog and shows the error in a toast.
     */
    private void DriveSynchronization (){
				 new Thread( new Runnable(){
			        public void run(){
			     // Opens the progress dialog used by all later steps. The backup and restore
			     // dialogs reuse it, and a task dismisses it when it ends.
			     progressShow(mRES.getString(R.string.title_please_wait), mRES.getString(R.string.progress_auth_gdrive));
			     // A new client is built every run so an account chosen in the picker since the
			     // last run takes effect.
			     ds = new DriveService(getApplicationContext(), accountName);
			     if(!mCommon.InternetConnectionAvailable ())
			        {
			    	  progressDismiss ();
			    	  showToast(mRES.getString(R.string.toast_error_access_net));
			        }
			     else
			     {
			      try {
				           // The folder is looked up by title. When missing it is created at the
				           // top level and looked up again, so folderId holds the id the next
				           // steps upload into.
				           folderId = ds.getFolderId(FOLDER_NAME);
				           if (folderId == null)
				                {
				                	ds.createFolder(null, FOLDER_NAME);
				            	    folderId = ds.getFolderId(FOLDER_NAME);
				                }
				           if (typeSynch == DIALOG_BACKUP) 
				           {
				        	   runOnUiThread(new Runnable () {
									public void run() {
										showDialog(DIALOG_BACKUP);
										}}); 
				           }
				           else
				           if (typeSynch == DIALOG_RESTORE)
				           {
				        	   runOnUiThread(new Runnable () {
									public void run() {
										showDialog(DIALOG_RESTORE);
										}}); 
				           }
				           else
				           if (typeSynch == DIALOG_SYNCH) 
				             {
				        	   // The progress dialog is already showing, so this call leaves its
				        	   // text unchanged until the task's first publishProgress.
				        	   progressShow(mRES.getString(R.string.title_please_wait), mRES.getString(R.string.progress_synch_gdrive));
			                 new SynchBaseAsyncTask().execute(new String [0]);
				             }
		      }  catch (UserRecoverableAuthIOException e){
		    	    progressDismiss ();
			        startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			  } catch (IllegalArgumentException e) {
				    progressDismiss ();
					GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
						        getApplicationContext(), "https://www.googleapis.com/auth/drive");
					startActivityForResult(credential.newChooseAccountIntent(),
			                REQUEST_ACCOUNT_PICKER);
			       } catch (IOException e) {
			    	    progressDismiss ();
					    e.printStackTrace();
					    showToast(e.toString());
			       } 
		    }
     }
        }).start();
		   }	

    /**
     * Posts the dismiss to the UI thread and does nothing when no dialog is showing, so every
     * error path can call it.
     */
    private void progressDismiss (){
        runOnUiThread(new Runnable() {
            public void run() {
            	if(mProgressDialog!=null && mProgressDialog.isShowing())
            		mProgressDialog.dismiss();
            }
        });
      }

    /**
     * Shows an indeterminate, cancelable dialog only when none is showing. A second call while one
     * is open keeps the old title and message.
     */
    private void progressShow(final String title, final String msg){
	   runOnUiThread(new Runnable() {
          public void run() {
        	  if(mProgressDialog==null || !mProgressDialog.isShowing())
             {
          	   mProgressDialog = ProgressDialog.show(SynchActivity.this, title, msg, true, true);
             }
          	
          }
      });
     }

    /**
     * For the account picker, the chosen name is persisted and the whole flow reruns. For
     * authorization, approval reruns the whole flow while the folder is not known yet, else resumes
     * the pending action, and refusal opens the account picker.
     */
    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                // Cancelling the chooser or returning no extras leaves accountName unchanged and
                // starts nothing.
                if (resultCode == RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	                	SharedPreferences.Editor editor = settings.edit();
	                	editor.putString("accountName", accountName);
	                	editor.commit();
                    	// With the new account saved, the whole flow restarts from the folder
                    	// lookup using the action in typeSynch.
                    	DriveSynchronization();
                    }
                }
                break;
            case REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                	// consent was asked by the folder lookup, which is then still to do
                	if (folderId == null)
                		DriveSynchronization();
                	else if (typeSynch == DIALOG_BACKUP)
                	    runOnUiThread(new Runnable () {
						public void run() {
							showDialog(DIALOG_BACKUP);
							}}); 
                	else if (typeSynch == DIALOG_RESTORE)
                		runOnUiThread(new Runnable () {
    						public void run() {
    							showDialog(DIALOG_RESTORE);
    							}}); 
                	else if (typeSynch == DIALOG_SYNCH) 
                	     {
                		  progressShow(mRES.getString(R.string.title_please_wait), mRES.getString(R.string.progress_synch_gdrive));
                		  new SynchBaseAsyncTask().execute(new String [0]);
                	      }
                }
                else {
                    // A refused consent sends the user to the account chooser, so a different
                    // account can be tried.
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this,
                            "https://www.googleapis.com/auth/drive");
                    startActivityForResult(credential.newChooseAccountIntent(),
                            REQUEST_ACCOUNT_PICKER);
                }
                break;
        }
    }
}
