/*
 * Builds a pie chart of income or expense totals per category for a date range and currency.
 * onCreate fills the range and currency from the default shared preferences, falling back to the
 * current month and the first currency row. The options button sends the current filters to
 * ParamsActivity, and onActivityResult copies the returned values back into the same fields.
 * RunCategoriesPieChart reads those fields, runs a grouped query and a total query through the
 * content provider, and passes labels, absolute sums and colors to CatPieChart, whose Intent it
 * then starts.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.finance.palmfinance.chart.CatPieChart;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class ChartActivity extends Activity implements View.OnClickListener {
	private static String TAG = "ChartActivity";

	// ///////////////////////////////////////////////////////////////////
	// Ключ для передачи типа отчёта в активити параметров
	// /////////////////////////////////////////////////////////////////
	public final static String KEY_TYPE_REPORT = "type_report";

	/**
	 * Both bounds are strings in DATETIME_FORMAT and are pasted into an SQL BETWEEN, so text order
	 * has to match time order, which this zero-padded year-first format gives.
	 */
	private String mDate_s = null;
	private String mDate_e = null;
	/**
	 * Pasted as is inside IN (...), so it has to be an id or a comma-separated id list;
	 * mCategory_v only travels to and from ParamsActivity.
	 */
	private String mCategory = null;
	private CharSequence mCategory_v = null;
	private CharSequence mCurrency_v = null;

	/**
	 * Holds the currency row _id as a string; a null value or one starting with '0' counts as no
	 * currency chosen and makes the code call fillcurrency.
	 */
	private String mCurrency = null;

	private boolean mNoTransfer = false;
	private CheckBox mCheck_gchart;

	private Resources mRES;

	/**
	 * Only round-tripped through ParamsActivity; the chart query filters on mCategory instead.
	 */
	protected ArrayList<String> mSelectedCat = new ArrayList<String>();
	protected ArrayList<String> mSelected_id_Cat = new ArrayList<String>();

	private SharedPreferences prefs;
	private Common mCommon;

	/**
	 * Projection for fillcurrency, which reads only _id and char_code from it.
	 */
	private static final String[] curr_content = new String[] { "_id",
			"num_code", "char_code", "descr",
			"long_descr" };

	// //////////////////////////////////////////////////////////////////////
	// ID для вызова активити установки праметров запроса
	// //////////////////////////////////////////////////////////////////////
	private static final int IDM_SET_PARAMS = 101;

	// ///////////////////////////////////////////////////////////////////////////////
	// ID активити
	// ///////////////////////////////////////////////////////////////////////////////
	public final static int ID_CHART = 4;
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	// ////////////////////////////////////////////////////////////////////////////////
	// onCreate
	// ////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mRES = getResources();
		setContentView(R.layout.chart_dialog);
		prefs = PreferenceManager.getDefaultSharedPreferences(ChartActivity.this);

		mCommon = new Common(this);

		Button btn_in = (Button) findViewById(R.id.button_in);
		Button btn_out = (Button) findViewById(R.id.button_out);
		Button btn_options = (Button) findViewById(R.id.button_options);
		Button btn_close = (Button) findViewById(R.id.button_close);

		btn_in.setOnClickListener(this);
		btn_out.setOnClickListener(this);
		btn_options.setOnClickListener(this);
		btn_close.setOnClickListener(this);

		// The default "0" follows the "nothing chosen" rule, so without a saved currency the first
		// currency row is used.
		mCurrency = prefs.getString("def_curr", "0");
		if ( (mCurrency == null) || (mCurrency.charAt(0) == '0') ) {
			fillcurrency();
		}else {
			mCurrency_v = mCommon.getFieldValue(DbProvider.CONTENT_CURR_URI, "char_code", mCurrency);
		}
		
		mDate_s = prefs.getString("date_s_chart", null);
		mDate_e = prefs.getString("date_e_chart", null);
		
		if (mDate_s == null) {
			// Offset 0 gives the 1st of the current month at 00:00:00, and LastDateOnMonth gives
			// its last day at 23:59:59, so the inclusive BETWEEN covers the whole month.
			mDate_s = FirstDateOnMonth(new Date(), 0, DATETIME_FORMAT);
		}
		if (mDate_e == null) {
			mDate_e = LastDateOnMonth(new Date(), 0, DATETIME_FORMAT);
		}

		mNoTransfer = prefs.getBoolean("no_transfer", false);

		// Checked state is read each time a chart is built, to choose grouping by parent category.
		mCheck_gchart = (CheckBox) findViewById(R.id.checkBox_GroupCategories);
	}

	// ///////////////////////////////////////////////////////////
	// OnClick обработка нажатий на кнопки
	// //////////////////////////////////////////////////////////
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// 0 selects income and 1 selects expense; the value is compared with t_oper.out.
		if (id == R.id.button_in) {
			RunCategoriesPieChart(0);
		} else if (id == R.id.button_out) {
			RunCategoriesPieChart(1);
		} else if (id == R.id.button_options) {
			// KEY_TYPE_REPORT carries ID_CHART so the parameters screen can tell which report
			// opened it.
			Intent i = new Intent();
			i.setClass(ChartActivity.this, ParamsActivity.class);

			i.putExtra("date_s", mDate_s);
			i.putExtra("date_e", mDate_e);
			i.putStringArrayListExtra("key_arr_category", mSelectedCat);
			i.putStringArrayListExtra("key_arr_id_category", mSelected_id_Cat);
			i.putExtra("category", mCategory);
			i.putExtra("v_category", mCategory_v);
			i.putExtra("currency", mCurrency);
			i.putExtra("v_currency", mCurrency_v);
			i.putExtra(KEY_TYPE_REPORT, ID_CHART);

			// The chosen values come back through onActivityResult under IDM_SET_PARAMS.
			startActivityForResult(i, IDM_SET_PARAMS);
		} else if (id == R.id.button_close) {
			finish();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// onActivityResult результаты вызова активити
	// ///////////////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK leaves the current filters unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case IDM_SET_PARAMS:

				// Each field is overwritten from the bundle, and Bundle getters return null for
				// absent keys, so a reply must carry every key.
				Bundle dataBundle = data.getExtras();
				mDate_s = dataBundle.getString("date_s");
				mDate_e = dataBundle.getString("date_e");

				mCategory = dataBundle.getString("category");
				mSelectedCat = dataBundle.getStringArrayList("key_arr_category");
				mSelected_id_Cat = dataBundle.getStringArrayList("key_arr_id_category");
				mCategory_v = dataBundle.getCharSequence("v_category");

				mCurrency = dataBundle.getString("currency");
				mCurrency_v = dataBundle.getString("v_currency");
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Changes the passed Date in place: it shifts it by numberOfmonth months, with the lenient
	 * setters rolling month overflow into the year, then sets day 1 at midnight.
	 */
	private String FirstDateOnMonth(Date frDate, int numberOfmonth, String format) {
		SimpleDateFormat sdFormat = new SimpleDateFormat(format);

		frDate.setMonth(frDate.getMonth() + numberOfmonth);
		frDate.setDate(1);
		frDate.setHours(0);
		frDate.setMinutes(0);
		frDate.setSeconds(0);

		return sdFormat.format(frDate);
	}

	/**
	 * Sets the 1st, so a 31st cannot overflow the month, moves to the following month and sets
	 * day 0, which the lenient Date rolls back to the last day of the target month. A
	 * mid-February day gives the 28th or 29th at 23:59:59.
	 */
	private String LastDateOnMonth(Date frDate, int numberOfmonth, String format) {
		SimpleDateFormat sdFormat = new SimpleDateFormat(format);

		frDate.setDate(1);
		frDate.setMonth(frDate.getMonth() + numberOfmonth+1);
		frDate.setDate(0);
		frDate.setHours(23);
		frDate.setMinutes(59);
		frDate.setSeconds(59);

		return sdFormat.format(frDate);
	}

	/**
	 * Takes the first currency row in provider order; if there are no rows, mCurrency and
	 * mCurrency_v keep their old values.
	 */
	private void fillcurrency() {
		// ///////////////////////////////////////////////////////
		// Выбираем из справочника валют первую запись
		// ///////////////////////////////////////////////////////
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(DbProvider.CONTENT_CURR_URI, curr_content, null, null, null);

		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();
			mCurrency = cursor.getString(cursor.getColumnIndex("_id"));
			mCurrency_v = cursor.getString(cursor.getColumnIndex("char_code"));
		}
		if (cursor != null) cursor.close();
	}
	
	// ////////////////
	// Диаграмма категорий доход/расход
	// //////////////////
	private void RunCategoriesPieChart(int out) {
		// ////////////////////////////////////////////////////////////////////////////
		// Читаем из настроек признак исключения переводов из расчёта.
		// /////////////////////////////////////////////////////////////////////////////
		mNoTransfer = prefs.getBoolean("no_transfer", false);
		
		// /////////////////////////
		// Формируем заголовок графика
		// /////////////////////////
		String title = "";
		if (out == 1)
			title = mRES.getString(R.string.title_chart_cos_cat);
		else
			title = mRES.getString(R.string.title_chart_rev_cat);

		// Repeated here because onActivityResult can replace mCurrency with null or a '0' value.
		if ( (mCurrency == null) || (mCurrency.charAt(0) == '0') ) {
			fillcurrency();
		}

		// -- Cyan, Magenta, Green, Yellow, ..., Red, ...
		final int myColors[] = new int[] { Color.CYAN, Color.MAGENTA,
				Color.GREEN, Color.YELLOW, Color.rgb(66, 170, 255), Color.RED,
				Color.rgb(244, 196, 48), Color.rgb(203, 48, 244),
				Color.rgb(145, 30, 66), Color.rgb(36, 136, 138),
				Color.rgb(125, 149, 255) };

		// ////////////////////////////////
		// Делаем запрос к таблице операций
		// ////////////////////////////////
		// Формируем общую строку запроса
		String where_clause = " WHERE t_oper.creation_date between '" + mDate_s + "' AND '" + mDate_e + "'";
		// The same where_clause feeds both the grouped query and the total query, so each slice's
		// percentage is measured against an identically filtered total.
		where_clause += " AND t_oper.out = '" + out + "'";

		// Если заполнена категория выбираем те, которые входят в выбранную группу
		// или выбрана одна категория
		if (mCategory != null && !mCategory.trim().isEmpty()) {
			// Matches the selected ids and their direct children, so choosing a group includes its
			// categories; DISTINCT drops an id reached through both branches.
			String subquery = ""
					+ " Select distinct q._id from  ("
					+ "Select _id as _id from ref_categories where _id IN (" + mCategory + ") "
					+ "  UNION ALL "
					+ " Select _id from ref_categories where parent IN (" + mCategory + ")) as q ";
			where_clause += " AND t_cat._id IN (" + subquery + ")";
		}

		where_clause += " AND t_oper.curr = '" + mCurrency + "'"; 
		// Rows whose ids is NULL are kept explicitly, because ids <> '1' alone is not true for
		// NULL in SQL.
		if (mNoTransfer) {
			where_clause += " AND (" + 
				             " t_oper.ids IS NULL" + 
				             " OR t_oper.ids <> '1' " +
							 ")";
		}
		
		
		String query = " Select t_cat.descr as cat, Sum(t_oper.summa) as summa, t_curr.descr as curr " 
			 		 + " from rg_operations as t_oper "
				     + " inner join ref_categories as t_cat on t_oper.category = t_cat._id " 
				     + " inner join ref_currency as t_curr on t_oper.curr = t_curr._id " 
				     + where_clause
				     + " Group by t_cat.descr" 
				     + ", t_curr.descr " 
				     + " Order by summa asc "
		;

		// This variant inner-joins the parent category, so operations in categories without a
		// matching parent are left out of the slices but still count in the total, and the
		// percentages then add up to less than 100.
		if (mCheck_gchart.isChecked()) {
			query = " Select t_gcat.descr as cat, Sum(t_oper.summa) as summa, t_curr.descr as curr " 
		 		 			  + " from rg_operations as t_oper "
							  + " inner join ref_categories as t_cat on t_oper.category = t_cat._id    " 
							  + " inner join ref_categories as t_gcat on t_gcat._id = t_cat.parent " 
							  + " inner join ref_currency as t_curr on t_oper.curr = t_curr._id " 
							  + where_clause
							  + " Group by t_gcat.descr" 
							  + ", t_curr.descr " 
							  + " Order by summa asc ";
		}
		
		ContentResolver cr = getContentResolver();
		// The full SQL goes in the selection argument; DbProvider handles CONTENT_OPER_QUERY with
		// that string.
		Cursor cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, null, null);

		// ////////////////////////////////////////////////////
		// Считаем общую сумму расхода/ дохода за период
		// ///////////////////////////////////////////////////
		query = " Select Sum(t_oper.summa) as summa "
				+ " from rg_operations as t_oper  left join ref_categories as t_cat"
				+ " on t_oper.category = t_cat._id "
				+ where_clause 
		        + " Order by summa asc ";

		// No GROUP BY, so one row with the overall sum; the sign is dropped so expense totals
		// stored as negative give a positive base, e.g. -200 becomes 200.
		Cursor total_cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, null, null);
		double total = 0;

		if (total_cursor != null && total_cursor.getCount() > 0) {
			total_cursor.moveToFirst();
			total = total_cursor.getDouble(total_cursor.getColumnIndex("summa"));
			if (total < 0)
				total = -total;
		}
		if (total_cursor != null) total_cursor.close();

		// //////////////////////////////////////////////////////////////////////////////
		// Проверка на пустоту, иначе вываливается исключение.
		// //////////////////////////////////////////////////////////////////////////////
		if (cursor != null && cursor.getCount() > 0) {
			// //////////////////////////////////////////////////////////////////////////////////////////////
			// Добавляем в массив категорий все категорий с операциями за период
			// //////////////////////////////////////////////////////////////////////////////////////////////
			double[] values = new double[cursor.getCount()];
			String[] series = new String[cursor.getCount()];
			int[] colors = new int[cursor.getCount()];
			double sum;
			String perc = "";

			int i = 0;
			cursor.moveToFirst();

			do {
				// Rows 0 to 10 use the eleven fixed palette entries; from the twelfth row on,
				// colors are random, so they can differ between runs and may repeat.
				if (i <= 10)
					colors[i] = myColors[i];
				else
					colors[i] = generateRandomColor();

				// Sums are made positive to match total: with total 200, a row of -50 becomes 50
				// and gets 25%, and a row of 200/3 shows "33.33%" under "###.##".
				sum = cursor.getDouble(cursor.getColumnIndex("summa"));

				if (sum < 0)
					values[i] = -sum;
				else
					values[i] = sum;

				perc = "";
				// With a zero total the label just has no percentage, which avoids dividing by
				// zero.
				if (total != 0) {
					double percent = (values[i] / total) * 100;
					DecimalFormat percentFormat = new DecimalFormat("###.##");
					perc = percentFormat.format(percent) + "%";
				}

				// Label format: category, percentage, then the amount formatted by
				// Common.currFormat with the row's currency description.
				series[i] = cursor.getString(cursor.getColumnIndex("cat")) + " " + perc + " " + 
					mCommon.currFormat(values[i], cursor.getString(cursor.getColumnIndex("curr")));

				i++;
			} while (cursor.moveToNext());

			// CatPieChart builds the chart Intent from parallel arrays; index i in series, values
			// and colors describes the same row.
			Intent intent = new CatPieChart().execute(this, series, values, colors, title);

			// ////////////////////////////////////////////////////////////////////////////////////////
			// Вывод диаграммы на экран при условии, что существует хотя бы одна
			// выполненная операция
			// ////////////////////////////////////////////////////////////////////////////////////////
			startActivity(intent);
		} else {
			// With no rows, a centered toast shows the raw date strings of the range instead of a
			// chart.
			Toast toast = Toast.makeText(this, mRES.getString(R.string.toast_not_data_period) + " " + mDate_s + " - " + mDate_e, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		// The grouped cursor is closed only after the arrays are filled, in both branches.
		if (cursor != null) cursor.close();
	}	

	/**
	 * Each channel is drawn from 0 to 255 with a new Random, so any opaque color can come out.
	 */
	public int generateRandomColor() {
		Random rnd = new Random();
		int red = rnd.nextInt(256);
		int green = rnd.nextInt(256);
		int blue = rnd.nextInt(256);

		return Color.rgb(red, green, blue);
	}
}
