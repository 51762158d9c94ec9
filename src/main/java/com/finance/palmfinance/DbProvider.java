/*
 * Exposes the app's SQLite finance database through a content provider. The static URI matcher
 * turns a content URI into a code, TABLES_MAP turns that code into a table name, and query,
 * insert, update and delete then run against the single database palmDB that onCreate opens. Codes
 * above 10 address one row by the numeric last path segment, while the query code runs the
 * caller's selection as raw SQL. The nested DbHelper builds the schema with seed currencies and
 * accounts on first open and migrates older versions step by step. Insert, update and delete
 * notify the touched URI so cursors from query refresh, and applyBatch wraps a batch of these
 * calls in one transaction.
 */
package com.finance.palmfinance;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DbProvider extends ContentProvider {
	/**
	 * Static so that the static nested DbHelper can reach resources during onUpgrade; it is
	 * assigned in onCreate before the database is opened.
	 */
	private static Context mContext;
	private static final String TAG = "DbProvider";

	//VERSION
	private static final int DATABASE_VERSION = 10;

	// db & tables' names
	public static final String DATABASE_NAME = "palmfinance.db";
	public static final String FULL_DB_PATH = "/data/com.finance.palmfinance/databases/palmfinance.db";

	/**
	 * The table names double as the path segments of the content URIs and as the values in
	 * TABLES_MAP, so renaming one changes the URI that clients must use.
	 */
	public static final String t_acc = "ref_accounts";
	public static final String t_cat = "ref_categories";
	public static final String t_curr = "ref_currency";
	public static final String t_oper = "rg_operations";
	public static final String t_delrecs = "rg_delrecords";
	public static final String t_pat = "rg_patterns";

	// fields in the table t_acc
	public static final String f_acc_id = "_id";
	public static final String f_acc_uid = "uid";
	public static final String f_acc_curr = "curr";
	public static final String f_acc_descr = "descr";
	public static final String f_acc_ldescr = "long_descr";
	public static final String f_acc_synch = "synch";
	public static final String f_acc_color = "acc_color"; // color of acc for dispay in gui

	// fields in the table t_cat
	public static final String f_cat_id = "_id";
	public static final String f_cat_uid = "uid";
	public static final String f_cat_out = "out";
	public static final String f_cat_descr = "descr";
	public static final String f_cat_ldescr = "long_descr";
	public static final String f_cat_synch = "synch";
	public static final String f_cat_is_group = "is_group";
	/**
	 * Holds the _id of a group row in the same categories table; the version 6 upgrade fills it
	 * for every non-group category.
	 */
	public static final String f_cat_parent = "parent"; // parent cat id
	public static final String f_cat_color = "cat_color"; // color of cat for dispay in gui

	// fields in the table t_curr
	public static final String f_curr_id = "_id";
	public static final String f_curr_uid = "uid";
	public static final String f_curr_charcode = "char_code";
	public static final String f_curr_numcode = "num_code";
	public static final String f_curr_descr = "descr";
	public static final String f_curr_ldescr = "long_descr";
	public static final String f_curr_synch = "synch";
		
	// fields in the table t_oper
	public static final String f_oper_id = "_id";
	public static final String f_oper_out = "out";
	public static final String f_oper_cat = "category";
	public static final String f_oper_acc = "account";
	public static final String f_oper_curr = "curr";
	public static final String f_oper_descr = "descr";
	public static final String f_oper_ldescr = "long_descr";
	public static final String f_oper_sum = "summa";
	public static final String f_oper_date = "creation_date";
	public static final String f_oper_plan = "plan";
	public static final String f_oper_uid = "uid";
	public static final String f_oper_synch = "synch";
	public static final String f_oper_ids = "ids";
	
	// fields in the table t_delrecs
	public static final String f_delrecs_id = "_id";
	public static final String f_delrecs_tname = "tname";
	public static final String f_delrecs_uid = "uid";
	
	// fields in the table t_pat
	public static final String f_pat_id = "_id";
	public static final String f_pat_descr = "descr";
	public static final String f_pat_ldescr = "long_descr";
	public static final String f_pat_date = "creation_date";
	public static final String f_pat_out = "out";
	public static final String f_pat_cat_s = "category_s"; // cat spend
	public static final String f_pat_cat_r = "category_r"; // cat recieve 
	public static final String f_pat_acc_s = "account_s";
	public static final String f_pat_acc_r = "account_r";
	public static final String f_pat_curr_s = "curr_s";
	public static final String f_pat_curr_r = "curr_r";
	public static final String f_pat_sum_s = "summa_s";
	public static final String f_pat_sum_r = "summa_r";
	public static final String f_pat_qty = "qty"; // qty executions
	public static final String f_pat_type_of_repeat = "type_of_repeat";
	public static final String f_pat_date_s = "start_date";
	public static final String f_pat_day_of_month = "day_of_month";
	public static final String f_pat_days_of_week = "days_of_week";
	public static final String f_pat_date_exec = "execution_date";

	// general fields
	public static final String f_synch = "synch";

	/**
	 * Every table's primary key column; query, update and delete build the filter "_id=<n>" from
	 * it for single-row URIs, and query sorts by it when no order is given.
	 */
	public static final String KEY_ID = "_id";
	public static final String KEY_UID = "uid";

	public static final String AUTHORITY = "com.finance.provider.palmfinance";

	public static final String TYPE = "type";

	public static final Uri CONTENT_ACC_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + t_acc);

	public static final Uri CONTENT_CAT_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + t_cat);

	public static final Uri CONTENT_CURR_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + t_curr);

	public static final Uri CONTENT_OPER_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + t_oper);

	public static final Uri CONTENT_DELRECS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + t_delrecs);

	public static final Uri CONTENT_PATTERN_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + t_pat);

	// raw SQL query uri
	public static final Uri CONTENT_OPER_QUERY = Uri.parse("content://"
			+ AUTHORITY + "/query");

	/**
	 * Opened once in onCreate and shared by every provider method, so the transaction begun in
	 * applyBatch also covers the insert, update and delete calls made inside it.
	 */
	private SQLiteDatabase palmDB;

	// date format
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Collection codes run from 1 to 7, and ITEMS_QUERY is the upper bound that delete, update and
	 * getType compare against.
	 */
	private static final int ITEMS_ACC = 1;
	private static final int ITEMS_CAT = 2;
	private static final int ITEMS_CURR = 3;
	private static final int ITEMS_OPER = 4;
	private static final int ITEMS_DELRECS = 5;
	private static final int ITEMS_PAT = 6;
	private static final int ITEMS_QUERY = 7;

	// ID id for single transactions
	private static final int ITEM_ACC_ID = 11;
	/**
	 * Each single-row code is its collection code plus 10, so the tests "uri_id > 10" in query,
	 * delete, update and getType pick out exactly these six codes.
	 */
	private static final int ITEM_CAT_ID = 12;
	private static final int ITEM_CURR_ID = 13;
	private static final int ITEM_OPER_ID = 14;
	private static final int ITEM_DELRECS_ID = 15;
	private static final int ITEM_PAT_ID = 16;

	//Broadcast
	public static final String BROADCAST_ACTION = "com.finance.palmfinance.BROADCAST";
	public static final int ID_ACTION_UPDATELIST = 777;
	//запросы рекламы
	public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";


	// Url mapping
	private static final UriMatcher uriMatcher;

	/**
	 * Both the collection code and the single-row code of a table map to the same name;
	 * ITEMS_QUERY has no entry because that path takes SQL instead of a table.
	 */
	private static HashMap<Integer, String> TABLES_MAP;

	// putting a list of matches
	static {
		// A URI that matches no pattern yields UriMatcher.NO_MATCH, which is -1.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, t_acc, ITEMS_ACC);
		// The "#" wildcard matches only a numeric segment, so a non-numeric id after the table
		// name does not match.
		uriMatcher.addURI(AUTHORITY, t_acc + "/#", ITEM_ACC_ID);
		uriMatcher.addURI(AUTHORITY, t_cat, ITEMS_CAT);
		uriMatcher.addURI(AUTHORITY, t_cat + "/#", ITEM_CAT_ID);
		uriMatcher.addURI(AUTHORITY, t_curr, ITEMS_CURR);
		uriMatcher.addURI(AUTHORITY, t_curr + "/#", ITEM_CURR_ID);
		uriMatcher.addURI(AUTHORITY, t_oper, ITEMS_OPER);
		uriMatcher.addURI(AUTHORITY, t_oper + "/#", ITEM_OPER_ID);
		uriMatcher.addURI(AUTHORITY, t_delrecs, ITEMS_DELRECS);
		uriMatcher.addURI(AUTHORITY, t_delrecs + "/#", ITEM_DELRECS_ID);
		uriMatcher.addURI(AUTHORITY, t_pat, ITEMS_PAT);
		uriMatcher.addURI(AUTHORITY, t_pat + "/#", ITEM_PAT_ID);
		// The raw-query path has no single-row form.
		uriMatcher.addURI(AUTHORITY, "query", ITEMS_QUERY);
	}

	// Ассоциативный массив таблиц в соответствии с мапингом
	static {
		TABLES_MAP = new HashMap<Integer, String>();
		TABLES_MAP.put(ITEMS_ACC, t_acc);
		TABLES_MAP.put(ITEM_ACC_ID, t_acc);
		TABLES_MAP.put(ITEMS_CAT, t_cat);
		TABLES_MAP.put(ITEM_CAT_ID, t_cat);
		TABLES_MAP.put(ITEMS_CURR, t_curr);
		TABLES_MAP.put(ITEM_CURR_ID, t_curr);
		TABLES_MAP.put(ITEMS_OPER, t_oper);
		TABLES_MAP.put(ITEM_OPER_ID, t_oper);
		TABLES_MAP.put(ITEMS_DELRECS, t_delrecs);
		TABLES_MAP.put(ITEM_DELRECS_ID, t_delrecs);
		TABLES_MAP.put(ITEMS_PAT, t_pat);
		TABLES_MAP.put(ITEM_PAT_ID, t_pat);
	}

	// Класс для Открытия\создания бд
	private static class DbHelper extends SQLiteOpenHelper {

		public DbHelper(Context context, String name,
				SQLiteDatabase.CursorFactory cursor_factory, int ver) {
			super(context, name, cursor_factory, ver);
		}

		// create a basic structure of tables
		@Override
		public void onCreate(SQLiteDatabase db) {
			// контрольные точки транзакциии
			db.beginTransaction();
			// Drops, creates and seeds run in one transaction, so a failure leaves no half-built
			// schema behind.
			try {
				// удаляем уже имеющиеся таблицы
				db.execSQL("DROP TABLE IF EXISTS " + t_acc);
				// Dropping first lets this method rebuild over leftover tables without "already
				// exists" errors.
				db.execSQL("DROP TABLE IF EXISTS " + t_cat);
				db.execSQL("DROP TABLE IF EXISTS " + t_curr);
				db.execSQL("DROP TABLE IF EXISTS " + t_oper);
				db.execSQL("DROP TABLE IF EXISTS " + t_delrecs);
				// create fields in table
				db.execSQL("CREATE TABLE "
						+ t_acc
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "descr TEXT, "
						+ "curr INTEGER, "
						+ "long_descr TEXT, "
						+ "uid TEXT, "
						+ "synch INTEGER, "
						+ "acc_color INTEGER);");
				db.execSQL("CREATE TABLE "
						+ t_cat
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "out BOOLEAN, "
						+ "descr TEXT, "
						+ "long_descr TEXT, "
						+ "uid TEXT, "
						+ "synch INTEGER, "
						+ "is_group BOOLEAN, "
						+ "parent INTEGER, "
						+ "cat_color INTEGER);");
				db.execSQL("CREATE TABLE "
						+ t_curr
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "num_code INTEGER, "
						+ "char_code TEXT, "
						+ "descr TEXT, "
						+ "long_descr TEXT, "
						+ "uid TEXT, "
						+ "synch INTEGER);");
				// SQLite writes CURRENT_TIMESTAMP as "YYYY-MM-DD HH:MM:SS", the same layout as
				// DATE_FORMAT, whenever an insert omits creation_date.
				db.execSQL("CREATE TABLE "
						+ t_oper
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "creation_date DATETIME DEFAULT CURRENT_TIMESTAMP, "
						+ "out BOOLEAN, " + "account INTEGER, "
						+ "category INTEGER, " + "curr INTEGER, "
						+ "descr TEXT, " + "long_descr TEXT, "
						+ "summa REAL, " + "plan INTEGER, " + "uid TEXT, "
						+ "synch INTEGER, " + "ids INTEGER);");

				db.execSQL("CREATE TABLE "
						+ t_delrecs
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "tname TEXT, "
						+ "uid TEXT"
						+ ");");

				db.execSQL("CREATE TABLE "
						+ t_pat
						+ " (" + f_pat_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ f_pat_date + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
						+ f_pat_out + " INTEGER, "
						+ f_pat_acc_s + " INTEGER, "
						+ f_pat_acc_r + " INTEGER, "
						+ f_pat_cat_s + " INTEGER, "
						+ f_pat_cat_r + " INTEGER, "
						+ f_pat_curr_s + " INTEGER, "
						+ f_pat_curr_r + " INTEGER, "
						+ f_pat_descr + " TEXT, "
						+ f_pat_ldescr + " TEXT, "
						+ f_pat_sum_s + " REAL, "
						+ f_pat_sum_r + " REAL, "
						+ f_pat_qty + " INTEGER, "
						+ f_pat_type_of_repeat + " INTEGER, "
						+ f_pat_date_s + " DATETIME, "
						+ f_pat_day_of_month + " INTEGER, "
						+ f_pat_days_of_week + " TEXT, "
						+ f_pat_date_exec +" DATETIME"
						+ ");");

				// inserting reference values
				ContentValues values = new ContentValues();
				// The same ContentValues is reused; each put overwrites the previous currency's
				// four keys. In the freshly created AUTOINCREMENT table the six inserts get _id 1
				// to 6 in this order: RUB, GBP, USD, BYR, EUR, UAH.
				values.put(f_curr_numcode, 643);
				values.put(f_curr_charcode, "RUB");
				values.put(f_curr_descr, "руб.");
				values.put(f_curr_ldescr, "Российский рубль");
				db.insert(t_curr, f_curr_numcode, values);

				values.put(f_curr_numcode, 826);
				values.put(f_curr_charcode, "GBP");
				values.put(f_curr_descr, "£");
				values.put(f_curr_ldescr, "British Pound");
				db.insert(t_curr, f_curr_numcode, values);

				values.put(f_curr_numcode, 840);
				values.put(f_curr_charcode, "USD");
				values.put(f_curr_descr, "$");
				values.put(f_curr_ldescr, "U.S. Dollar");
				db.insert(t_curr, f_curr_numcode, values);

				values.put(f_curr_numcode, 974);
				values.put(f_curr_charcode, "BYR");
				values.put(f_curr_descr, "р.");
				values.put(f_curr_ldescr, "Белорусский рубль");
				db.insert(t_curr, f_curr_numcode, values);

				values.put(f_curr_numcode, 978);
				values.put(f_curr_charcode, "EUR");
				values.put(f_curr_descr, "€");
				values.put(f_curr_ldescr, "euro");
				db.insert(t_curr, f_curr_numcode, values);

				values.put(f_curr_numcode, 980);
				values.put(f_curr_charcode, "UAH");
				values.put(f_curr_descr, "грн.");
				values.put(f_curr_ldescr, "Гривна");
				db.insert(t_curr, f_curr_numcode, values);

				// example accounts
				values.clear();
				// values.clear() first, so no currency keys leak into the account inserts, which
				// would fail on columns the accounts table lacks.
				values.put(DbProvider.f_acc_descr, "Счет в РУБ");
				// Currency _id 1 is RUB, the first currency inserted above.
				values.put(DbProvider.f_acc_curr, 1);
				values.put(DbProvider.f_acc_ldescr,
						"пример (измените или добавьте новый)");
				values.put(f_acc_color, 0);
				db.insert(DbProvider.t_acc, DbProvider.f_acc_descr, values);

				values.put(DbProvider.f_acc_descr, "Account in USD");
				// Currency _id 3 is USD, the third currency inserted.
				values.put(DbProvider.f_acc_curr, 3);
				values.put(DbProvider.f_acc_ldescr,
						"example (modify or add new)");
				values.put(f_acc_color, 0);
				db.insert(DbProvider.t_acc, DbProvider.f_acc_descr, values);

				values.put(DbProvider.f_acc_descr, "Account in EUR");
				// Currency _id 5 is EUR, the fifth currency inserted.
				values.put(DbProvider.f_acc_curr, 5);
				values.put(DbProvider.f_acc_ldescr,
						"example (modify or add new)");
				values.put(f_acc_color, 0);
				db.insert(DbProvider.t_acc, DbProvider.f_acc_descr, values);

				// transaction of changes
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

		/**
		 * Each step is guarded by "oldVersion < N", so steps run cumulatively. From version 6,
		 * only the blocks for versions below 7, 9 and 10 run; from version 4, every block runs.
		 * All steps share one transaction that commits even when individual steps logged errors.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			// With DATABASE_VERSION at 10, an old version of 10 or more runs no step at all.
			if(oldVersion < 10){
				if (oldVersion < newVersion) {
					// контрольные точки транзакциии
					db.beginTransaction();
					try {
						String sqlquery;
						
						//когда все обновлено - попытки просто подавляются
						if(oldVersion < 5){
							// Each ALTER has its own try, so a column that already exists only
							// logs an error and the remaining steps still run.
							try{
								sqlquery = " ALTER TABLE "+t_acc+" ADD COLUMN "+f_acc_uid+" TEXT;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <uid> in the table "+t_acc+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <uid> in the table "+t_acc, e);
							}
							try{
								sqlquery = " ALTER TABLE "+t_acc+" ADD COLUMN "+f_acc_synch+" INTEGER;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <synch> in the table "+t_acc+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <synch> in the table "+t_acc, e);
							}
							try{
								sqlquery = " ALTER TABLE "+t_curr+" ADD COLUMN "+f_curr_uid+" TEXT;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <uid> in the table "+t_curr+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <uid> in the table "+t_curr, e);
							}
							try{
								sqlquery = " ALTER TABLE "+t_curr+" ADD COLUMN "+f_curr_synch+" INTEGER;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <synch> in the table "+t_curr+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <synch> in the table "+t_curr, e);
							}
							try{
								sqlquery = " ALTER TABLE "+t_cat+" ADD COLUMN "+f_cat_uid+" TEXT;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <uid> in the table "+t_cat+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <uid> in the table "+t_cat, e);
							}
							try{
								sqlquery = " ALTER TABLE "+t_cat+" ADD COLUMN "+f_cat_synch+" INTEGER;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <synch> in the table "+t_cat+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <synch> in the table "+t_cat, e);
							}
							try{
								sqlquery = " ALTER TABLE "+t_oper+" ADD COLUMN "+f_oper_uid+" TEXT;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <uid> in the table "+t_oper+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <uid> in the table "+t_oper, e);
							}
							try{
								sqlquery = " ALTER TABLE "+t_oper+" ADD COLUMN "+f_oper_synch+" INTEGER;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <synch> in the table "+t_oper+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <synch> in the table "+t_oper, e);
							}
							try{
								sqlquery = " ALTER TABLE "+t_oper+" ADD COLUMN "+f_oper_ids+" INTEGER;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <ids> in the table "+t_oper+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <ids> in the table "+t_oper, e);
							}
						}
						//when version of db=5
						if(oldVersion < 6){
							// This block both adds the grouping columns and assigns the existing
							// categories to two new groups.
							try{
								sqlquery = " ALTER TABLE "+t_cat+" ADD COLUMN "+f_cat_is_group+" BOOLEAN;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <is_group> in the table "+t_cat+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <is_group> in the table "+t_cat, e);
							}
							try{
								sqlquery = " ALTER TABLE "+t_cat+" ADD COLUMN "+f_cat_parent+" INTEGER;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <parent> in the table "+t_cat+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <parent> in the table "+t_cat, e);
							}
							//add groups
							//groups names references to string.xml
							Resources res = mContext.getResources();
							// The two group rows set only descr and is_group, so their out column
							// stays NULL.
							ContentValues values = new ContentValues();
							values.put(f_cat_descr, res.getString(R.string.group_cash_income));
							values.put(f_cat_is_group, true);
							// The insert returns the new row id, which the updates below use as
							// the parent value.
							long id_in = db.insert(t_cat, f_cat_id, values);
							values.clear();
							values.put(f_cat_descr, res.getString(R.string.group_cash_flow));
							values.put(f_cat_is_group, true);
							long id_out = db.insert(t_cat, f_cat_id, values);
							values.clear();
							values.put(f_cat_is_group, false);
							values.put(f_cat_parent, id_in);
							// Income categories (out = 0) get the income group as parent. The "_id
							// <> id_in" clause keeps the group from becoming its own parent, and
							// the groups' NULL out never equals 0 anyway.
							db.update(t_cat, values, f_cat_out+" = ? AND "+f_cat_id+" <> ?", new String[] {"0", String.valueOf(id_in)});
							values.clear();
							values.put(f_cat_is_group, false);
							values.put(f_cat_parent, id_out);
							// The same assignment for spending categories (out = 1), under the
							// cash-flow group.
							db.update(t_cat, values, f_cat_out+" = ? AND "+f_cat_id+" <> ?", new String[] {"1", String.valueOf(id_out)});
						}
						//when version of db=6
						if(oldVersion < 7){
							// Adds the colour columns that the current schema in onCreate declares
							// for accounts and categories.
							try{
								sqlquery = " ALTER TABLE "+t_acc+" ADD COLUMN "+f_acc_color+" INTEGER;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <acc_color> in the table "+t_acc+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <acc_color> in the table "+t_acc, e);
							}
							try{
								sqlquery = " ALTER TABLE "+t_cat+" ADD COLUMN "+f_cat_color+" INTEGER;";
								db.execSQL(sqlquery);
								Log.i(TAG, "add a column <cat_color> in the table "+t_cat+" was successful");
							} catch (SQLException e){
								Log.e(TAG, "an error adding column <cat_color> in the table "+t_cat, e);
							}
						}
						if(oldVersion < 9){
							try{
								// Dropping before creating means any rows already in the
								// deleted-records table are lost on this upgrade.
								db.execSQL("DROP TABLE IF EXISTS " + t_delrecs);
								sqlquery = "CREATE TABLE "
									+ t_delrecs
									+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
									+ "tname TEXT, "
									+ "uid TEXT"
									+ ");";
								db.execSQL(sqlquery);
								Log.i(TAG, "add table "+t_delrecs);
							} catch (SQLException e){
								Log.e(TAG, "Error creating table <"+t_delrecs+">", e);
							}
						}
						if(oldVersion < 10){
							try{
								// The pattern table is rebuilt with the same columns that onCreate
								// declares, and any existing patterns are dropped.
								db.execSQL("DROP TABLE IF EXISTS " + t_pat);
								sqlquery = "CREATE TABLE "
									+ t_pat+" ("
									+ f_pat_id + " INTEGER PRIMARY KEY AUTOINCREMENT, "
									+ f_pat_date + " DATETIME DEFAULT CURRENT_TIMESTAMP, "
									+ f_pat_out + " INTEGER, "
									+ f_pat_acc_s + " INTEGER, "
									+ f_pat_acc_r + " INTEGER, "
									+ f_pat_cat_s + " INTEGER, "
									+ f_pat_cat_r + " INTEGER, "
									+ f_pat_curr_s + " INTEGER, "
									+ f_pat_curr_r + " INTEGER, "
									+ f_pat_descr + " TEXT, "
									+ f_pat_ldescr + " TEXT, "
									+ f_pat_sum_s + " REAL, "
									+ f_pat_sum_r + " REAL, "
									+ f_pat_qty + " INTEGER, "
									+ f_pat_type_of_repeat + " INTEGER, "
									+ f_pat_date_s + " DATETIME, "
									+ f_pat_day_of_month + " INTEGER, "
									+ f_pat_days_of_week + " TEXT, "
									+ f_pat_date_exec +" DATETIME"
									+ ");";
								db.execSQL(sqlquery);
								Log.i(TAG, "add table "+t_pat);
							} catch (SQLException e){
								Log.e(TAG, "Error creating table <"+t_pat+">", e);
							}
						}
						// transaction of changes
						db.setTransactionSuccessful();
					} finally {
						db.endTransaction();
					}

				} //if (oldVersion < newVersion)
			} //if(oldVersion<10)
		}
	}

	// При создании провайдера
	@Override
	public boolean onCreate() {
		// This must happen before getWritableDatabase, because opening an old database runs
		// onUpgrade, which reads mContext for string resources.
		mContext = this.getContext();
		DbHelper dbHelper = new DbHelper(getContext(), DATABASE_NAME, null,
				DATABASE_VERSION);
		// The first open creates the database file and runs DbHelper.onCreate, or runs onUpgrade
		// when the stored version is below DATABASE_VERSION.
		palmDB = dbHelper.getWritableDatabase();
		return (palmDB == null) ? false : true;
	}

	/**
	 * Routes by URI code: the query path runs SQL directly, and any other code builds a SELECT on
	 * the mapped table, narrowed to one row for codes above 10.
	 */
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Задаем условия выборки (по id теущей записи или все)
		int uri_id;
		Cursor c;
		uri_id = uriMatcher.match(uri);
		// Here selection is the whole SQL statement and selectionArgs bind its "?" placeholders.
		// No notification URI is set, so such cursors do not refresh on changes.
		if (uri_id == ITEMS_QUERY) {
			// здесь selection - полный запрос, selectionArgs - аргументы в нем (если есть)
			c = palmDB.rawQuery(selection, selectionArgs);
		} else {
			// конкретно для указанной таблицы определеяем тэг таблицы
			String t_name = TABLES_MAP.get(uri_id);
			// сformation query
			SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();
			// Takes the table name from TABLES_MAP, so it depends on the URI having matched one of
			// the table patterns.
			sqb.setTables(t_name);
			// If this is a single transactions request,
			// add provide the search criteria appropriate for this request
			if (uri_id > 10) {
				// задаем первый аргумент - условие ИД
				sqb.appendWhere(KEY_ID + "=" + uri.getPathSegments().get(1));
			}
			// If no sort order is specified sort by id
			String orderBy;
			// Without an explicit order, rows come back by ascending _id, which is insertion order
			// for AUTOINCREMENT keys.
			if (TextUtils.isEmpty(sortOrder)) {
				orderBy = KEY_ID;
			} else {
				orderBy = sortOrder;
			}
			// The query builder joins the caller's selection to the _id condition with AND; for
			// /rg_operations/42 plus "out = ?", the filter becomes "_id=42 AND (out = ?)".
			c = sqb.query(palmDB, projection, selection, selectionArgs, null,
					null, orderBy);
			// Tell the Cursor what URI to watch, so it knows when its source
			// data changes
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		// The cursor stays open and is owned by the caller, who must close it.
		return c;
	}

	/**
	 * A batch is one transaction: a step that fails undoes the steps before it.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// Nested transactions are allowed, so the per-operation calls below join this one and
		// commit or roll back together.
		palmDB.beginTransaction();
		try {
			// The base class applies each operation in order by calling this provider's insert,
			// update or delete.
			ContentProviderResult[] results = super.applyBatch(operations);
			palmDB.setTransactionSuccessful();
			return results;
		} catch (SQLException e) {
			// An SQLException, including the one insert throws when a row cannot be added,
			// surfaces as OperationApplicationException with the same message; other exceptions
			// from the base class pass through unchanged.
			throw new OperationApplicationException(e.getMessage());
		} finally {
			// Without the earlier setTransactionSuccessful, endTransaction rolls back every change
			// made in the batch.
			palmDB.endTransaction();
		}
	}

	/**
	 * The URI must name a table collection; the new row's URI is returned and observers are
	 * notified.
	 */
	public Uri insert(Uri uri, ContentValues initialValues) {
		int uri_id = uriMatcher.match(uri);
		String t_name = TABLES_MAP.get(uri_id);
		// KEY_ID as the null-column hack lets an empty ContentValues still insert, with a NULL _id
		// that SQLite replaces with the next key. The call returns -1 on failure.
		long rowID = palmDB.insert(t_name, KEY_ID, initialValues);
		// Return a URI to the newly inserted row on success
		if (rowID > 0) {
			// Appends the new key to the given URI, for example rg_operations becomes
			// rg_operations/42.
			Uri resultUri = ContentUris.withAppendedId(uri, rowID);
			// Cursors registered on the table URI also watch its descendants, so they receive this
			// change on the row URI.
			getContext().getContentResolver().notifyChange(resultUri, null);
			return resultUri;
		}
		// Throwing instead of returning null lets applyBatch roll back the whole batch.
		throw new SQLException("Failed to insert row into " + uri);
	}

	/**
	 * Deletes one row for a single-row URI or the rows matching where for a collection URI, then
	 * returns the count.
	 */
	public int delete(Uri uri, String where, String[] whereArgs) {
		int uri_id = uriMatcher.match(uri);
		int count;
		String sql;
		String t_name = TABLES_MAP.get(uri_id);
		// For codes above 10 the second path segment is the row id, for example "42" from
		// rg_operations/42.
		if (uri_id > 10) {
			String rowId = uri.getPathSegments().get(1);
			// The caller's where is put in parentheses so that an OR inside it cannot escape the
			// _id condition: "_id=42 AND (a OR b)".
			sql = KEY_ID + "=" + rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			count = palmDB.delete(t_name, sql, whereArgs);
		} else if (uri_id < ITEMS_QUERY) {
			// Codes below 7 go to this branch, which includes the six table collections; there a
			// null where deletes every row of the table.
			count = palmDB.delete(t_name, where, whereArgs);
		} else {
			// ITEMS_QUERY and the other codes from 7 to 10 land here, so deletes through the
			// raw-query URI are refused.
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	
		// Notification goes out even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}


	/**
	 * Follows the same routing as delete: single-row URIs prefix "_id=<n>" onto the caller's
	 * where, collection URIs pass where through, and the query URI is rejected.
	 */
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {

		int uri_id = uriMatcher.match(uri);
		int count;
		String t_name = TABLES_MAP.get(uri_id);
		if (uri_id > 10) {
			String rowId = uri.getPathSegments().get(1);
			String sql = KEY_ID
					+ "="
					+ rowId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
			// whereArgs bind only the placeholders in the caller's part, because the id is written
			// into the SQL directly.
			count = palmDB.update(t_name, values, sql, whereArgs);
		} else if (uri_id < ITEMS_QUERY) {
			count = palmDB.update(t_name, values, where, whereArgs);
		} else {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	/**
	 * The first branch covers collection codes, and single-row codes fall to the second.
	 */
	public String getType(Uri uri) {
		// определеяем тип транзакции
		int uri_id = uriMatcher.match(uri);
		// For example, rg_operations gives the ".dir" type and rg_operations/42 gives the ".item"
		// type, while the query URI (code 7) passes neither test and throws.
		String mime;
		// в соответствии с id плучаем его тип
		if (uri_id < ITEMS_QUERY)
			mime = "vnd.android.cursor.dir/vnd.finance.palmfinance";
		else if (uri_id > 10)
			mime = "vnd.android.cursor.item/vnd.finance.palmfinance";
		else
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		return mime;
	}
}
