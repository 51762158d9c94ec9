/*
 * Runs the app's main screen: a pager of five fragments, an ad banner that is shown unless the
 * remove-ads item is purchased, in-app billing, and backup and restore of the database as XML
 * files. onCreate applies the saved language, builds the pager, adds the banner and registers a
 * billing observer on a separate thread. Menu items start other activities, start a purchase, or
 * run BackUpRestoreAsyncTask, which calls Common on a worker thread. The task reports through
 * CODE_MESSAGE, a map from result code to text that doInBackground fills and onPostExecute reads.
 * A restore first goes through restoreDataDialog, which lists palm_*.xml files and keeps the
 * chosen name in mBackupPath.
 */
package com.finance.palmfinance;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PalmFinanceActivity extends FragmentActivity {
	private static final String TAG = "PalmFinanceActivity";
	/**
	 * Written only by the billing observer's onBillingChecked callback.
	 */
	private boolean billingSupported = false;

	/**
	 * The running API level is compared with the two levels below to decide whether the action bar
	 * title and home button are set.
	 */
	public static int CURRENTAPIVERSION = android.os.Build.VERSION.SDK_INT;
	public static int HONEYCOMB = 11;
	public static int ICE_CREAM_SANDWICH = 14;
	/**
	 * Static, so it refers to the pager of whichever instance last ran onCreate.
	 */
	public static ViewPager mViewPager;
	private SharedPreferences preferences;
	public static final int SEARCH_OPERATION = 0;
	public static final int SEARCH_ACCOUNTS = 1;
	public static final int SEARCH_CURRENCY = 2;
	/**
	 * Passed as params[0] to BackUpRestoreAsyncTask and compared without regard to case.
	 */
	private static final String BACKUP = "backup";
	private static final String RESTORE = "restore";
	private Resources mRES;
	/**
	 * Task result codes. A restore's success code 1 is raised to 2 so the two successes get
	 * different dialog titles and CODE_MESSAGE slots.
	 */
	private static final int BACKUP_SUCCESS = 1;
	private static final int RESTORE_SUCCESS = 2;
	private Common mCommon;
	private ProgressDialog mProgressDialog;
	/**
	 * Maps result codes to dialog text; 1 and 2 are preset, and each task run overwrites the entry
	 * for its own code.
	 */
	private SparseArray<String> CODE_MESSAGE;
	/**
	 * Name of the backup file chosen in restoreDataDialog, relative to the PALMFINANCE folder;
	 * null until that dialog has listed at least one file.
	 */
	private String mBackupPath;
	/**
	 * Current pager page, read by the home button to decide where to jump.
	 */
	private int mSelectedPage = 0;
	private Locale mLocale;
	private AdView adView; 
	public static String mSearchQuery;
	private AbstractBillingObserver mBillingObserver;
	public static final String ANDROID_MARKET_ITEM = "remove_ads_palmfinance";
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		mRES = getResources();
		mCommon = new Common(this);
		initializationCodeMessage();
		
		//set locale
		String lang = preferences.getString("def_language", "def");
		// Expects a five-character value such as "en_US", which gives Locale("en", "US"); the
		// character at index 2 is skipped. Any other length keeps the system locale.
		if (!lang.equals("def") && lang.length() == 5) {
			mLocale = new Locale(lang.substring(0, 2), lang.substring(3, 5));
			updatelocale();
		}	
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// A limit of 5 covers every other page of the five, so no page fragment is torn down while
		// swiping.
		mViewPager.setOffscreenPageLimit(5); 
		mViewPager.setAdapter(new TitleAdapter(getSupportFragmentManager()));
		mViewPager.setCurrentItem(0);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
			public void onPageSelected(int position) {
				mSelectedPage = position;
				// getActionBar is used only on API 14 and up.
				if (CURRENTAPIVERSION >= ICE_CREAM_SANDWICH) setTitleButton(mSelectedPage);
			}						
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {		
			}				
			public void onPageScrollStateChanged(int state) {
			}
		});
		if (CURRENTAPIVERSION >= ICE_CREAM_SANDWICH) setTitleButton(0);
		//Ads initialization
		adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		//check the purchase and add Ads
		Boolean purchased = BillingController.isPurchased(getApplicationContext(), ANDROID_MARKET_ITEM);
		// The AdView is created either way, but it is added to the layout and loaded only when the
		// remove-ads item is not purchased; onDestroy releases it in both cases.
		if (!purchased) {
			LinearLayout layout = (LinearLayout) findViewById(R.id.linearAdMob);	
			layout.addView(adView);	
			adView.loadAd(new AdRequest());	
			Log.i(TAG, "NOT Purchased");
		}else {
			Log.i(TAG, "Purchased !!!");
		} 		
		//initialization Billing Supported
		  new Thread(new Runnable() {  
              public void run() {                          
                  mBillingObserver = new AbstractBillingObserver(PalmFinanceActivity.this) {
           			
           			public void onRequestPurchaseResponse(String item, BillingRequest.ResponseCode response) { 				
           			}		
           			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
           				Log.i(TAG, "onPurchaseStateChanged() itemId: " + itemId );    				
           			}
           			public void onBillingChecked(boolean supported) {
           				billingSupported = supported;
           			}
           			public void onSubscriptionChecked(boolean supported) {
           			}
           		};
           		BillingController.registerObserver(mBillingObserver);
           		BillingController.checkBillingSupported(PalmFinanceActivity.this);
              }
          }).start();
	}
	
	@SuppressLint("NewApi")
	private void setTitleButton(int selectedPage){
		ActionBar actionBar = getActionBar(); 		   
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(true);
		if (selectedPage == 0){
			actionBar.setTitle(R.string.title_templates);
		} else { 
			actionBar.setTitle(R.string.tab_menu_oper);
		}
	}
	
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}
	
	private void restoreTransactions() {
		// Asks the billing library to restore past transactions only while the observer reports
		// they have not yet been restored.
		if (!mBillingObserver.isTransactionsRestored()) {
			BillingController.restoreTransactions(this);			
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Only the billing-not-supported id yields a dialog; any other id returns null.
		switch (id) {
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
			break;
		default:
			dialog = null;
		}	
		return dialog;
	}
	
	private Dialog createDialog(int titleId, int messageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null);
		return builder.create();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		MenuItem menu_remove_ads = menu.findItem(R.id.remove_ads);
		Boolean purchased = BillingController.isPurchased(this, PalmFinanceActivity.ANDROID_MARKET_ITEM);
		// Hides the remove-ads entry once the item is owned.
		if (purchased) {
			menu_remove_ads.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids that match no branch return false without calling super; matched ones return
		// whatever super reports.
		boolean handled = false;
		int itemId = item.getItemId();
		if (itemId == R.id.backup_data) {
			mProgressDialog = ProgressDialog.show(this,
					mRES.getString(R.string.notify_backup),
					mRES.getString(R.string.title_please_wait), true, true);
			// The backup branch of the task never reads params[1], so mBackupPath has no effect
			// here.
			new BackUpRestoreAsyncTask().execute(BACKUP, mBackupPath);
		} else if (itemId == R.id.restore_data) {
			restoreDataDialog();
		} else if (itemId == R.id.preferences) {
			Intent i = new Intent();
			i.setClass(this, SettingsActivity.class);
			try {
				startActivity(i);
			} catch (Exception e) {
				Log.e(TAG, "Error start activity", e);
			}
		} else if (itemId == R.id.rep_bal_dates) {
			Intent i = new Intent();
			i.setClass(this, ReportsActivity.class);
			// type_report 1, 2 and 3 select the three report kinds the menu offers.
			i.putExtra("type_report", 1);
			try {
				startActivity(i);
			} catch (Exception e) {
				Log.e(TAG, "Error start activity", e);
			}
		} else if (itemId == R.id.rep_acc_cat_period) {
			Intent i = new Intent();
			i.setClass(this, ReportsActivity.class);
			i.putExtra("type_report", 2);
			try {
				startActivity(i);
			} catch (Exception e) {
				Log.e(TAG, "Error start activity", e);
			}
		} else if (itemId == R.id.rep_acc_group_cat_period) {
			Intent i = new Intent();
			i.setClass(this, ReportsActivity.class);
			i.putExtra("type_report", 3);
			try {
				startActivity(i);
			} catch (Exception e) {
				Log.e(TAG, "Error start activity", e);
			}
		} else if (itemId == R.id.chart) {
			Intent i = new Intent();
			i.setClass(this, ChartActivity.class);				
			startActivity(i);
		} else if (itemId == R.id.export_csv) {
			Intent i = new Intent();
			i.setClass(this, ExportCsvActivity.class);
			// Hands over the query held in OperationFragment.mQuery so the export covers the same
			// operations.
			i.putExtra(ExportCsvActivity.KEY_QUERY, OperationFragment.mQuery);
			i.putExtra(ExportCsvActivity.KEY_TYPE_EXPORT, ExportCsvActivity.ID_EXPORT_OPERATIONS);
			startActivity(i);
		} else if (itemId == R.id.remove_ads) {
			// Support is checked again on the UI thread, and its returned status decides the
			// branch.
			if (BillingController.checkBillingSupported(this) == BillingController.BillingStatus.SUPPORTED) {
				Boolean purchased = BillingController.isPurchased(this, PalmFinanceActivity.ANDROID_MARKET_ITEM);
				if (!purchased) {				
					// Past transactions are restored first and ownership is checked again, so a
					// purchase is requested only if the item still shows as not owned.
					restoreTransactions();
					Boolean isPurchasedAfterRestore = BillingController.isPurchased(this, PalmFinanceActivity.ANDROID_MARKET_ITEM);			
					if (!isPurchasedAfterRestore) BillingController.requestPurchase(this, PalmFinanceActivity.ANDROID_MARKET_ITEM, true, null);
				}
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}	
		} else if (itemId == R.id.synch_database)   {				
			Intent i = new Intent();
			i.setClass(this, SynchActivity.class);				
			startActivity(i);
		} else if (CURRENTAPIVERSION >= ICE_CREAM_SANDWICH && itemId == android.R.id.home) {
			if (mSelectedPage == 0) {
				mViewPager.setCurrentItem(2);
			} else {
				mViewPager.setCurrentItem(0);
			}
		} else {
			return handled;
		}
		handled = super.onOptionsItemSelected(item);
		return handled;
	}
	
	
	/**
	 * Field initializers read the outer mRES, so the adapter must be built after onCreate has set
	 * it, as it is.
	 */
	public class TitleAdapter extends FragmentPagerAdapter 
	{
		private final String[] titles = {
				mRES.getString(R.string.tab_menu_oper),
				mRES.getString(R.string.tab_menu_acc),
				mRES.getString(R.string.title_templates),
				mRES.getString(R.string.tab_menu_cat), 
				mRES.getString(R.string.tab_menu_curr)		
		};
		/**
		 * Both arrays have five slots, and fragment order must match title order: index 0
		 * operations, 1 accounts, 2 templates, 3 categories, 4 currencies.
		 */
		private final Fragment[] frags = new Fragment[titles.length];
		
		public TitleAdapter(FragmentManager fm) 
		{
			super(fm);
			// Each fragment is created once per adapter, and getItem hands back that same instance
			// every time.
			frags[0] = new OperationFragment();
			frags[1] = new AccountsFragment();
			frags[2] = new PatternFragment();
			frags[3] = new CategoriesFragment();
			frags[4] = new CurrencyFragment();
		}
		
		@Override
		public CharSequence getPageTitle(int position) 
		{
			return titles[position];
		}
		
		@Override
		public Fragment getItem(int position) 
		{
			return frags[position];
		}
		
		@Override
		public int getCount() 
		{
			return frags.length;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	
	private class BackUpRestoreAsyncTask extends
			AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// Stays 0 if params[0] names neither operation; an empty message is then stored under
			// 0 and the error title is shown.
			int result = 0;
			StringBuilder message = new StringBuilder();
			// params[0] picks the operation. params[1] is read only for a restore, as the file name.
			if (BACKUP.equalsIgnoreCase(params[0])) {
				File sdCard = Environment.getExternalStorageDirectory();
				// An unwritable external storage stores the access error under -1 and skips the
				// backup.
				if (!sdCard.canWrite()) {
					CODE_MESSAGE.put(-1,
							mRES.getString(R.string.toast_error_access_sd));
					return -1;
				}
				// Progress codes 0, 1 and 2 select the uuid, backup and recovery messages in
				// onProgressUpdate.
				publishProgress(0);
				// Missing uids are filled in before the backup is written.
				mCommon.fillUidWhereIsNull();
				publishProgress(1);
				result = mCommon.BackupBaseToXml(message);
			} else if (RESTORE.equalsIgnoreCase(params[0])) {
				publishProgress(2);
				result = mCommon.RestoreBaseFromXml(params[1], message);
				// Common reports a successful restore as 1, which becomes 2, RESTORE_SUCCESS.
				if (result == 1)
					result++;
			}
			// Common's message replaces the preset text for this code. For example, a backup
			// returning 1 leaves Common's message in slot 1.
			CODE_MESSAGE.put(result, message.toString());
			// Lists and the widget are refreshed only after a positive, successful result.
			if (result > 0) {
				mCommon.updateAllListView();
				mCommon.updateWidgetACC();
			}
			return result;
		};

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			String message = CODE_MESSAGE.get(result);
			// Both the menu backup and the restore dialog set mProgressDialog before starting the
			// task.
			mProgressDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(PalmFinanceActivity.this);
			String title = mRES.getString(R.string.title_error);
			// Code 1 gets the backup title and 2 the restore title; 0, -1 and any other code keep
			// the error title.
			if (result == BACKUP_SUCCESS){
				title = mRES.getString(R.string.title_backup_succes);
			} else if (result == RESTORE_SUCCESS)
				title = mRES.getString(R.string.menu_restore);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
			builder.show();
		};

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			switch (values[0]) {
			case 0:
				mProgressDialog.setMessage(mRES.getString(R.string.progress_update_uuid));
				break;
			case 1:
				mProgressDialog.setMessage(mRES.getString(R.string.notify_backup));
				break;
			case 2:
				mProgressDialog.setMessage(mRES.getString(R.string.notify_recovery));
				break;
			}
		};
	}

	public void restoreDataDialog() {
		// get folder SDCard
		File backupFolder = new File(Environment.getExternalStorageDirectory(),
				"PALMFINANCE");
		// Stops only when the folder is both unreadable and missing.
		if (!backupFolder.canRead() && !backupFolder.exists()) {
			Toast toast = Toast.makeText(this,
					mRES.getString(R.string.toast_error_access_sd),
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
			return;
		}
		File[] flist = backupFolder.listFiles(new BackupFilter());
		// listFiles returns null when the folder cannot be listed
		if (flist == null) {
			flist = new File[0];
		}
		// Newest first: a file with a larger lastModified sorts earlier.
		Arrays.sort(flist, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				long date1 = file1.lastModified();
				long date2 = file2.lastModified();
				return ((date1 > date2) ? -1 : ((date1 == date2) ? 0 : 1));
			}
		});
		final String[] list = new String[flist.length];
		for (int i = 0; i < flist.length; i++) {
			list[i] = flist[i].getName();
		}
		// With no matching files no dialog appears and nothing else happens.
		if (list.length > 0) {
			// Preselects the newest file to match the item checked at index 0, so OK works without
			// a tap.
			mBackupPath = list[0];
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(mRES.getString(R.string.title_choose_backup));
			b.setSingleChoiceItems(list, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							if (which >= 0)
								mBackupPath = list[which];
						}
					});
			b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// mBackupPath is set just above, so OK always starts the restore with the
					// checked file.
					if (mBackupPath != null) {
						dialog.dismiss();
						mProgressDialog = ProgressDialog.show(
								PalmFinanceActivity.this,
								mRES.getString(R.string.notify_recovery),
								mRES.getString(R.string.title_please_wait),
								true, true);
						new BackUpRestoreAsyncTask().execute(RESTORE,
								mBackupPath);
					}
				}
			});
			b.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.cancel();
						}
					});
			b.show();
		}
	}

	private class BackupFilter implements FilenameFilter {
		public boolean accept(File dir, String name) {
			// For example, "palm_1.xml" is accepted, while "backup.xml" or "palm_1.txt" are
			// rejected.
			return (name.startsWith("palm_") && name.endsWith(".xml"));
		}
	}

	private void initializationCodeMessage() {
		// Fresh map per activity; entries 1 and 2 only show when the task stores nothing else
		// under those codes.
		CODE_MESSAGE = new SparseArray<String>();
		CODE_MESSAGE.put(1, mRES.getString(R.string.toast_base_downloaded_success));
		CODE_MESSAGE.put(2, mRES.getString(R.string.toast_base_uploaded_success));		
	}
	
	@Override
	protected void onDestroy()
	{
		// Ads and Billing action			
		if (adView != null) { 
			adView.stopLoading();
			adView.removeAllViews();
			adView.destroy();	
		}
		// Unregisters the observer that the onCreate thread registered.
		BillingController.unregisterObserver(mBillingObserver);
		super.onDestroy();
	}
	
	private void updatelocale() 
	{
		if (mLocale != null)
		{
			// Changes both the JVM default locale and the base context's resources, then reloads
			// the app name in the new language.
			Locale.setDefault(mLocale);
			Configuration config = new Configuration();
			config.locale = mLocale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
			setTitle(R.string.app_name);
		}	
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Reapplies the chosen locale, because a configuration change brings the system's own
		// locale back into the resources.
		updatelocale();
	}
	
}
