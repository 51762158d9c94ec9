package com.finance.palmfinance;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class AccWidget extends AppWidgetProvider {

	public static String ACTION_WIDGET_UPDATE = "com.finance.palmfinance.UPDATEWIDGET";  // действие обновления виджета
	public static String KEY_UPDATE_WIDGET_ACC = "update_widget_acc"; // ключ типа сообщения обновления виджета
	public static int VALUE_UPDATE_WIDGET_ACC = 1; // значение ключа - если обновляем виджет
	
	private static String TAG = "AccWidget"; // для отладки
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {			

		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
	   final int N = appWidgetIds.length;
	   for (int i = 0; i < N; ++i) {
	      int appWidgetId = appWidgetIds[i];		      
	      
	  	  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);		  	  
	      
		  RemoteViews remoteViews =
		        new RemoteViews(context.getPackageName(), R.layout.acc_widget);

		  // Обработка нажатия на иконку запуска программы
		  Intent intentLaunch = new Intent(context, PasswordActivity.class);
		  // Twice the widget id is the request code, so each widget instance keeps its own launch
		  // PendingIntent.
		  PendingIntent pendIntentLaunch = PendingIntent.getActivity(context, appWidgetId * 2, intentLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
		  remoteViews.setOnClickPendingIntent(R.id.imageView_run, pendIntentLaunch);
		
	  	  // Обработка нажатия на иконку добавление операции в программу
	  	  Intent intentAdd = new Intent(context, PasswordActivity.class);
	  	  intentAdd.putExtra("type_transaction", 1);
	  	  // Request code appWidgetId * 2 + 1 keeps this PendingIntent separate from every launch
	  	  // one, this widget's and the next widget's: both target PasswordActivity, and extras alone
	  	  // do not make PendingIntents distinct, so with the same code FLAG_UPDATE_CURRENT would
	  	  // merge them.
	  	  PendingIntent pendIntentAdd = PendingIntent.getActivity(context, appWidgetId * 2 + 1, intentAdd, PendingIntent.FLAG_UPDATE_CURRENT);
	  	  remoteViews.setOnClickPendingIntent(R.id.imageView_add, pendIntentAdd);	  
		  
	  	  // Получаем счет по умолчанию
	  	  String defAcc = sp.getString("def_acc", "0"); // счет по умолчанию
	  	  
	  	  // The "0" default means no default account is set; any value starting with '0' shows the
	  	  // warning instead of a balance.
	  	  if (defAcc == null || defAcc.charAt(0) == '0') {	      
		      Resources res = context.getResources();		      
		      remoteViews.setTextViewText(R.id.textAccount, res.getText(R.string.warning_account_not_selected_by_default));
		      remoteViews.setTextViewText(R.id.textBalance, "");
		      
	      } else {			  	      
	    	  
		  	  ContentResolver cr = context.getContentResolver(); // объект для работы с контентом (базой данных)
		  	  
		  	  // The left joins keep the account row even when it has no operations. Only
		  	  // operations in the account's own currency are summed.
		  	  String sql = "Select t_acc._id as _id, t_acc.descr as descr, t_curr.char_code as char_code, " +
		  	  		       " t_curr.descr as curr_descr, Sum(t_oper.summa) as balance " + 
		  	  		       " from ref_accounts as t_acc left join ref_currency as t_curr " +
		  	  		       " on t_acc.curr = t_curr._id " + 
		  	  		       " left join rg_operations as t_oper " + 
		  	  		       " on t_acc._id = t_oper.account and t_acc.curr = t_oper.curr " + 
		  	  		       " WHERE t_acc._id = ? Group by " + 
		  	  		         " t_acc._id, t_acc.descr, " +
		  	  		 	     " t_curr.char_code, t_curr.descr "; // запрос на получение счета по умолчанию
		  	  
		  	  // Получаем название счета по умолчанию		  	  
		  	  try {
		  		  		  		  		   		  		  
		  	      // Формируем аргументы запроса
		  	      String selArgs[] = { defAcc };
		  	  			  	  				  		  		  		  
			      // The whole query goes in the selection argument, and its single ? is bound to
			      // defAcc.
			      Cursor c = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, selArgs, null);
			   
			      // An empty result, meaning the stored account id was not found, shows the same
			      // warning as an unset account.
			      if (c != null && c.getCount() > 0) {
			       	  
			    	     c.moveToFirst();
			    	     String msg;
			    	       
			    	     // Выводим на экран название счета и баланс по нему
			    	     msg = c.getString( c.getColumnIndex("descr") ); 		            
				         remoteViews.setTextViewText(R.id.textAccount, msg);

				         // Преобразуем строку баланса, для выбора формата
				         msg = currFormat(c.getDouble( c.getColumnIndex("balance") ), c.getString( c.getColumnIndex("char_code")) );		            
				         remoteViews.setTextViewText(R.id.textBalance, msg);
			      		      		 
			      } else {
			    	 
			    	 Resources res = context.getResources();		      
				     remoteViews.setTextViewText(R.id.textAccount, res.getText(R.string.warning_account_not_selected_by_default));
				     remoteViews.setTextViewText(R.id.textBalance, "");
			      }		      		  	  		
			      if (c != null) c.close();
		  	  	
		  	  } catch(Exception e) {
		  		  // On failure the widget is still updated below, with click handlers but without
		  		  // account text.
		  		  Log.e(TAG, "Error query ", e);
		  	  }
		  	     	    	  	    	  
	      }
	  		  		  		  
	      // Instruct the widget manager to update the widget
	      appWidgetManager.updateAppWidget(appWidgetId, remoteViews);	      
	   }	  			
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		
		super.onReceive(context, intent);
		
		// Если это сообщение обновления виджета, обновляем виджет
		if ( AccWidget.ACTION_WIDGET_UPDATE.equals(intent.getAction()) ) {
			
			Bundle b = intent.getExtras();
		        		        		         
			if (b != null) {
		        		         		        
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context.getPackageName(), AccWidget.class.getName());
		        int[] appWidgetIds = widgetManager.getAppWidgetIds(thisAppWidget);
		        // The update runs only if the broadcast carries extras, even though the extras
		        // themselves are not read.
		        onUpdate(context, widgetManager, appWidgetIds);				        				        					        	  				        
			}						
		}
	}
	
	
	// Функция выводит отформатированную строку в нужной валюте 	
	private String currFormat(Double summa, String currency) {
		       
		// A null currency yields the number followed by a trailing space.
		if (currency == null) currency = "";    
	 
		currency = currency.trim();
			
		DecimalFormatSymbols dfs = new DecimalFormatSymbols();
		dfs.setGroupingSeparator(' ');
		// The grouping separator is a space and the decimal separator comes from the default
		// locale, e.g. 1234567.5 and "USD" give "1 234 567.50 USD" or "1 234 567,50 USD".
		DecimalFormat df = new DecimalFormat("#,##0.00", dfs);			
			 
		return df.format(summa) + " " + currency;
	}
}
