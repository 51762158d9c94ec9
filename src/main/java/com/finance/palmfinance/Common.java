/*
 * Gathers helpers around the app's content provider: lookups of single fields or rows by _id or
 * uid, raw-SQL join cursors for operations, patterns and sync links, and bulk jobs that back up,
 * clear and restore the tables. getDataContent and getUriContent map a table name to its column
 * list and content URI, and both fillUidWhereIsNull and BackupBaseToXml walk tables through that
 * pair. BackupBaseToXml writes a palmfinance root with one element per table and a row element per
 * record. RestoreBaseFromXml parses that file into one provider batch that first deletes six
 * tables and then re-inserts the rows. Smaller helpers format amounts, send refresh broadcasts,
 * save a preference, measure the screen and zip or unzip files.
 */
package com.finance.palmfinance;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class Common {
	/**
	 * Log tag used by the Log.e calls in this class.
	 */
	private static String TAG = "Common";

	// constructor
	private final Context mContext;
    /**
     * The context supplies the content resolver, resources, preferences and system services that
     * the instance methods use; the static zip and unzip need none of it.
     */
    public Common(Context context) {
    	mContext = context;
    }

    
    /**
     * Return the values of the list fields
     */
    public ArrayList<String> getFieldsValues(Uri uri, String[] field_list, String id) {
    	// The result holds one string per requested column of the first matching row, in
    	// field_list order. It stays empty when id is null, when the query throws SQLiteException,
    	// or when no row has that _id.
    	ArrayList<String> list = new ArrayList<String>();
    	Cursor cursor = null;
    	String value;
    	
    	// A null id skips the query entirely, leaving the list empty instead of querying for a
    	// null _id.
    	if (id != null){
    		ContentResolver cr = mContext.getContentResolver();
    	    try {
    	    	cursor = cr.query(uri, field_list, BaseColumns._ID + " = ?", 
    	    			new String[]{id}, null);
    	    	    	    	
    	    } catch (SQLiteException e) {
        		Log.e(TAG, "Error getFieldsValues()", e);
        	}
    	    
    	    // Only the first row is read, even if the selection were to match several.
    	    if (cursor != null && cursor.getCount() > 0) {
    	    	cursor.moveToFirst();
    	    	for ( int n = 0; n < cursor.getColumnCount(); n++ ){
    				value = cursor.getString(n);
    				// Null columns become empty strings, so the list size equals the cursor's
    				// column count and callers can index it without null checks.
    				if (value == null)  value = ""; 
    				list.add(value);
    			}
    		} 		
    	}
    
    	return list;
    };

    /**
     * Returns the value of a text field as a string
     */
    public String getFieldValue(Uri uri, String field_name, String id) {
    	// Stays null when no row has the given _id or the query fails, so a null result cannot be
    	// told apart from a stored null value.
    	String str = null;
    	ContentResolver cr = mContext.getContentResolver();
    	
    	try {
    		Cursor c = cr.query(uri, new String[]{field_name}, 
    				BaseColumns._ID + " = ?", new String[]{id}, null);
   
    	    if (c != null && c.getCount() > 0) {
    	    	c.moveToFirst();
    	    	// getColumnIndex finds the column by name; the projection holds only field_name,
    	    	// so this is the cursor's single column.
    	    	str = c.getString(c.getColumnIndex(field_name));
    	    }
    	} catch (SQLiteException e) {
    		Log.e(TAG, "Error getFieldValue()", e);
    	}
    
    	return str;
    };

    /**
     * Returns the value of a text field as a string, looked up by uid
     */
    public String getFieldValueUid(Uri uri, String field_name, String uid) {
    	// Same lookup as getFieldValue but matched on the uid column, the one that
    	// fillUidWhereIsNull fills in; null comes back when nothing matches.
    	String str = null;
    	ContentResolver cr = mContext.getContentResolver();
    	
    	try {
    		Cursor c = cr.query(uri, new String[]{field_name}, 
    				"uid = ?", new String[]{uid}, null);
   
    	    if (c != null && c.getCount() > 0) {
    	    	c.moveToFirst();
    	    	str = c.getString(c.getColumnIndex(field_name));
    	    }
    	} catch (SQLiteException e) {
    		Log.e(TAG, "Error getFieldValue()", e);
    	}
    
    	return str;
    };
    
    /**
     * Returns true if the table has a record with the given field values
     */
    public Boolean haveRecords(Uri uri, String[] columNames, String[] values ) {
    	Boolean find = false;
    	
    	try {
    		// Builds one placeholder per column joined with AND. For columNames {"tname","uid"}
    		// the selection becomes "tname = ?  AND uid = ? ", so values must line up with
    		// columNames one to one.
    		StringBuilder str = new StringBuilder();
        	Cursor cursor;
        	
        	for (int i = 0; i < columNames.length; i++)
        	    	{
        	    		if (str.length() == 0 )
        	    		{
        	    			str.append(columNames[i] + " = ? ");
        	    		}
        	    		else 
        	    		{
        	    			str.append(" AND " + columNames[i] + " = ? ");
        	    		}
        	    			
        	    	}
        	
        		ContentResolver cr = mContext.getContentResolver();
        		// The same column names double as the projection; only the row count matters, so
        		// the cursor is checked but never read.
        		cursor  = cr.query(uri, columNames, str.toString(), values, null);
    				    		    	       
        	    // Any row counts as a match; a SQLiteException leaves find false, the same answer
        	    // as no match.
        	    if (cursor != null && cursor.getCount() > 0) {
        	    	find = true;
        	    }
        	
    		} catch (SQLiteException e) {
        		Log.e(TAG, "Error haveRecords()", e);
        	}
    	
    	return find;
    };
    
    // Returns a cursor of operations marked for synchronization, joined with the linked table
    public Cursor getCursorDataLinksToSynchronizeOper(String join_table, String from_key) {

    	// Lists every operation whose synch flag is above zero together with the full row it
    	// references in join_table through its column from_key. Operations whose from_key matches
    	// no join_table _id drop out because of the inner join.
    	Cursor cursor = null;
    	ContentResolver cr = mContext.getContentResolver();
    	
       	// For join_table "ref_accounts" and from_key "account" this yields SELECT
       	// rg_operations.uid AS source_uid, rg_operations.out AS source_add_field, ref_accounts.*
       	// ... ON rg_operations.account = ref_accounts._id WHERE rg_operations.synch > 0. Table and
       	// key names are spliced in unquoted, so they must be plain identifiers.
       	StringBuilder str = new StringBuilder()
   		.append(" SELECT ")
   		.append("rg_operations").append(".").append("uid AS source_uid").append(", ")
   		.append("rg_operations").append(".").append("out AS ").append("source_add_field").append(", ")
   		.append(join_table).append(".*")
   		.append(" FROM ")
   		.append("rg_operations").append(" AS ").append("rg_operations")
   		.append(" INNER JOIN ")
   		.append(join_table).append(" AS ").append(join_table)
   		.append(" ON ")
   		.append("rg_operations").append(".").append(from_key)
   		.append(" = ")
   		.append(join_table).append(".").append(BaseColumns._ID)   		    		
   		.append(" WHERE ")
   		.append("rg_operations").append(".").append("synch")
   		.append(" > 0");    		
    	
       	try {
       		// The whole statement goes in the selection argument of a query on
       		// DbProvider.CONTENT_OPER_QUERY, with projection, arguments and sort order all null.
       		// On SQLiteException the method returns null, and the caller owns and must close any
       		// cursor returned.
       		cursor  = cr.query(
       				DbProvider.CONTENT_OPER_QUERY, 
       				null, 
       				str.toString(), 
       				null, 
       				null);
       		
        } catch (SQLiteException e) {
    		Log.e(TAG, "Error getCursorDataLinksToSynchronize()", e);
    	}
        
        return cursor;    	
    };

        
    // Returns a cursor of the record of from_table joined with the record it links to in join_table
    public Cursor getCursorDataLinksToSynchronizeRef(
    		String from_table, String join_table, String from_key, String from_id_value) 
    {
    	// Returns the from_table row whose _id equals from_id_value, with its uid as source_uid,
    	// plus every column of the row it points to in join_table. That table is aliased as
    	// join_table whatever its real name.
    	Cursor cursor = null;
    	ContentResolver cr = mContext.getContentResolver();
    	
       	// Example: from_table "ref_accounts", join_table "ref_currency", from_key "curr" and
       	// from_id_value "5" join account 5 to its currency row. from_id_value is appended without
       	// quotes, so it has to be a plain number.
       	StringBuilder str = new StringBuilder()
   		.append(" SELECT ")
   		.append(from_table).append(".").append("uid AS source_uid").append(", ")
   		.append(" join_table").append(".* ")
   		.append(" FROM ")
   		.append(from_table).append(" AS ").append(from_table)
   		.append(" INNER JOIN ")
   		.append(join_table).append(" AS ").append(" join_table ")
   		.append(" ON ")
   		.append(from_table).append(".").append(from_key)
   		.append(" = ")
   		.append("join_table").append(".").append(BaseColumns._ID)   		    		
   		.append(" WHERE ")
   		.append(from_table).append(".").append(BaseColumns._ID)   		
   		.append(" = ").append(from_id_value);    		
    	
       	// Sent through DbProvider.CONTENT_OPER_QUERY like the Oper variant; null comes back when
       	// the query throws SQLiteException.
       	try {
       		cursor  = cr.query(
       				DbProvider.CONTENT_OPER_QUERY, 
       				null, 
       				str.toString(), 
       				null, 
       				null);
       		
        } catch (SQLiteException e) {
    		Log.e(TAG, "Error getCursorDataLinksToSynchronize()", e);
    	}
        
        return cursor;    	
    };
    
    // Return a transaction cursor
    public Cursor getOperationCursor(long id, String only_uid, String only_out) {
    	Cursor cursor = null;
       	    	
    	// Selects operation columns plus the currency code, account name and category name. The
    	// left joins keep an operation whose currency, account or category id has no matching row,
    	// with those looked-up columns null.
    	String query = "Select " + 
    			"rg_operations." + BaseColumns._ID + ", " + 
    			"rg_operations.creation_date, " +
    			"rg_operations.out, " +
    			"rg_operations.account, " +
    			"rg_operations.category, " +
    			"rg_operations.curr, " +
    			"rg_operations.descr, " +
    			"rg_operations.long_descr, " +
    			"rg_operations.summa, " +
    			"rg_operations.uid, " +    			
    			"rg_operations.ids, " +
    			" t_curr.char_code as char_code, " +
    			" t_acc.descr as acc_descr, " + 
    			" t_cat.descr as cat_descr, " +
    			" t_curr.char_code as char_code " +    				
    			" FROM rg_operations as rg_operations" + 
    			" left join ref_currency as t_curr   on " +
    			"rg_operations.curr = t_curr._id " +
    			" left join ref_accounts as t_acc   on " +
    			"rg_operations.account = t_acc._id " +
    			" left join ref_categories as t_cat   on " +
    			"rg_operations.category = t_cat._id ";

    	String w_str = "";
    	// the selection of a specific record by id  
    		if (id > 0){
    			// An id of zero or less adds no _id filter; the id is a long, so it needs no
    			// escaping.
    			w_str = " WHERE "
    					+ "rg_operations." + BaseColumns._ID + " = '" + id + "'";
    		} 	
    	// filter by uid
    	if (only_uid != null) {
    		// Each filter opens the clause with WHERE if it is the first one and otherwise chains
    		// with AND, so any mix of the three filters gives valid SQL.
    		if (w_str.length() == 0)
    			w_str = " WHERE ";
    		else
    			w_str += " AND ";
    		
    		// Single quotes are doubled before the value is quoted: only_uid "a'b" becomes
    		// rg_operations.uid = 'a''b'.
    		w_str += "rg_operations.uid" 
				+ " = '" + only_uid.replace("'", "''") + "'";	
    	}
    	// filter by out
    	if (only_out != null) {
    		if (w_str.length() == 0)
    			w_str = " WHERE ";
    		else
    			w_str += " AND ";
    		w_str += "rg_operations.out" 
				+ " = '" + only_out.replace("'", "''") + "'";
    	}
    	    	
       	// With id 0 and both filters null, w_str stays empty and every operation is returned.
       	query = query + w_str;
                	    	
       	ContentResolver cr = mContext.getContentResolver();
       	
       	try {
       		// The complete statement is passed as the selection. Any exception is logged and
       		// yields a null cursor, which the caller must check.
       		cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, 
       				null, 
       				query, 
       				null, 
       				null);
        } catch (Exception e) {
    		Log.e(TAG, "Error getOperationCursor()", e);
    	}
        
        return cursor;
    };

    public Cursor getPatternCursor(long id) {
    	Cursor cursor = null;
       	    	
    	// Each pattern has a sending and a receiving side (suffixes _s and _r), so the currency,
    	// account and category tables are each joined twice under separate aliases to fetch both
    	// sides' code or name.
    	String query = "Select " + 
    			"rg_patterns." + BaseColumns._ID + ", " + 
    			"rg_patterns.creation_date, " +
    			"rg_patterns.out, " +
    			"rg_patterns.account_s, " +
    			"rg_patterns.account_r, " +
    			"rg_patterns.curr_s, " +
    			"rg_patterns.curr_r, " +
    			"rg_patterns.category_s, " +
    			"rg_patterns.category_r, " +
    			"rg_patterns.summa_s, " +
    			"rg_patterns.summa_r, " +
    			"rg_patterns.qty, " +
    			"rg_patterns.descr, " +
    			"rg_patterns.long_descr, " +
       			" t_curr_s.char_code as char_code_s, " +
    			" t_curr_r.char_code as char_code_r, " +
    			" t_acc_s.descr as acc_descr_s, " + 
    			" t_acc_r.descr as acc_descr_r, " +
    			" t_cat_s.descr as cat_descr_s, " +
    			" t_cat_r.descr as cat_descr_r " +
    			" FROM rg_patterns as rg_patterns" + 
    			" left join ref_currency as t_curr_s  on " +
    			"rg_patterns.curr_s = t_curr_s._id " +
    			" left join ref_currency as t_curr_r  on " +
    			"rg_patterns.curr_r = t_curr_r._id " +
    			" left join ref_accounts as t_acc_s  on " +
    			"rg_patterns.account_s = t_acc_s._id " +
    			" left join ref_accounts as t_acc_r  on " +
    			"rg_patterns.account_r = t_acc_r._id " +
    			" left join ref_categories as t_cat_s  on " +
    			"rg_patterns.category_s = t_cat_s._id " +
    			" left join ref_categories as t_cat_r  on " +
    			"rg_patterns.category_r = t_cat_r._id ";

    	String w_str = "";
    		// Unlike getOperationCursor there is no branch without a filter: the _id condition is
    		// always added, so only rows with that id come back.
    		w_str = " WHERE "
    				+ "rg_patterns." + BaseColumns._ID + " = '" + id + "'";    									    	
    	    			       	
       	query = query + w_str;
                	    	
       	ContentResolver cr = mContext.getContentResolver();
       	
       	try {
       		cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, 
       				null, 
       				query, 
       				null, 
       				null);
        } catch (Exception e) {
    		Log.e(TAG, "Error getPatternCursor()", e);
    	}
        
        return cursor;
    };

    public String[] getDataContent(String table_name){    
       	// Maps a table name to the column list used for backups and uid filling, with _id first in
       	// every list. An unknown name returns null, and fillUidWhereIsNull then skips that table.
       	String[] content = null;
        
       	if ("ref_currency".equals(table_name)){    		    		
       		content = new String[]{    				
        			BaseColumns._ID,
        			"num_code",
        			"char_code",
        			"descr",
        			"long_descr",
        			"uid",
        			"synch"
        	};	
        } else if ("ref_categories".equals(table_name)){
        	content = new String[]{
        			BaseColumns._ID,
        			"out",
        			"descr",
        			"long_descr",
        			"uid",
        			"synch",
        			"is_group",
        			"parent",
        			"cat_color"
        	};	
        } else if ("ref_accounts".equals(table_name)){
        	content = new String[]{
        			BaseColumns._ID,
        			"descr",
        			"curr",
        			"long_descr",
        			"uid",
        			"synch",
        			"acc_color"
        	};	
        } else if ("rg_operations".equals(table_name)){
        	content = new String[]{
        			BaseColumns._ID,
        			"creation_date",
        			"out",
        			"account",
        			"category",
        			"curr",
        			"descr",
        			"long_descr",
        			"summa",
        			"plan",
        			"uid",
        			"synch",
        			"ids"        			
        	};	        	
        } else if ("rg_delrecords".equals(table_name)){
        	content = new String[]{
        			BaseColumns._ID,
        			"tname",
        			"uid"
        	};	        	
        } else if ("rg_patterns".equals(table_name)){
        	// Patterns have paired _s and _r columns and no uid or synch entry in this list.
        	content = new String[]{
        			BaseColumns._ID,
        			"creation_date",
        			"out",
        			"account_s",
        			"account_r",
        			"category_s",
        			"category_r",
        			"curr_s",
        			"curr_r",
        			"descr",
        			"long_descr",
        			"summa_s",
        			"summa_r",
        			"qty",
        			"type_of_repeat",
        			"start_date",
        			"day_of_month",
        			"days_of_week",
        			"execution_date"
        	};	        	
        }
        
       	return content;
    };
    
    public Uri getUriContent(String table_name){    
       	// Companion of getDataContent with the same six names. The two must stay in step, because
       	// BackupBaseToXml and fillUidWhereIsNull ask both for the same table name. Unknown names
       	// give null.
       	Uri content_uri = null;
        
       	if ("ref_currency".equals(table_name)){    		    		
       		content_uri = DbProvider.CONTENT_CURR_URI;	
        } else if ("ref_categories".equals(table_name)){
        	content_uri = DbProvider.CONTENT_CAT_URI;	
        } else if ("ref_accounts".equals(table_name)){
        	content_uri = DbProvider.CONTENT_ACC_URI;
        } else if ("rg_operations".equals(table_name)){
        	content_uri = DbProvider.CONTENT_OPER_URI;
        } else if ("rg_delrecords".equals(table_name)){
        	content_uri = DbProvider.CONTENT_DELRECS_URI;
        } else if ("rg_patterns".equals(table_name)){
        	content_uri = DbProvider.CONTENT_PATTERN_URI;
        }
        
       	return content_uri;
    };

    // Adds an entry about a deleted record to the deleted records table
    public void addLinksToDelRecs (Uri uri, String table_name, String uid){
    	// Records a deletion by table name and uid in rg_delrecords. Insert failures are only
    	// logged, so the caller cannot tell whether the entry was stored.
    	ContentResolver cr = mContext.getContentResolver();
        			
       	ContentValues values = new ContentValues();
       		        		
       	// tname takes the table name and uid the deleted record's identifier; ClearDataBase and
       	// RestoreBaseFromXml empty this table as well.
       	values.put("tname", table_name);
       	values.put("uid", uid);
       	
        try {        	
        	cr.insert(DbProvider.CONTENT_DELRECS_URI, values);

        } catch (Exception e) {
    		Log.e(TAG, "Error InsertRecord()", e);
    	}
    }    
    
    // Fill empty or missing uid fields with newly generated UUIDs
    public void fillUidWhereIsNull() {
    	
    	// Gives every row of the currency, category, account and operation tables that has a null
    	// or empty uid a new random UUID. The updates are queued and applied together in one batch
    	// at the end.
    	ContentResolver cr = mContext.getContentResolver();
    	
    	// Rows of rg_delrecords and rg_patterns are not visited.
    	String[] table_names = {    			
    	    	"ref_currency",
    	    	"ref_categories",
    	    	"ref_accounts",
    	    	"rg_operations"    	    	
    	};
    		
    	ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    	ContentValues values = new ContentValues();
    	
    	for ( int n = 0; n < table_names.length; n++ ){
    	
    		// find the uri of the table
    		Uri content_uri = getUriContent(table_names[n]);
    			
    			if (content_uri != null) {
    				// get the columns of the table
    				String[] content = getDataContent(table_names[n]);
    				
    				if (content != null) {
    					
    					try {    				
            				// The selection treats null and an empty string alike as a missing
            				// uid.
            				Cursor cursor  = cr.query(content_uri, 
            						content, 
            						"uid is null" +
            						" OR " +
            						"uid = ''", 
            						null, 
            						null);
            		
    						if (cursor != null && cursor.getCount() > 0) {
    		    	    	   
    		    	    	    cursor.moveToFirst();
    		    	    	    
    		    	    	    do  {		
    		    	    		    // values is reused for every row, so it is cleared before each
    		    	    		    // fresh UUID is put in.
    		    	    		    values.clear();
    		    	    		    values.put("uid", String.valueOf(UUID.randomUUID()));
    		    	    		    
    		    	    		    // Each update targets one row by _id, bound as a selection
    		    	    		    // argument rather than spliced into the text.
    		    	    		    batch.add(ContentProviderOperation.newUpdate(content_uri)
    		    	                        .withSelection(BaseColumns._ID + " = ? ", 
    		    	                        		new String[]{
    		    	        		    	String.valueOf(cursor.getString(cursor.getColumnIndex(BaseColumns._ID)))
    		    	                        })
    		    	                        .withValues(values)
    		    	                        .build());
    		    	    			
    		    	    	    } while (cursor.moveToNext());
    		    	    	   
    		    	    	    cursor.close();
    		    	    	        	    		
    						} 
    					
    				    } catch (SQLiteException e) {
    						Log.e(TAG, "Error fillUidWhereIsNull()", e);
    					}
    				}
    		    }    		
    	}
    	
    	// If no table had a missing uid, no batch is sent.
    	if (!batch.isEmpty()){
    		
    		try {						
				// The batch is handed to the provider registered under this authority, so it has
				// to be the provider behind the DbProvider URIs used here. RemoteException and
				// OperationApplicationException are logged and the method returns normally.
				cr.applyBatch(
						"com.finance.provider.palmfinance", 
						batch);
				
    		} catch (RemoteException e) {
				Log.e(TAG, "Error fillUidWhereIsNull()", e);
			} catch (OperationApplicationException e) {
				Log.e(TAG, "Error fillUidWhereIsNull()", e);
			}    		
    	}
    }
    
    public int BackupBaseToXml_Old(StringBuilder message) {    	    	

    	// Writes the currency, category, account and operation tables to a new XML file under
    	// PALMFINANCE on external storage, using hard-coded column lists and fixed column
    	// positions. Returns 1 with the file path in message, or -1 with an error text;
    	// rg_patterns is not written.
    	File sd = Environment.getExternalStorageDirectory();
    	
    	// writing to the sd card is not allowed
    	if (!sd.canWrite())
    	{
    		message.append("Error accessing sd card!");
    		return -1;
    	}
    	    	
    	// path to SD card
    	File backup_dir = new File(sd, "PALMFINANCE");
    	
    	// The result of mkdir is not checked; if it fails, the failure shows up at createNewFile
    	// or when the stream is opened, and both paths return -1.
    	if (!backup_dir.exists()) {
    		backup_dir.mkdir();
    	}    	
    	// get current date
    	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_HHmmss");
		Date date = new Date();
		// The file name is palm_ plus the current time as day-month-year, underscore,
		// hours-minutes-seconds, so backups taken in different seconds get different names.
		String backupDBPath = "palm_" + dateFormat.format(date) + ".xml";
				
     	// Start the creation of an XML document
    	File newxmlfile = new File(backup_dir, backupDBPath);
		
		try {
			newxmlfile.createNewFile();
		} catch (IOException e) {
			Log.e(TAG,"(IOException) exception in createNewFile() method", e);
			message.append("Error accessing sd card!");
			return -1;
		}
		
		//we have to bind the new file with a FileOutputStream
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(newxmlfile);
		} catch(FileNotFoundException e) {
			Log.e(TAG,"(FileNotFoundException) can't create FileOutputStream", e);
			message.append("Error accessing sd card!");
			return -1;
		}
		
		//we create a XmlSerializer in order to write xml data
		XmlSerializer serializer = Xml.newSerializer();
		try {
			//we set the FileOutputStream as output for the serializer, using UTF-8 encoding
			serializer.setOutput(fileos, "UTF-8");
			//Write <?xml declaration with encoding (if encoding not null) and standalone flag (if standalone not null)
			serializer.startDocument("UTF-8", true);
			//set indentation option
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			
			// Starting the main tag
			serializer.startTag(null, "palmfinance");      	

			// Select all currency records
	       	String[] content = new String[]{    				
        			BaseColumns._ID,
        			"num_code",
        			"char_code",
        			"descr",
        			"long_descr",
        			"uid",
        			"synch"
        	};	
	       	
	       	ContentResolver cr = mContext.getContentResolver();
	       	// Column positions 0 to 6 below follow this projection's order; reordering content
	       	// without the getString indexes would put values under the wrong attribute names.
	       	Cursor cursor  = cr.query(DbProvider.CONTENT_CURR_URI, 
						content, 
						null, 
						null, 
						null);	       			       
	        
	        serializer.startTag(null, "ref_currency");
	        
	        // An empty table still gets its empty ref_currency element.
	        if (cursor.getCount() > 0) {
	        	cursor.moveToFirst();
	        	String value;
	        	
	        	do  {
	        		
	        		serializer.startTag(null, "row");
	        		// _id
	        		value = cursor.getString(0); 
	        		// Nulls become "0" for numeric columns and "" for text, so every row carries
	        		// every attribute; summa further down falls back to "0.0".
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, BaseColumns._ID, value);
	    			// numeric code
	    			value = cursor.getString(1); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "num_code", value);
	    			// character code
	    			value = cursor.getString(2); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "char_code", value);
	    			// description
	    			value = cursor.getString(3); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "descr", value);	    					    					    				    				
	    			// full description
	    			value = cursor.getString(4); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "long_descr", value);
	    			// identifier
	    			value = cursor.getString(5); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "uid", value);
	    			// synchronization flag
	    			value = cursor.getString(6); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "synch", value);
	    						
					serializer.endTag(null, "row");
	    			
	    	    } while (cursor.moveToNext());
	    	       
	    	}	        	
	        // close the table tag
	        serializer.endTag(null, "ref_currency");
	        
	        // The same steps repeat for each table: new projection, query, table element, and one
	        // row element per record with nulls replaced.
	        content = new String[]{
        			BaseColumns._ID,
        			"out",
        			"descr",
        			"long_descr",
        			"uid",
        			"synch",
        			"is_group",
        			"parent",
        			"cat_color"
        	};
	        
	        cursor  = cr.query(DbProvider.CONTENT_CAT_URI, 
					content, 
					null, 
					null, 
					null);	       			       
	        
	        serializer.startTag(null, "ref_categories");
	        
	        if (cursor.getCount() > 0) {
	        	cursor.moveToFirst();
	        	String value;
	        	
	        	do  {
	        		
	        		serializer.startTag(null, "row");
	        		// _id
	        		value = cursor.getString(0); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, BaseColumns._ID, value);
	    			// category direction
	    			value = cursor.getString(1); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "out", value);
	    			// description
	    			value = cursor.getString(2); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "descr", value);	    					    					    				    				
	    			// full description
	    			value = cursor.getString(3); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "long_descr", value);
	    			// identifier
	    			value = cursor.getString(4); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "uid", value);
	    			// synchronization flag
	    			value = cursor.getString(5); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "synch", value);
	    			// group flag
	    			value = cursor.getString(6); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "is_group", value);
	    			// parent category
	    			value = cursor.getString(7); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "parent", value);
	    			// category color
	    			value = cursor.getString(8); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "cat_color", value);
	    						
					serializer.endTag(null, "row");
	    			
	    	    } while (cursor.moveToNext());
	    	       
	    	}	        	
	        // close the table tag
	        serializer.endTag(null, "ref_categories");
	        
	        content = new String[]{
        			BaseColumns._ID,
        			"descr",
        			"curr",
        			"long_descr",
        			"uid",
        			"synch",
        			"acc_color"
        	};
	       
	        cursor  = cr.query(DbProvider.CONTENT_ACC_URI, 
					content, 
					null, 
					null, 
					null);	
	        
	        serializer.startTag(null, "ref_accounts");
	        
	        if (cursor.getCount() > 0) {
	        	cursor.moveToFirst();
	        	String value;
	        	
	        	do  {
	        		
	        		serializer.startTag(null, "row");
	        		// _id
	        		value = cursor.getString(0); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, BaseColumns._ID, value);
	    			// account name
	    			value = cursor.getString(1); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "descr", value);
	    			// account currency
	    			value = cursor.getString(2); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "curr", value);	    					    					    				    				
	    			// full description
	    			value = cursor.getString(3); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "long_descr", value);
	    			// identifier
	    			value = cursor.getString(4); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "uid", value);
	    			// synchronization flag
	    			value = cursor.getString(5); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "synch", value);
	    			// account color
	    			value = cursor.getString(6); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "acc_color", value);
	    			
					serializer.endTag(null, "row");
	    			
	    	    } while (cursor.moveToNext());
	    	       
	    	}	        	
	        // close the table tag
	        serializer.endTag(null, "ref_accounts");
	        
	        content = new String[]{
        			BaseColumns._ID,
        			"creation_date",
        			"out",
        			"account",
        			"category",
        			"curr",
        			"descr",
        			"long_descr",
        			"summa",
        			"plan",
        			"uid",
        			"synch",
        			"ids"
	        };
	        
	        cursor  = cr.query(DbProvider.CONTENT_OPER_URI, 
					content, 
					null, 
					null, 
					null);	       			        
	        
	        serializer.startTag(null, "rg_operations");
	        
	        if (cursor.getCount() > 0) {
	        	cursor.moveToFirst();
	        	String value;
	        	
	        	do  {
	        		
	        		serializer.startTag(null, "row");
	        		// _id
	        		value = cursor.getString(0); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, BaseColumns._ID, value);
	    			// creation date
	    			value = cursor.getString(1); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "creation_date", value);
	    			// out
	    			value = cursor.getString(2); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "out", value);
	    			// account
	    			value = cursor.getString(3); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "account", value);	    					    					    				    				
	    			// category
	    			value = cursor.getString(4); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "category", value);
	    			// transaction currency
	    			value = cursor.getString(5); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "curr", value);
	    			// transaction description
	    			value = cursor.getString(6); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "descr", value);
	    			// full transaction description
	    			value = cursor.getString(7); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "long_descr", value);
	    			// amount
	    			value = cursor.getString(8); 
	        		value = (value == null) ? "0.0" : value;
	    			serializer.attribute(null, "summa", value);
	    			// plan flag
	    			value = cursor.getString(9); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "plan", value);	    
	    			// identifier
	    			value = cursor.getString(10); 
	        		value = (value == null) ? "" : value;
	    			serializer.attribute(null, "uid", value);
	    			// synchronization flag
	    			value = cursor.getString(11); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "synch", value);
	    			// ids
	    			value = cursor.getString(12); 
	        		value = (value == null) ? "0" : value;
	    			serializer.attribute(null, "ids", value);
	    						
					serializer.endTag(null, "row");
	    			
	    	    } while (cursor.moveToNext());
	    	       
	    	}	        	
	        // close the table tag
	        serializer.endTag(null, "rg_operations");
	        
	        // close the root tag
	        serializer.endTag(null, "palmfinance");       		
			
			serializer.endDocument();
			//write xml data into the FileOutputStream
			serializer.flush();
			//finally we close the file stream
			fileos.close();
			
    		// The message holds the directory, a slash, a newline and the file name, so the two
    		// parts show on separate lines.
    		message.append(backup_dir.getPath())
    		.append("/")
    		.append("\n")
    		.append(backupDBPath);
    		return 1;

		} catch (Exception e) {
			// Any exception after the stream is opened ends here with -1; the partly written file
			// is not deleted.
			Log.e(TAG, "Error unloading in the xml file!", e);
			message.append("Error unloading in the xml file!");
			return -1;
		}		 			    
    }

    public int BackupBaseToXml(StringBuilder message) {    	    	

    	// Writes the same XML shape as BackupBaseToXml_Old but for five tables. Each table's
    	// columns and URI come from getDataContent and getUriContent, and every column present in
    	// the cursor is copied. Returns 1 with the path in message, or -1 with an error text.
    	File sd = Environment.getExternalStorageDirectory();
    	
    	// writing to the sd card is not allowed
    	if (!sd.canWrite())
    	{
    		message.append("Error accessing sd card!");
    		return -1;
    	}
    	    	
    	// path to SD card
    	File backup_dir = new File(sd, "PALMFINANCE");
    	
    	if (!backup_dir.exists()) {
    		backup_dir.mkdir();
    	}    	
    	// get current date
    	SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_HHmmss");
		Date date = new Date();
		String backupDBPath = "palm_" + dateFormat.format(date) + ".xml";
				
     	// Start the creation of an XML document
    	File newxmlfile = new File(backup_dir, backupDBPath);
		
		try {
			newxmlfile.createNewFile();
		} catch (IOException e) {
			Log.e(TAG,"(IOException) exception in createNewFile() method", e);
			message.append("Error accessing sd card!");
			return -1;
		}
		
		//we have to bind the new file with a FileOutputStream
		FileOutputStream fileos = null;
		try {
			fileos = new FileOutputStream(newxmlfile);
		} catch(FileNotFoundException e) {
			Log.e(TAG,"(FileNotFoundException) can't create FileOutputStream", e);
			message.append("Error accessing sd card!");
			return -1;
		}
		
		//we create a XmlSerializer in order to write xml data
		XmlSerializer serializer = Xml.newSerializer();
		try {
			//we set the FileOutputStream as output for the serializer, using UTF-8 encoding
			serializer.setOutput(fileos, "UTF-8");
			//Write <?xml declaration with encoding (if encoding not null) and standalone flag (if standalone not null)
			serializer.startDocument("UTF-8", true);
			//set indentation option
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			
			// Starting the main tag
			serializer.startTag(null, "palmfinance");      	

			// Tables to export
			String[] table_names = {    			
	    	    	"ref_currency",
	    	    	"ref_categories",
	    	    	"ref_accounts",
	    	    	"rg_operations",    			
	    	    	"rg_patterns"    	    	
	    	};
	    	
	    	// The table order sets the element order in the file, and RestoreBaseFromXml inserts
	    	// rows in that same order: the reference tables first, then the operations and
	    	// patterns that hold their ids.
	    	ContentResolver cr = mContext.getContentResolver();
	    	Uri content_uri = null;
	    	for ( int n = 0; n < table_names.length; n++ ) {
	    	
	    		// find the columns and uri of the table
	    		String[] content = getDataContent(table_names[n]);
	    		content_uri = getUriContent(table_names[n]);
		       	// No selection is given, so every row of the table is exported.
		       	Cursor cursor  = cr.query(content_uri, 
							content, 
							null, 
							null, 
							null);	       			       
		        
		        // The table element is written whether or not the cursor has rows.
		        serializer.startTag(null, table_names[n]);
		        
		        if ((cursor != null) &&
		        		(cursor.getCount() > 0)) {
		        	cursor.moveToFirst();
		        	String value;
		        	
		        	do  {		        		
		        		
		        		serializer.startTag(null, "row");
		        		// Attribute names come from the cursor's own column names, so they match
		        		// what RestoreBaseFromXml reads as long as getDataContent and the restore
		        		// code list the same columns.
		        		String[] columnNames = cursor.getColumnNames();
		        		
		        		for ( int col = 0; col < columnNames.length; col++) {
		        			
		        			// Every value is read as a string whatever its stored type, so numbers
		        			// are written in their text form.
		        			value = cursor.getString(cursor.getColumnIndex(columnNames[col]));
		        		
		        			// A null column gets no attribute, and RestoreBaseFromXml then
		        			// inserts null for it. BackupBaseToXml_Old writes "0" or "" in the
		        			// same case.
		        			if (value != null)
		        				serializer.attribute(null, columnNames[col], value);
		        			
		        	    }

		        		
		        		serializer.endTag(null, "row");
		    			
		    	    } while (cursor.moveToNext());
		    	       
		    	}	        	
		        // Each cursor is closed once its table is written, before the next table is
		        // queried.
		        if (cursor != null)
		        	cursor.close();
		        // close the table tag
		        serializer.endTag(null, table_names[n]);	        
	        	       		
	    	}        
	        
	        // close the root tag
	        serializer.endTag(null, "palmfinance");       		
			
			serializer.endDocument();
			//write xml data into the FileOutputStream
			serializer.flush();
			//finally we close the file stream
			fileos.close();
			
    		message.append(backup_dir.getPath())
    		.append("/")
    		.append("\n")
    		.append(backupDBPath);
    		
    		return 1;

		} catch (Exception e) {
			Log.e(TAG, "Error unloading in the xml file!", e);
			message.append("Error unloading in the xml file!");
			// The output stream is closed on failure too, so the file handle is released; a close
			// error is ignored because -1 is returned either way.
			try {
				fileos.close();
			} catch (IOException e1) {
			}
			return -1;
		}	
		
    }
    
    
    public void ClearDataBase() {
    	// Empties six tables in one provider batch; each delete carries no selection.
    	ContentResolver cr = mContext.getContentResolver();

    	ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    		    		    		
		// Operations and patterns, which hold ids from the category, account and currency tables,
		// are deleted before those tables.
		batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_DELRECS_URI)
				.build());

		batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_OPER_URI)
				.build());
		
		batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_PATTERN_URI)
				.build());
		
		batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_CAT_URI)
				.build());

		batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_ACC_URI)
				.build());
		
		batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_CURR_URI)
				.build());
    	
        try {					
			// Failures are only printed as stack traces, and the method reports nothing back to
			// its caller.
			cr.applyBatch(
					"com.finance.provider.palmfinance", 
					batch);
		} catch (RemoteException e) {			
			e.printStackTrace();
		} catch (OperationApplicationException e) {			
			e.printStackTrace();
		}

    }
    
    public String copyDataBase() {
    	
    	// Copies the raw database file byte for byte to PALMFINANCE with a .bac suffix and returns
    	// the directory, a slash, a newline and the file name. It returns null when external
    	// storage is not writable, when the database file is absent, or on an IOException.
    	String fullpath = null;

    	try {
    		
    		File data = Environment.getDataDirectory(); 
    		File sd = Environment.getExternalStorageDirectory();

    		if (sd.canWrite()) {
    			// path to SD card
    			File backup_dir = new File(sd, "PALMFINANCE");
    			
    	    	if (!backup_dir.exists()) {
    	    		backup_dir.mkdir();
    	    	}
    			
    			// name of the new database
    			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy_HHmmss");
    			Date date = new Date();
    			// Same timestamp pattern as the XML backups; only the suffix differs.
    			String backupDBPath = "palm_" + dateFormat.format(date) + ".bac";
    			
    			// The relative part is appended to the system data directory, giving
    			// /data/data/com.finance.palmfinance/databases/palmfinance.db.
    			File currentDB = new File(data, "/data/com.finance.palmfinance/databases/palmfinance.db");
    			
				File backupDB = new File(backup_dir, backupDBPath);
				
    			if (currentDB.exists()) {
    				
    				InputStream mInput = new FileInputStream(currentDB);
    				OutputStream mOutput = new FileOutputStream(backupDB);
    				
    				byte[] buffer = new byte[1024];
    				int length;
    				
    				// read returns -1 at end of file, which stops the loop; each pass writes only
    				// the bytes actually read, so the final partial buffer is copied exactly.
    				while ((length = mInput.read(buffer))>0){
    					
    					mOutput.write(buffer, 0, length);
    					
    				}
    				
    				fullpath = backup_dir.getPath() + "/" + "\n" + backupDBPath;
    				
    				//Close the streams
    				mInput.close();
    				mOutput.close();
    				
    			}
    		}
    	} catch (IOException e) {
    		Log.e(TAG, "Error backupDataBase()", e);
    	}
    	
    	return fullpath;
    }
  
    public int RestoreBaseFromXml(String backupDBpath, StringBuilder message) {
    	// Restores a backup named backupDBpath from PALMFINANCE on external storage by parsing the
    	// whole file into one batch of deletes followed by inserts, then applying it. Returns 1 on
    	// success or -1 on any failure, and appends a user message to message.
    	File backup_dir = 
    			new File(Environment.getExternalStorageDirectory(), "PALMFINANCE");
    	
    	Resources res = mContext.getResources();

    	// Starts at 0, drops to -1 on a directory or parse failure, and becomes 1 only once the
    	// batch is applied.
    	int result_ok = 0;
    	// the backup directory cannot be read
    	if (!backup_dir.canRead()) {
    		// canRead is also false for a missing directory, so this branch and the exists check
    		// below give the same message.
    		message.append(res.getString(R.string.toast_error_access_sd));
    		result_ok = -1;
    	} else {
    		// the backup directory does not exist
    		if (!backup_dir.exists()) {
    			message.append(res.getString(R.string.toast_error_access_sd));
    			result_ok = -1;
    		} else {
    			
    			// backupDBpath is resolved relative to the backup directory, as with the file
    			// names that BackupBaseToXml reports.
    			File backupDB = new File(backup_dir, backupDBpath);
    			
    			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
    		    ContentResolver cr = mContext.getContentResolver();
    		    
    			try {
    				
    				InputStream mInput = new FileInputStream(backupDB);
    				XmlPullParser parser = Xml.newPullParser();
    				// A null encoding lets the parser take the encoding from the XML declaration,
    				// which the backup writes as UTF-8.
    				parser.setInput(mInput, null);
    				
    				// Remembers the last table element seen: 1 currency, 2 categories, 3 accounts,
    				// 4 operations, 5 patterns. While it is 0, row elements match no case and are
    				// skipped.
    				int nTable = 0;
    				
    				// The six deletes are queued before any insert, so applyBatch empties the
    				// tables first. The batch runs only after parsing succeeds, so a file that
    				// fails to parse leaves the database as it was.
    				batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_DELRECS_URI)									
    						.build());
    		    				    				    				
    				batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_OPER_URI)									
    						.build());
    				
    				batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_PATTERN_URI)									
    						.build());
    				    		    		
    				batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_CURR_URI)									
    						.build());		
    				    		    		
    				batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_CAT_URI)									
    						.build());
    				    		    		
    				batch.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_ACC_URI)									
    						.build());    				    		
                    
    	            // Start XML parsing
    	            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
    	            	
    	            	// Tag names match case-insensitively; an unknown element name leaves
    	            	// nTable unchanged.
    	            	if (parser.getEventType() == XmlPullParser.START_TAG) { 
    	            		if (parser.getName().equalsIgnoreCase("ref_currency")) {              			
    	    	            	nTable = 1;  
    	    	            } else if (parser.getName().equalsIgnoreCase("ref_categories")) {	            		
    	    	            	nTable = 2;
    	    	            } else if (parser.getName().equalsIgnoreCase("ref_accounts")) {
    	    	            	nTable = 3;    	    	            	            	
    	    	            } else if (parser.getName().equalsIgnoreCase("rg_operations")) {
    	    	            	nTable = 4;
    	    	            } else if (parser.getName().equalsIgnoreCase("rg_patterns")) {
    	    	            	nTable = 5;
    	    	            }
    	    	            
    	    	            // Each row becomes one insert into the table chosen by nTable. The _id
    	    	            // is kept from the file, so the ids stored in operations and patterns
    	    	            // still point at the restored reference rows.
    	    	            if (parser.getName().equalsIgnoreCase("row")) {
    	    	            	switch (nTable)
    	    	            	{    	    	            		
    	    	            		// A missing attribute comes back from getAttributeValue as
    	    	            		// null and is inserted as such; files from BackupBaseToXml_Old
    	    	            		// carry every attribute for their four tables, with "0" or ""
    	    	            		// in place of nulls.
    	    	            		case 1: 
    	    	            			// add currency
    	    	            			batch.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_CURR_URI)
    	    	            					.withValue(BaseColumns._ID, 
    	    	            						parser.getAttributeValue(null, BaseColumns._ID))
    	    	            					.withValue("num_code", 
    	    	                					parser.getAttributeValue(null, "num_code"))        	    	                					
    	    	                				.withValue("char_code", 
    	    	                					parser.getAttributeValue(null, "char_code"))
    	    	                				.withValue("descr", 
    	    	                					parser.getAttributeValue(null, "descr"))
    	    	                				.withValue("long_descr", 
    	    	                					parser.getAttributeValue(null, "long_descr"))
    	    	            					.withValue("uid", 
    	    	                					parser.getAttributeValue(null, "uid"))
    	    	                				.withValue("synch", 
    	    	                					parser.getAttributeValue(null, "synch"))
    	    	                				.build());    	    		    		    		
    	    	            		break;
    	    	            		    	    	            	
    	    	            		case 2: 
    	    	            			// add category
    	    	            			batch.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_CAT_URI)
    	    	            					.withValue(BaseColumns._ID, 
    	                						parser.getAttributeValue(null, BaseColumns._ID))
    	                					.withValue("out", 
    	                						parser.getAttributeValue(null, "out"))
    	                					.withValue("descr", 
    	        	                			parser.getAttributeValue(null, "descr"))
    	        	                		.withValue("long_descr", 
    	        	                			parser.getAttributeValue(null, "long_descr"))
    	        	                		.withValue("uid", 
    	            	                		parser.getAttributeValue(null, "uid"))
    										.withValue("synch", 
    	                					parser.getAttributeValue(null, "synch"))
    	                					.withValue("is_group", 
    	                					parser.getAttributeValue(null, "is_group"))
    	            						.withValue("parent", 
    	                					parser.getAttributeValue(null, "parent"))    	                					
    	                				.withValue("cat_color", 
    	    	                				parser.getAttributeValue(null, "cat_color"))
    	    	                		.build());    	    		    		    		
    	    	            		break;
    	    	           
    	    	            		case 3: 
    	    	            			// add account
    	    	            			batch.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_ACC_URI)
    	    	            					.withValue(BaseColumns._ID, 
    	            							parser.getAttributeValue(null, BaseColumns._ID))
    	            						.withValue("descr", 
    	            							parser.getAttributeValue(null, "descr"))
    	            						.withValue("curr", 
    	            							parser.getAttributeValue(null, "curr"))
    	        	                		.withValue("long_descr", 
    	        	                			parser.getAttributeValue(null, "long_descr"))
    	        	                		.withValue("uid", 
    	            	                		parser.getAttributeValue(null, "uid"))
    										.withValue("synch", 
    	                						parser.getAttributeValue(null, "synch"))
    	                					.withValue("acc_color", 
        	                					parser.getAttributeValue(null, "acc_color"))        	                					
    	    	                		.build());    	    		    		    		
    	    	            		break;
    	    	            		    	    	            	
    	    	            		case 4: 
    	    	            			// add transaction
    	    	            			batch.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_OPER_URI)
    	    	            					.withValue(BaseColumns._ID, 
    	            							parser.getAttributeValue(null, BaseColumns._ID))
    	            						.withValue("creation_date", 
    	            							parser.getAttributeValue(null, "creation_date"))
    	            						.withValue("out", 
    	            							parser.getAttributeValue(null, "out"))
    	        	                		.withValue("account", 
    	        	                			parser.getAttributeValue(null, "account"))
    	        	                		.withValue("category", 
    	            	                		parser.getAttributeValue(null, "category"))
    										.withValue("curr", 
    	                						parser.getAttributeValue(null, "curr"))
    	                					.withValue("descr", 
        	                					parser.getAttributeValue(null, "descr"))
        	                				.withValue("long_descr", 
        		    	            			parser.getAttributeValue(null, "long_descr"))
        		    	            		.withValue("summa", 
            		    	            		parser.getAttributeValue(null, "summa"))
											.withValue("plan", 
            	                				parser.getAttributeValue(null, "plan"))
    	                					.withValue("uid", 
        	            	                	parser.getAttributeValue(null, "uid"))
    										.withValue("synch", 
    	                						parser.getAttributeValue(null, "synch"))
    	                					.withValue("ids", 
        	                					parser.getAttributeValue(null, "ids"))
    	                			.build());    	    		    		    		
    	    	            		break;
    	    	            			    	    	            									
    	    	            		case 5: 
    	    	            			// add transaction pattern
    	    	            			batch.add(ContentProviderOperation.newInsert(DbProvider.CONTENT_PATTERN_URI)
												.withValue(BaseColumns._ID, 
												parser.getAttributeValue(null, BaseColumns._ID))
												.withValue("creation_date", 
												parser.getAttributeValue(null, "creation_date"))
												.withValue("out", 
												parser.getAttributeValue(null, "out"))
												.withValue("account_s", 
												parser.getAttributeValue(null, "account_s"))
												.withValue("account_r", 
												parser.getAttributeValue(null, "account_r"))
												.withValue("category_s", 
												parser.getAttributeValue(null, "category_s"))
												.withValue("category_r", 
												parser.getAttributeValue(null, "category_r"))
	        	                				.withValue("curr_s", 
	        	                				parser.getAttributeValue(null, "curr_s"))
	        	                				.withValue("curr_r", 
	        	                				parser.getAttributeValue(null, "curr_r"))
	        	                				.withValue("descr", 
	            	                			parser.getAttributeValue(null, "descr"))
	            	                			.withValue("long_descr", 
		    	            	                parser.getAttributeValue(null, "long_descr"))
											    .withValue("summa_s", 
            		    	            	    parser.getAttributeValue(null, "summa_s"))
            		                            .withValue("summa_r", 
		    	            	                parser.getAttributeValue(null, "summa_r"))
    	    	            	            	.withValue("qty", 
            		                        	parser.getAttributeValue(null, "qty"))
            		                        	.withValue("type_of_repeat", 
		    	            	            	parser.getAttributeValue(null, "type_of_repeat"))
            		                        	.withValue("start_date", 
		    	            	            	parser.getAttributeValue(null, "start_date"))    	                				
    	                					.withValue("day_of_month", 
		    	            	            	parser.getAttributeValue(null, "day_of_month"))
    	                					.withValue("days_of_week", 
		    	            	                parser.getAttributeValue(null, "days_of_week"))
		    	            	            .withValue("execution_date", 
		    	            	            	parser.getAttributeValue(null, "execution_date"))
		    	            	            .build());
    	    	            		break;
    	    	            	}
    	    	            }    	    	            	
    	            		}            		            		
    	            		
    	                // next advances one event; text, end tags and other events pass through
    	                // unprocessed until END_DOCUMENT ends the loop.
    	                parser.next();
    	            }	            	
    	            mInput.close();
    			
    			} catch (Throwable t) {
    				Log.e(TAG, "Error restoreDataBase() from xml", t);
    				message.append("Error restoreDataBase() from xml");
    				result_ok = -1;
    			}
    			
    			// The batch is applied only if reading the file raised nothing.
    			if (result_ok >= 0) {
    				
    				try {
    					
    					// All deletes and inserts run in a single applyBatch call to the provider
    					// under this authority; a failure sets -1 and appends the exception
    					// message.
    					cr.applyBatch(
    							"com.finance.provider.palmfinance", 
    							batch);
    					
    					message.append(res.getString(R.string.toast_status_recoverydata));
    					// The success text and 1 are set only after applyBatch returns without an
    					// exception.
    					result_ok = 1;
    							
    				} catch (RemoteException e) {
    					e.printStackTrace();
    					message.append(e.getMessage());
    					result_ok = -1;

    				} catch (OperationApplicationException e) {
    					e.printStackTrace();
    					message.append(e.getMessage());
    					result_ok = -1;
    				}	    									
    				
    			}	    			
    			
    		}
    	}

    	return result_ok;
    	
    }
 
    public String currFormat(Double summa, String currencyCode) {

	    	// Formats the amount with a space as thousands separator and exactly two decimals,
	    	// then appends the trimmed currency code: 1234567.5 with " EUR " gives "1 234 567.50
	    	// EUR". A null code leaves a trailing space.
	    	String s = currencyCode == null ? "" : currencyCode.trim();
	    	
	    	DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	    	dfs.setGroupingSeparator(' ');
			// The decimal separator still comes from the default locale, since only the grouping
			// separator is overridden.
			DecimalFormat df = new DecimalFormat("#,##0.00",dfs);
			return df.format(summa) +" " + s;
    }

    public void updateWidgetACC() {
    	// Broadcasts the widget update action with the key and value that AccWidget defines for
    	// it.
    	Intent intent = new Intent(AccWidget.ACTION_WIDGET_UPDATE);
    	intent.putExtra(AccWidget.KEY_UPDATE_WIDGET_ACC, AccWidget.VALUE_UPDATE_WIDGET_ACC);
    	mContext.sendBroadcast(intent);
    }
    
    public void updateAllListView() {
		// Sends the app's custom broadcast action with the extra "type" set to 777, the fixed
		// value this method always uses.
		Intent intent = new Intent("com.finance.palmfinance.BROADCAST");
		intent.putExtra("type", 777);
		mContext.sendBroadcast(intent);
    } 
   
    // save the string in the settings
    public void savePreferenceString( String key_name, String value) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key_name, value);
		// commit writes the change synchronously on the calling thread; its boolean result is
		// ignored.
		editor.commit();
	}
        
    // Returns true if the id belongs to a report
    public boolean isReport(int id){
    	// Only the ids 1, 2, 3 and 4 count as reports.
    	if (id == 1 || id == 2
    			|| id == 3 || id == 4)
    		return true;
    	else
    		return false;
    }
    
    public boolean InternetConnectionAvailable() {

    	ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

    	// No active network yields null and so false; a network that exists but is not connected
    	// also gives false.
    	NetworkInfo nInfo = cm.getActiveNetworkInfo();
    	return nInfo != null && nInfo.isConnected();
    }
    
    public double tabletSize(){
    	// Stays 0 if reading the display metrics throws, since the catch below swallows
    	// everything.
    	double size = 0;
    	try{
           // Compute screen size
    	   DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
    	   // Pixels divided by dots per inch give each side in inches; xdpi and ydpi are used
    	   // separately because density can differ per axis.
    	   float screenWidth  = dm.widthPixels / dm.xdpi;
           float screenHeight = dm.heightPixels / dm.ydpi;
           // The diagonal is the hypotenuse: 1080 by 1920 pixels at 480 dpi on both axes gives
           // 2.25 and 4.0 inches, and sqrt(5.0625 + 16) is about 4.59.
           size = Math.sqrt(Math.pow(screenWidth, 2) +
                                    Math.pow(screenHeight, 2));
       }catch(Throwable t){
       }
       return size;
    }
      
    	public static void zip(String[] _files, String zipFileName) throws IOException {
    		
    		// Writes each listed file into zipFileName as a flat entry named after its last path
    		// segment, copying in 1024-byte chunks; the same size serves the BufferedInputStream
    		// and the read calls.
    		final int BUFFER_SIZE = 1024;
    		
    	    ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
    	      new FileOutputStream(zipFileName)));
    	    try {
    	      BufferedInputStream origin = null;
    	      byte data[] = new byte[BUFFER_SIZE];

    	      for (int i = 0; i < _files.length; i++) {
    	        FileInputStream fi = new FileInputStream(_files[i]);
    	        origin = new BufferedInputStream(fi, BUFFER_SIZE);
    	        try {
    	          // The entry name is the text after the last "/", so "/sdcard/a/b.xml" becomes
    	          // "b.xml" and a name without a slash is kept whole. Two inputs with the same
    	          // last segment give duplicate entry names, which ZipOutputStream rejects with a
    	          // ZipException.
    	          ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
    	          out.putNextEntry(entry);
    	          int count;

    	          // read returns -1 at the end of the input file; only count bytes are written on
    	          // each pass.
    	          while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
    	            out.write(data, 0, count);
    	          }
    	        }
    	        finally {
    	          origin.close();
    	        }
    	      }
    	    }
    	    finally {
    	      // Closing the zip stream also writes the archive's central directory, so the file is
    	      // a complete archive only after this close.
    	      out.close();
    	    }
    	    
    	  }

    public static void unzip(String zipFile, String location) throws IOException {
        
    	try  {
            // Extracts every entry of zipFile under location, creating the directory first; an
            // entry is written only when its canonical path lies inside that directory.
            File f = new File(location);
            if(!f.isDirectory()) {
                f.mkdirs();
            }
            // The canonical form resolves ".." and symbolic links, so the containment test below
            // compares real paths.
            String locationPath = f.getCanonicalPath();
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile));
            try {
                ZipEntry ze = null;
                while ((ze = zin.getNextEntry()) != null) {
                    // Entry names are appended directly to location, so location must end with a
                    // separator: with "out" and entry "a.txt" the path is "outa.txt", which lies
                    // outside the directory and is skipped.
                    String path = location + ze.getName();
                    File unzipFile = new File(path);
                    
                    // skip entries that would be written outside the target directory
                    if (!unzipFile.getCanonicalPath().startsWith(locationPath + File.separator)) {
                        continue;
                    }
                    
                    // Directory entries only create the folder. File entries overwrite any
                    // existing file, because the stream is opened with append set to false.
                    if (ze.isDirectory()) {
                        if(!unzipFile.isDirectory()) {
                        	unzipFile.mkdirs();
                        }
                    } else {
                    	FileOutputStream out = new FileOutputStream(path, false);
                    	
                        try {
                        	// Copies the entry one byte at a time; read returns -1 at the end of
                        	// the current entry, not of the whole archive.
                        	for (int c = zin.read(); c != -1; c = zin.read()) {
                        		out.write(c);
                            }
                            zin.closeEntry();
                        } 
                        finally {
                        	out.close();
                        }
                    }
                }
            } 
            finally {
                zin.close();
            }
        } 
        catch (Exception e){
        	
            // Any exception, IOException included, is logged here and not rethrown, so callers
            // learn nothing of a failed extraction.
            Log.e(TAG, "Unzip exception", e);    
            
        }	
    	
    }
        
}
