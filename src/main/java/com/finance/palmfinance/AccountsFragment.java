/*
 * Shows every account as a list row with its balance, totals per currency in a sliding drawer, and
 * routes add, edit, copy, delete and journal actions from a tap popup, a long-press menu and the
 * action bar. The list query runs in UpdateListAsyncTask through the app content provider.
 * onPostExecute then hands the new cursor to updateList, which builds a fresh SimpleCursorAdapter
 * over it. Add, edit and copy open EditAccountsActivity for a result and requery the cursor when
 * it returns OK. A search (SearchView on API 11+, a dialog-driven action button below that) reruns
 * the same query with a LIKE filter. A broadcast of type 777 reloads the list, and deletion
 * removes an account's operations and the account in one batch on a background task.
 */
package com.finance.palmfinance;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SearchViewCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * This fragment shows the list of all accounts
 * 
 */


@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AccountsFragment extends ListFragment {
	private Common mCommon;
	/**
	 * Cursor from the latest list query; assigned in UpdateListAsyncTask.doInBackground and read
	 * by the adapter, CursorsRequery, CallEditAccDialog and CallJournal.
	 */
	private Cursor mCursor;//cursor for accounts
	private SimpleCursorAdapter mAdapter; 
	private static final String TAG = "AccountsActivity";
	/**
	 * Created when the user confirms a deletion and dismissed in deleteAccount.onPostExecute.
	 */
	private ProgressDialog mProgressDialog;         // progress dialog for deleting an account

	/**
	 * Paired by index with mIds for SimpleCursorAdapter, so descr fills acc_descr, long_descr
	 * fills acc_ldescr, char_code fills curr and balance fills balance; reordering one array
	 * without the other mismatches the views.
	 */
	private String[] mColumns = new String[]{"descr", "long_descr",  
									 	  "char_code", "balance"};
	private int[] mIds = new int[]{R.id.acc_descr, R.id.acc_ldescr, R.id.curr, R.id.balance};

	/**
	 * Request code for every launch of EditAccountsActivity; onActivityResult refreshes only for
	 * this code with RESULT_OK.
	 */
	private static final int IDM_INSERT_UPDATE = 100;
	private Resources mRES;
	
	private SlidingDrawer   mSlidingDrawer;            //for total
	private TextView mtotal_str; 
	/**
	 * Toggle state of the sum action-bar button; reset to false whenever the view is rebuilt.
	 */
	private boolean mTotal_active = false;

	private SearchView searchView;
	
	/**
	 * The click listener switches on the item position, not on these ids, so the order of the
	 * addActionItem calls decides which handler runs.
	 */
	private static final int ACTION_ADD       = 1;
	private static final int ACTION_EDIT      = 2;
	private static final int ACTION_DELETE    = 3;
	private static final int ACTION_JOURNAL   = 4;
	private QuickAction quickAction;
	/**
	 * Set in onListItemClick just before the popup is shown and read by the popup listener, so
	 * they describe the row that was tapped.
	 */
	private int selectedPosition = 0;
	private long selectedId = 0;
	/**
	 * Used only by the pre-Honeycomb search button: true while the list is filtered, so the next
	 * tap clears the filter instead of asking for text.
	 */
	private boolean mSearch_active = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this fragment instance, with its cursor and adapter fields, across activity
		// recreation; only the views are rebuilt in onCreateView.
		setRetainInstance(true); 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With no parent container the fragment creates no view.
		if (container == null) {
			return null;
		}
		mTotal_active = false;
		RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.acc_journal, container, false);

		mSlidingDrawer = (SlidingDrawer)layout.findViewById(R.id.drawer_acc);      
		mtotal_str = (TextView) layout.findViewById(R.id.text_field_total);

		//set where total show
		mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() { 
			public void onDrawerOpened() { 
				//because all layout is parent relative list part bottom alignState part top alignesd part
				ListView lv = AccountsFragment.this.getListView();
				// While the drawer is open the list is laid out above the drawer so its rows stay
				// visible; the total text is recomputed on each opening.
				RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams( 
						RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.MATCH_PARENT); 
				llp.addRule(RelativeLayout.ABOVE, R.id.drawer_acc); 
				lv.setLayoutParams(llp);
				mtotal_str.setText(Total());              
			} 
		} 
				);    

		mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() { 
			public void onDrawerClosed() { 
				//because all layout is parent relative list part bottom alignState part top aligned part
				ListView lv = AccountsFragment.this.getListView();
				RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams( 
						RelativeLayout.LayoutParams.MATCH_PARENT, 
						RelativeLayout.LayoutParams.MATCH_PARENT); 
				// When closed, the list goes back to sitting above the footer panel.
				llp.addRule(RelativeLayout.ABOVE, R.id.footer_panel); 
				lv.setLayoutParams(llp); 
			} 
		}  
				);  
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		mCommon = new Common(getActivity());
		mRES = getResources();
		// Long-press on a row opens the menu built in onCreateContextMenu and handled in
		// onContextItemSelected.
		this.registerForContextMenu(getListView());
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.finance.palmfinance.BROADCAST");
		// Paired with unregisterReceiver in onDestroyView; only intents whose type extra is 777 do
		// anything.
		getActivity().registerReceiver(receiver, filter);

		// Must follow the mRES assignment above, because initialiseAction reads its strings and
		// drawables through mRES.
		initialiseAction();

		// A null second parameter means no search filter, so every account is listed.
		new UpdateListAsyncTask().execute(new String[]{"UPDATELIST", null});
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Inflate the menu; this adds items to the action bar if it is present.
		//only for >= 11
		if (PalmFinanceActivity.CURRENTAPIVERSION >= Build.VERSION_CODES.HONEYCOMB) {
			// The search menu item is inflated only on API 11 and up; older devices get the search
			// button added in initialiseAction.
			inflater.inflate(R.menu.currency_menu, menu);
			MenuItem searchActionItem = menu.findItem(R.id.search); 

			// The returned view is cast and wired up only when it is not null.
			View view = SearchViewCompat.newSearchView(getActivity());
			if(view != null){
				searchView = (SearchView) view;
				searchView.setQueryHint(getResources().getString(R.string.search_hint));
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){

					public boolean onQueryTextSubmit(String query) {
						// Submitting reruns the list query filtered by the typed text and takes
						// focus off the search field.
						new UpdateListAsyncTask().execute(new String[]{"UPDATELIST", query});
						searchView.clearFocus();

						return true;
					}

					public boolean onQueryTextChange(String newText) {
						// Returning false leaves typing unhandled; the list is filtered only on
						// submit.
						return false;
					}      
				});
				searchView.setOnCloseListener(new SearchView.OnCloseListener(){
					public boolean onClose() {
						// Closing the search view reloads the unfiltered list; returning false
						// lets the default close behaviour proceed.
						new UpdateListAsyncTask().execute(new String[]{"UPDATELIST", null});
						return false;
					}      
				});
				searchActionItem.setActionView(searchView);
			}      

		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	private void CursorsRequery(){
		// requery reruns the query on the existing cursor; skipped before the first load and for a
		// cursor already closed.
		if (mCursor != null && mCursor.isClosed() == false ){
			mCursor.requery();
		}
	}

	@Override
	public void onResume() {
		// Refreshes balances when the fragment comes back to the foreground.
		CursorsRequery();
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Acts only when this fragment is marked visible to the user, and then only reattaches the
		// search view to the search item.
		if (this.getUserVisibleHint()) {
			if (item.getItemId() == R.id.search) {
				item.setActionView(searchView);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	protected void initialiseAction() {
		final FragmentActivity currentActivity = getActivity();
		ActionItem addItem   = new ActionItem(ACTION_ADD, mRES.getString(R.string.menu_add), mRES.getDrawable(R.drawable.ic_action_content_new));
		ActionItem editItem  = new ActionItem(ACTION_EDIT, mRES.getString(R.string.menu_edit), mRES.getDrawable(R.drawable.ic_action_edit));
		ActionItem deleteItem   = new ActionItem(ACTION_DELETE, mRES.getString(R.string.menu_delete), mRES.getDrawable(R.drawable.ic_action_delete));
		ActionItem journalItem   = new ActionItem(ACTION_JOURNAL, mRES.getString(R.string.menu_journal), mRES.getDrawable(R.drawable.ic_action_list));

		// The four items below are added in the order add, edit, delete, journal, which gives
		// positions 0 to 3 in the switch.
		quickAction = new QuickAction(currentActivity, QuickAction.VERTICAL);

		quickAction.addActionItem(addItem);
		quickAction.addActionItem(editItem);
		quickAction.addActionItem(deleteItem);
		quickAction.addActionItem(journalItem);


		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() { 				
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Example: tapping the third item gives pos 2, so CallDeleteAccDialog runs with
				// selectedId from the last row click.
				switch (pos) {
				case 0:   //add
					CallAddAccDialog();
					break;
				case 1:   //edit
					CallEditAccDialog(selectedPosition, EditAccountsActivity.ID_UPDATE);  
					break;
				case 2:   //delete
					CallDeleteAccDialog(selectedId);
					break;
				case 3:   //journal
					CallJournal(selectedPosition);
					break;
				}
			}
		});
		//title click adds a new account
		ActionBar actionBar = (ActionBar) currentActivity.findViewById(R.id.actionbar_acc);
		// The action bar title is used as an add button, so its text is the add label and clicking
		// it opens the new-account editor.
		actionBar.setTitle(mRES.getString(R.string.menu_add));

		actionBar.setOnTitleClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				CallAddAccDialog();
			}
		});

		//If device has API lower than 11 version(lower than Honeycomb 3) we don't have normal search view
		if (PalmFinanceActivity.CURRENTAPIVERSION< PalmFinanceActivity.HONEYCOMB) {
			// Below Honeycomb a search button is added that alternates between prompting for text
			// and clearing the filter.
			actionBar.addAction(new ActionBar.Action() {
				public void performAction(final View view) {
					if (mSearch_active) {
						// A tap while filtered reloads all accounts and restores the plain search
						// icon.
						new UpdateListAsyncTask().execute(new String[]{"UPDATELIST", null});
						((ImageButton)view).setImageResource(R.drawable.ic_action_search);
						mSearch_active = false;
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(mRES.getString(R.string.title_type_search));
						final EditText input = new EditText(getActivity());    
						builder.setView(input);
						builder.setPositiveButton(mRES.getString(R.string.btn_ok), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) {
								// The trimmed text becomes the filter, and the icon switches to
								// the clear variant so the next tap removes it.
								new UpdateListAsyncTask().execute(new String[]{"UPDATELIST", input.getText().toString().trim()});
								((ImageButton)view).setImageResource(R.drawable.ic_action_search_clear);
								mSearch_active = true;
							}
						}); 

						builder.setNegativeButton(mRES.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int whichButton) {
								// Canceled.
								dialog.cancel();
								((ImageButton)view).setImageResource(R.drawable.ic_action_search);
								mSearch_active = false;
							}  
						});    
						builder.show();
					}
				}
				@Override
				public int getDrawable() {
					return R.drawable.ic_action_search;
				}
				@Override
				public float getWeight() {
					return 0;
				}
			});
		}
		actionBar.addAction(new ActionBar.Action() {
			public void performAction(View view) {
				// Each tap flips the flag; opening the drawer runs onDrawerOpened, which fills in
				// the totals.
				mTotal_active = !mTotal_active;
				if (mTotal_active){
					((ImageButton)view).setImageResource(R.drawable.ic_action_sum_blue);
					mSlidingDrawer.animateOpen();                 //open if it is close
				}else{
					((ImageButton)view).setImageResource(R.drawable.ic_action_sum);
					mSlidingDrawer.animateClose();              // hide if it is open
				}
			}
			@Override
			public int getDrawable() {
				return R.drawable.ic_action_sum;
			}
			@Override
			public float getWeight() {
				return 0;
			}
		});
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		selectedId = id;
		selectedPosition = position;
		// The popup is shown only for rows with a positive id.
		if (id > 0) {
			quickAction.show(v);
		}
	}

	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK = -1
		if (resultCode == Activity.RESULT_OK){
			// Only edits launched with IDM_INSERT_UPDATE refresh here; other request codes are
			// ignored.
			switch (requestCode) {
			case IDM_INSERT_UPDATE:
			{
				if (mCursor != null && mCursor.isClosed() == false ){
					CursorsRequery();
					// Requery alone leaves an open drawer's totals stale, so they are recomputed
					// when it is showing.
					if (mSlidingDrawer.isOpened()){                           //refresh total tab if it is open
						mtotal_str.setText(Total());                          //this two lines are doesn't work without this !!!				
						mSlidingDrawer.setVisibility(View.INVISIBLE);
						mSlidingDrawer.setVisibility(View.VISIBLE);
					} 
				}	
				break;
			}
			}
		}
	}

	/*
	 * UPDATE LIST-ASYNC TASK
	 */
	private class UpdateListAsyncTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// 1 means the cursor was loaded and -1 that the query threw; onPostExecute rebuilds
			// the list only on 1.
			int result = 1;
			String str_query = "";
			String[] selectionArgs = null;
			// params[0] is only a tag and is not read; params[1] is the search text. Example:
			// "cash" becomes "%cash%", bound to each of the four placeholders.
			if (params[1] != null){
				String pattern = "%" + params[1] + "%";
				selectionArgs = new String[]{pattern, pattern, pattern, pattern};
				// The WHERE runs before GROUP BY, so when only an operation description matches,
				// the balance sums just the matching operations of that account.
				str_query = " where lower(t_oper.descr) LIKE ? OR lower(t_acc.descr) LIKE ?" +
						" OR lower(t_acc.long_descr) LIKE ?" +
						" OR lower(t_curr.char_code) LIKE ? ";
			}
			String sql; 
			// Left joins keep accounts that have no operations, and only operations in the
			// account's own currency are summed. Column positions are _id 0, descr 1, curr 2,
			// long_descr 3, char_code 4, balance 5, curr_descr 6, acc_color 7, uid 8; the view
			// binder and CallEditAccDialog read columns by these numbers.
			sql = "Select t_acc._id as _id, "+
					"t_acc.descr as descr, "+
					"t_acc.curr as curr, "+
					"t_acc.long_descr as long_descr, "+
					"t_curr.char_code as char_code, "+
					"Sum(t_oper.summa) as balance, "+
					"t_curr.descr as curr_descr, "+
					"t_acc.acc_color as acc_color, "+
					"t_acc.uid as uid "+
					" from ref_accounts as t_acc " +
					" left join ref_currency as t_curr " +
					" on t_acc.curr = t_curr._id " +
					" left join rg_operations as t_oper " +
					" on t_acc._id = t_oper.account and t_acc.curr" +
					" = t_oper.curr" +
					" "+str_query +
					"Group by " +
					" t_acc._id, t_acc.descr, " +
					" t_acc.curr, t_acc.long_descr, t_curr.char_code, " +
					" t_curr.descr, t_acc.uid" +
					" order by t_acc._id ";

			try{
				// The whole SQL statement is passed as the selection argument of
				// CONTENT_OPER_QUERY, with the search patterns as its arguments.
				mCursor = getActivity().getContentResolver().query(DbProvider.CONTENT_OPER_QUERY, null, sql, selectionArgs, null);
			}catch(Exception e){
				Log.e(TAG, "Error updateList()", e);
				return -1;
			}

			return result;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Now update the view
			if (result == 1){
				// Runs on the UI thread, where the adapter over the new mCursor is installed.
				updateList();
			}
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	}

	private void updateList() {
		try{
			// Each reload builds a new adapter over the cursor just queried, and closes the cursor of
			// the adapter it replaces once the list no longer shows it.
			Cursor oldCursor = (mAdapter != null) ? mAdapter.getCursor() : null;
			mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.acc_list, mCursor, mColumns, mIds);
			mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

				// Called for each column in mColumns; returning false lets the adapter set the
				// text itself, true means the view was filled here.
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					boolean result = false;
					//change string colors
					int color = cursor.getInt(cursor.getColumnIndex("acc_color"));
					// An account with color 0 is shown in EditAccountsActivity.ID_ACC_COLOR.
					if (color == 0) {color = EditAccountsActivity.ID_ACC_COLOR;}   //default light grey

					switch (columnIndex){
					// Column 1 (descr) only gets the account colour; returning false keeps the
					// default text binding.
					case 1:{
						TextView view_acc_descr = (TextView)view;
						view_acc_descr.setTextColor(color);

						result =  false;
						break;
					}
					// Column 5 (balance) is formatted by mCommon.currFormat with the currency
					// description from column 6 and coloured. Columns 3 and 4 reach no case and
					// keep default text and colour.
					case 5:{ //summa
						TextView view_sum = (TextView)view;
						Double sum = cursor.getDouble(5);
						view_sum.setText(mCommon.currFormat(sum, cursor.getString(6)));    //format double according locale
						view_sum.setTextColor(color);

						result =  true;
						break;
					}
					}
					return result;
				}
			});
			setListAdapter(mAdapter);
			if (oldCursor != null && oldCursor != mCursor) oldCursor.close();
			//refresh total tab if it is open
			if (mSlidingDrawer.isOpened()){
				mtotal_str.setText(Total());                              //this two lines are doesn't work without this !!!				
				mSlidingDrawer.setVisibility(View.INVISIBLE);
				mSlidingDrawer.setVisibility(View.VISIBLE);
			} 
		}catch(Exception e){
			Log.e(TAG, "Error updateList()", e);
		}
	}

	private void CallEditAccDialog(int position, int type){							// Called when the user clicks the position in ListView
		// Positions the shared cursor on the chosen row; the extras below read it by the column
		// order of the list query.
		mCursor.moveToPosition(position);                 // Get the current row
		Intent intent = new Intent();
		intent.setClass(getActivity(),EditAccountsActivity.class);       // switch to the account edit activity
		// The type decides whether the editor updates this account or saves a copy as a new one.
		intent.putExtra("type_transaction", type);        // flag for edit accounts, or for a copy saved as a new one
		intent.putExtra("id", mCursor.getLong(0));        //idx_row0
		intent.putExtra("descr", mCursor.getString(1));   //0 idx1   
		intent.putExtra("curr_id", mCursor.getString(2));   // 0idx2 
		intent.putExtra("curr_descr", mCursor.getString(4));   //0idx4
		intent.putExtra("ldescr", mCursor.getString(3));       //0idx3 
		// Colour and uid are looked up by column name rather than by position.
		intent.putExtra("acc_color", mCursor.getInt(mCursor.getColumnIndex("acc_color")));     
		intent.putExtra("uid", mCursor.getString(mCursor.getColumnIndex("uid")));     

		startActivityForResult(intent, IDM_INSERT_UPDATE);
	}

	private void CallJournal(int position){							// Called from quick action
		// Nothing is sent when no accounts are loaded.
		if (mCursor == null || mCursor.getCount() < 1) {return;};
		mCursor.moveToPosition(position);                 // Get the current row
		// Broadcast with type 102 carrying the account id and description; this fragment's own
		// receiver ignores it, since it acts only on 777.
		Intent intent = new Intent("com.finance.palmfinance.BROADCAST");
		intent.putExtra("type", 102);  //call journal
		Bundle bundle=new Bundle();
		bundle.putString("_id", mCursor.getString(0));
		bundle.putString("descr", mCursor.getString(1));
		intent.putExtras(bundle); 
		getActivity().sendBroadcast(intent);
		//Change current tab to 0
		PalmFinanceActivity.mViewPager.setCurrentItem(0);
	}

	private void CallAddAccDialog(){  
		Intent intent = new Intent();
		intent.setClass(getActivity(),EditAccountsActivity.class);     // switch to the account edit activity
		intent.putExtra("type_transaction", EditAccountsActivity.ID_INSERT);       // flag for new accounts 
		startActivityForResult(intent, IDM_INSERT_UPDATE);
	}
	//CHECK accounts on deleting
	private void CallDeleteAccDialog(final long id) {
		// Counts the account's operations first so the dialog can say how many will be removed;
		// with none, the dialog shows only its title and buttons.
		ContentResolver cr = getActivity().getContentResolver();

		String CHECK_ACN_QUERY = "Select _id, uid from rg_operations where account = ?";
		Cursor cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, CHECK_ACN_QUERY, new String[]{String.valueOf(id)}, null);
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.title_delete);
		b.setIcon(android.R.drawable.ic_dialog_alert);
		int records;
		if (cursor != null && cursor.getCount() > 0){                      //show deleting records count
			records = cursor.getCount();
			String msg = mRES.getString(R.string.delete_account_message);
			// Example: with 3 operations, "@N1" in the message becomes "3".
			msg = msg.replaceAll("@N1", String.valueOf(records));  
			b.setMessage(msg);
		}
		// Only the count was needed, so the cursor is closed before the dialog is shown.
		if (cursor != null) cursor.close();

		b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {                                         // Called when the user selects "OK"
				//Dialog with progress bar
				mProgressDialog = ProgressDialog.show(AccountsFragment.this.getActivity(), mRES.getString(R.string.progress_delete), 
						mRES.getString(R.string.title_please_wait), true, true);
				// The deletion itself runs off the UI thread; the progress dialog stays up until
				// deleteAccount.onPostExecute.
				new deleteAccount().execute(new String[]{String.valueOf(id)});

			}
		});

		b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing.
			}
		});

		b.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.contextmenu_ref, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;
		// As in onOptionsItemSelected, the menu is handled only when this fragment is marked
		// visible to the user.
		if (this.getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info;              // Figure out which menu item was clicked  
			try {
				info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			} catch (ClassCastException e) {
				Log.e(TAG, "Bad menuInfo", e);
				return false;
			}

			// The row id at the long-pressed position guards each action and is the id passed to
			// the delete dialog.
			long id = getListAdapter().getItemId(info.position);

			int itemId = item.getItemId();
			// Copy and edit both open the editor for the row, with ID_COPY or ID_UPDATE; each
			// handled item returns true even when the id is not positive.
			if (itemId == R.id.copy) {
				if (id > 0) {
					CallEditAccDialog(info.position, EditAccountsActivity.ID_COPY);              // Get current id from DB field 
				}
				result = true;
			} else if (itemId == R.id.edit) {
				if (id > 0) {
					CallEditAccDialog(info.position, EditAccountsActivity.ID_UPDATE);              // Get current id from DB field 
				}
				result = true;
			} else if (itemId == R.id.delete) {
				if (id > 0) {
					CallDeleteAccDialog(id);
				}
				result = true;
			} else if (itemId == R.id.cancel) {
				result = true;
			}else{
				result = super.onContextItemSelected(item);
			}
		}else{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	//calc total
	private String Total(){
		// Builds one formatted balance line per currency used by at least one account, joined by
		// newlines; it returns an empty string when there is no such currency. Unlike the list
		// query, it sums every operation in a currency whatever its account.
		String total_str ="";
		String sql = "Select t_curr._id as _id, " +
				" t_curr.char_code as char_code, " +
				" Sum(t_oper.summa) as balance, " +
				" t_curr.descr as curr_descr " +
				" from ref_currency as t_curr " +
				" left join rg_operations as t_oper " +
				" on t_curr._id = t_oper.curr" +
				" WHERE t_curr._id in (Select t_acc.curr from ref_accounts as t_acc)" +
				"Group by " +
				" t_curr._id, t_curr.char_code, t_curr.descr" +
				" order by t_curr._id ";

		Cursor total_cursor = getActivity().getContentResolver().query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);
		if (total_cursor != null && total_cursor.getCount() > 0) {                               
			total_cursor.moveToFirst();
			do{
				if (total_str == null){    total_str ="";}
				total_str = total_str + mCommon.currFormat(total_cursor.getDouble(total_cursor.getColumnIndex("balance")), total_cursor.getString(total_cursor.getColumnIndex("curr_descr"))) + "\n"; 
			} while (total_cursor.moveToNext());
			// Removes the newline left after the last line.
			total_str = total_str.trim();
		}
		if (total_cursor != null) total_cursor.close();

		return total_str;
	}



	// Local BroadcastReceiver
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing type extra reads as 0 and is ignored.
			int intentType = intent.getIntExtra("type", 0);
			switch (intentType) {
			case 777:{                    //update list acc
				// Reloads with no filter, so any active search is dropped.
				new UpdateListAsyncTask().execute(new String[]{"UPDATELIST", null});
				break;
			}
			}
		}
	};
	@Override
	public void onDestroyView() {
		// This pairs with the registerReceiver call in onActivityCreated, which runs again for each
		// activity the retained fragment is attached to.
		getActivity().unregisterReceiver(receiver);
		// Unregistering before super matches the registration made in onActivityCreated for the
		// current activity.
		super.onDestroyView();
	}

	//ASYNC TASK - delete account with its operations
	private class deleteAccount extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// params[0] is the account id as a string.
			String id = params[0];
			ContentResolver cr = getActivity().getContentResolver();

			// Operation uids are gathered before the batch, because the rows are gone afterwards.
			String CHECK_ACN_QUERY = "Select _id, uid from rg_operations where account = ?";
			Cursor cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, CHECK_ACN_QUERY, new String[]{id}, null);

			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();	
			List<String>  uuids = new ArrayList<String>();   //list of operation uuids

			if (cursor != null && cursor.getCount() > 0){                      //add uuid from operations		
				cursor.moveToFirst();
				do{
					String uid = cursor.getString(1);
					if (uid != null) {
						uuids.add(uid);    //if have id add to uuid's list
					}
				}while (cursor.moveToNext());
			}
			if (cursor != null) cursor.close();

			// The account uid is read before its row is deleted, for the same reason.
			String uid = mCommon.getFieldValue(DbProvider.CONTENT_ACC_URI, "uid", id);
			// Operations of the account are removed first, then the account row, both in one
			// applyBatch call.
			ops.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_OPER_URI)    //deleting operations		
					.withSelection("account = ?", new String[]{id})
					.build());
			ops.add(ContentProviderOperation.newDelete(DbProvider.CONTENT_ACC_URI)    //deleting account
					.withSelection("_id = ?", new String[]{id})
					.build());
			try {
				cr.applyBatch("com.finance.provider.palmfinance", ops); 

				// Deleted uids are recorded only after applyBatch returns; if it throws, nothing
				// is recorded and the task returns -1.
				for (String u:uuids) {     //mark deleted in call back deleted records
					mCommon.addLinksToDelRecs(DbProvider.CONTENT_DELRECS_URI, "rg_operations", u);  
				}
				// An account with no uid gets no deleted-record entry.
				if (uid != null) {
					mCommon.addLinksToDelRecs(DbProvider.CONTENT_DELRECS_URI, "ref_accounts", uid);     //mark deleted accounts
				}

				// Notifies other list views and the accounts widget once the data has changed.
				mCommon.updateAllListView();                      //update all views 
				mCommon.updateWidgetACC( );                       //update widget
			} catch (RemoteException e) {
				e.printStackTrace();
				return -1;
			} catch (OperationApplicationException e) {
				e.printStackTrace();
				return -1;
			}
			return 1;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// Not used
			super.onProgressUpdate(values);
		}
		@Override
		protected void onPostExecute(Integer result) {
			// Runs whatever the result was: it refreshes the cursor, refreshes open totals and
			// closes the progress dialog.
			CursorsRequery();

			if (mSlidingDrawer.isOpened()){                           //refresh total tab if it is open
				mtotal_str.setText(Total());                          //this two lines are doesn't work without this !!!				
				mSlidingDrawer.setVisibility(View.INVISIBLE);
				mSlidingDrawer.setVisibility(View.VISIBLE);
			} 
			if (mProgressDialog != null){
				mProgressDialog.dismiss();                             // Close the progress bar dialog
			}
			super.onPostExecute(result);
		}
	}
}
