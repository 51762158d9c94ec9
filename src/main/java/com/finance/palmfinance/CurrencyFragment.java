/*
 * Shows the currency records from DbProvider.CONTENT_CURR_URI in a list that can be filtered by
 * search. It lets the user add, edit, copy or delete a currency through a QuickAction popup, a
 * long-press context menu and the action bar title. updateList queries the provider with an
 * optional LIKE filter and swaps in a new cursor and adapter. Add and edit open
 * EditCurrencyActivity for a result, and on RESULT_OK the current cursor is requeried. Deletes are
 * refused while operations or accounts still refer to the currency. onListItemClick stores the
 * tapped row in selectedPosition and selectedId, and the popup's edit and delete actions read
 * those fields, so a row tap must come before them.
 */
package com.finance.palmfinance;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SearchViewCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CurrencyFragment extends ListFragment {

	private static final String TAG = "CurrencyActivity"; 
	/**
	 * Projection for the list query. CallEditCurrDialog reads columns 1 to 4 by index, so the
	 * order must stay num_code, char_code, descr, long_descr after "_id". SimpleCursorAdapter
	 * needs the "_id" column to supply item ids.
	 */
	private static final String[] mContent = new String[] { "_id", "num_code",
			"char_code", "descr", "long_descr", "uid" };
	/**
	 * mColumns and mIds are paired by index and must keep the same length: num_code fills
	 * curr_numcode, char_code fills curr_charcode, and so on.
	 */
	private String[] mColumns = new String[] { "num_code", "char_code",
			"descr", "long_descr" };
	private int[] mIds = new int[] { R.id.curr_numcode, R.id.curr_charcode,
			R.id.curr_descr, R.id.curr_ldescr };
	private ListAdapter mAdapter;
	private Cursor mCursor;
	private Resources mRES;
    private Common mCommon;
    private RelativeLayout root;
    private SearchView searchView;

	// Define ID with QuickAction items
	private static final int ACTION_ADD = 1;
	private static final int ACTION_EDIT = 2;
	private static final int ACTION_DELETE = 3;
	private QuickAction quickAction;

	/**
	 * Written by onListItemClick and read by the QuickAction listener. Before the first tap they
	 * stay at 0.
	 */
	private int selectedPosition = 0;
	private long selectedId = 0;
	/**
	 * Used only by the pre-Honeycomb search button, so each tap toggles between asking for a
	 * filter and clearing it.
	 */
	private boolean mSearch_active = false;
	private static final int IDM_INSERT_UPDATE = 100;

	
	// Refresh the list when a broadcast of type 777 arrives
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ){
            // A missing extra yields 0, which matches no case and leaves the list as it is.
            int type=intent.getIntExtra("type",0);
            switch (type) {
			case 777:
				updateList(null);
				break;
			}
           }
        };    


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so mCursor and the selection fields outlive
		// the recreated view.
		setRetainInstance(true);
	}
	

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach the layout to, so no view is created.
        if (container == null) {
            return null;
        }
        root = (RelativeLayout) inflater.inflate(R.layout.curr_journal, container, false);
        return root;
    }
    
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// mRES must be set before initialiseAction, which reads strings and drawables from it. The
		// receiver is registered before the first load.
		setHasOptionsMenu(true);
		mCommon  = new Common(getActivity());
		mRES = getResources();
		
		// Create list context menu
		registerForContextMenu(getListView());

		initialiseAction();
		
	    // Register broadcast receiver
	    IntentFilter filter=new IntentFilter();
	    filter.addAction("com.finance.palmfinance.BROADCAST");
	    // Registered on the activity; onDestroyView unregisters it on the same activity.
	    getActivity().registerReceiver(receiver,filter);
	    
	    
		updateList(null);
        
		super.onActivityCreated(savedInstanceState);
	}

	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only Honeycomb and later get the menu with a SearchView. Older versions get a search
		// button in initialiseAction instead.
		if (PalmFinanceActivity.CURRENTAPIVERSION >= PalmFinanceActivity.HONEYCOMB) {
			inflater.inflate(R.menu.currency_menu, menu);

			MenuItem mSearchActionItem = menu.findItem(R.id.search);

		    View view = SearchViewCompat.newSearchView(getActivity());
		    // The support helper returns null where the platform has no SearchView, and in that
		    // case the menu item gets no action view.
		    if (view != null) {
		      searchView = (SearchView) view;
		      searchView.setQueryHint(getResources().getString(R.string.search_hint));
		      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
		        @Override
		        public boolean onQueryTextSubmit(String query) {
		          updateList(query);
		          searchView.clearFocus();
		          return true;
		        }

		        @Override
		        public boolean onQueryTextChange(String newText) {
		          // Typing does not filter the list. Only a submitted query calls updateList.
		          return false;
		        }
		      });
		      searchView.setOnCloseListener(new SearchView.OnCloseListener() {
		    	  @Override
		    	  public boolean onClose() {
		    		  // Closing the search view restores the unfiltered list. Returning false
		    		  // keeps the default close behaviour.
		    		  updateList(null);
		    		  return false;
		    	  }
		      });
		      mSearchActionItem.setActionView(searchView);
		    }
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Only the fragment the user can see re-attaches its search view to the item.
	    if (getUserVisibleHint() && item.getItemId() == R.id.search) {
	      item.setActionView(searchView);
	    }
	    return super.onOptionsItemSelected(item);
	}
	
    protected void initialiseAction() {
        final FragmentActivity myActivity = getActivity();
        
		ActionItem addItem      = new ActionItem(ACTION_ADD, mRES.getString(R.string.menu_add), mRES.getDrawable(R.drawable.ic_action_content_new));
		ActionItem editItem      = new ActionItem(ACTION_EDIT, mRES.getString(R.string.menu_edit), mRES.getDrawable(R.drawable.ic_action_edit));
		ActionItem deleteItem   = new ActionItem(ACTION_DELETE, mRES.getString(R.string.menu_delete), mRES.getDrawable(R.drawable.ic_action_delete));
		
		quickAction = new QuickAction(myActivity, QuickAction.VERTICAL);
		
		quickAction.addActionItem(addItem);
		quickAction.addActionItem(editItem);
		quickAction.addActionItem(deleteItem);
		
		//setup the action item click listener
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// The switch uses the item's position, not its action id, so the addActionItem
				// order above decides the behaviour: 0 adds, 1 edits and 2 deletes.
				switch (pos) {
					case 0:
						CallAddCurrDialog();
						break;
					case 1:
						CallEditCurrDialog(selectedPosition, selectedId, EditCurrencyActivity.ID_UPDATE);
						break;
					case 2:
						CallDeleteCurrDialog(selectedId);
						break;
				}
			}
		});

        // The action bar is looked up in the host activity's layout, not in this fragment's view,
        // so the activity must contain actionbar_curr.
        ActionBar actionBar = (ActionBar) myActivity.findViewById(R.id.actionbar_curr);
        actionBar.setTitle(mRES.getString(R.string.menu_add));
        actionBar.setOnTitleClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
        	  CallAddCurrDialog();
          }
        });
        
        if (PalmFinanceActivity.CURRENTAPIVERSION < PalmFinanceActivity.HONEYCOMB) {
            actionBar.addAction(new ActionBar.Action() {
            	@Override
            	public int getDrawable() {
            		return R.drawable.ic_action_search;
            	}
            	@Override
            	public float getWeight() {
            		return 0.0F;
            	}
            	@Override
            	public void performAction(final View view) {
            		// While a filter is active, tapping clears it and restores the plain search
            		// icon. Otherwise it asks for text in a dialog.
            		if (mSearch_active) {
            			updateList(null);
                		((ImageButton)view).setImageResource(R.drawable.ic_action_search);
                		mSearch_active = false;
            		} else {
	            		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            		builder.setTitle(mRES.getString(R.string.title_type_search));
	            		final EditText input = new EditText(getActivity());
	            		builder.setView(input);
	
	            		builder.setPositiveButton(mRES.getString(R.string.btn_ok), new DialogInterface.OnClickListener() { 
	            			public void onClick(DialogInterface dialog, int whichButton) {
	            				// The text is trimmed. An empty entry becomes the pattern "%%",
	            				// which matches every row whose compared fields are not null.
	            				updateList(input.getText().toString().trim());
	                    		((ImageButton)view).setImageResource(R.drawable.ic_action_search_clear);
	                    		mSearch_active = true;
	            			}
	            		});
	            		builder.setNegativeButton(mRES.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
	            			public void onClick(DialogInterface dialog, int whichButton) {
	            				dialog.cancel();
	                    		((ImageButton)view).setImageResource(R.drawable.ic_action_search);
	                    		mSearch_active = false;
	            			}
	            		});
	            		builder.show();
            		}
            	}
        	});
        }
    }

    
	@Override
	public void onResume() {
		// The cursor is requeried before super, so the list shows fresh data when the fragment
		// comes back into view.
		CursorsRequery();
		super.onResume();
	}

	
	@Override
	public void onDestroyView() {
	    // Unregisters on the same activity that onActivityCreated registered the receiver on.
	    getActivity().unregisterReceiver(receiver);   
	    super.onDestroyView();
	}

	
	/**
	 * A null search_str loads every row. Any other value filters all four text columns.
	 */
	private void updateList(String search_str) {
		String str_query = null;
		String[] query_args = null;
		if (search_str != null) {
			str_query = "num_code LIKE ? OR char_code LIKE ? OR descr LIKE ? OR long_descr LIKE ?";
			// The text is wrapped for a substring match: "EU" becomes "%EU%" and is bound to all
			// four placeholders. Any % or _ the user types also acts as a wildcard.
			String pattern = "%"+search_str+"%";
			query_args = new String[] { pattern, pattern, pattern, pattern };
		}
		ContentResolver cr = getActivity().getContentResolver();
		try {
			// Each call replaces mCursor and the adapter, and closes the cursor the list showed before.
			// On an exception it only logs, and the previous adapter stays in place.
			Cursor oldCursor = mCursor;
			mCursor = cr.query(DbProvider.CONTENT_CURR_URI, mContent, str_query, query_args, null);
			mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.curr_list, mCursor, mColumns, mIds);
			setListAdapter(mAdapter);
			// The old cursor is closed only after the new adapter is installed, so the list never
			// points at a closed cursor.
			if (oldCursor != null) oldCursor.close();
		} catch (Exception e) {
			Log.e(TAG, "Error updateList()", e);
		}
	}
	

	/**
	 * Precondition: position must be a valid row of mCursor. The extras map column 1 to "numcode",
	 * 2 (char_code) to "curr_descr", 3 to "descr" and 4 to "ldescr".
	 */
	private void CallEditCurrDialog(int position, long id, int type) {
		mCursor.moveToPosition(position);
        Intent intent = new Intent();
        intent.setClass(getActivity(), EditCurrencyActivity.class);
        // 2 marks an edit request and 3 a copy saved as a new record; CallAddCurrDialog sends 1.
        intent.putExtra("type_transaction", type);
        intent.putExtra("id", id);
        intent.putExtra("numcode", mCursor.getString(1));
        intent.putExtra("curr_descr", mCursor.getString(2));
        intent.putExtra("descr", mCursor.getString(3));
        intent.putExtra("ldescr", mCursor.getString(4));
        // Unlike the other fields, uid is looked up by column name rather than index.
        intent.putExtra("uid", mCursor.getString(mCursor.getColumnIndex("uid")));
        startActivityForResult(intent, IDM_INSERT_UPDATE);
	}

	
	/**
	 * Only the insert type is sent, so EditCurrencyActivity starts from an empty form.
	 */
	private void CallAddCurrDialog() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), EditCurrencyActivity.class);
        intent.putExtra("type_transaction", EditCurrencyActivity.ID_INSERT);
        startActivityForResult(intent, IDM_INSERT_UPDATE);
	}
	

	private void CallDeleteCurrDialog(final long id) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.title_delete);
        b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
        		ContentResolver cr = getActivity().getContentResolver();
        		// First check: operations whose curr equals this id. If any exist, the delete
        		// stops and the toast shows their count, e.g. " (3)".
        		String query = "Select _id from rg_operations where curr = ?";
        		Cursor cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, new String[]{String.valueOf(id)}, null);
        		if (cursor != null && cursor.getCount() > 0) {
        			int records = cursor.getCount();
        			Toast toast = Toast.makeText(getActivity(), mRES.getString(R.string.toast_delete_suspend_curr_oper)+" ("+String.valueOf(records)+")", Toast.LENGTH_SHORT);
            		toast.setGravity(Gravity.CENTER, 0, 0);
            		toast.show();
        		} else {
            		// Second check: accounts using the currency. The first cursor is closed before
            		// the variable is reused.
            		query = "Select _id from ref_accounts where curr = ?";
            		if (cursor != null) cursor.close();
            		cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, new String[]{String.valueOf(id)}, null);
            		if (cursor != null && cursor.getCount() > 0) {
            			int records = cursor.getCount();
            			Toast toast = Toast.makeText(getActivity(), mRES.getString(R.string.toast_delete_suspend_curr_acc)+" ("+String.valueOf(records)+")", Toast.LENGTH_SHORT);
                		toast.setGravity(Gravity.CENTER, 0, 0);
                		toast.show();
            		} else {
                		// The uid is read before the row is deleted, because afterwards it can no
                		// longer be looked up. It is then written to the deleted-records table
                		// under "ref_currency".
                		String uid =  mCommon.getFieldValue(DbProvider.CONTENT_CURR_URI, "uid", String.valueOf(id));
                		cr.delete(DbProvider.CONTENT_CURR_URI, "_id = ?", new String[]{String.valueOf(id)});
                		if (uid != null) mCommon.addLinksToDelRecs(DbProvider.CONTENT_DELRECS_URI,"ref_currency",uid);
                		// Requerying re-runs the current query, so the deleted row disappears and
                		// any active filter stays applied.
                		CursorsRequery();
            		}
        		}
        		// Closes whichever cursor is still open on every path through the checks.
        		if (cursor != null) cursor.close();
        		
            } 
        }); 
        b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) {
            	
            } 
        }); 
        b.show(); 
	}

	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		this.selectedId = id;
		this.selectedPosition = position;
		// The selection is stored even for rows without a positive id, but the popup only opens
		// for rows with one.
		if (id > 0) 
		{
			quickAction.show(v);
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled edit leaves the list untouched. Only RESULT_OK for this request code
		// refreshes it.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode) {
			case IDM_INSERT_UPDATE :
				CursorsRequery();
				break;
			}
		}
	}
	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  	super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getActivity().getMenuInflater();
	    inflater.inflate(R.menu.contextmenu_ref, menu);
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	 	// Only the fragment the user can see handles context-menu picks.
	 	if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info = null;
			try
			{
				 info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			} catch (ClassCastException e)
			{
				Log.e(TAG, "Bad menuInfo", e);
				// Menu info that is not an adapter's falls back to the default handling.
				return super.onContextItemSelected(item);
			}
	
			int position = info.position;
			// The id comes from the adapter's "_id" column for the pressed row, not from the
			// QuickAction selection.
			long id = getListAdapter().getItemId(position);

			switch (item.getItemId()) {
				// Copy reuses the edit screen with ID_COPY, so the copy is filled from this row.
				case R.id.copy: 		if (id > 0) {	CallEditCurrDialog(position, id, EditCurrencyActivity.ID_COPY); }
										return true;
				case R.id.edit: 		if (id > 0) {	CallEditCurrDialog(position, id, EditCurrencyActivity.ID_UPDATE); }
										return true;
				case R.id.delete: 		if (id > 0) {	CallDeleteCurrDialog(id); }
										return true;
				case R.id.cancel: 		return true;
				default:
										return super.onContextItemSelected(item);
	 		}
	    }
	    return super.onContextItemSelected(item);
	}
	

	private void CursorsRequery() {
		// Skips the refresh when no cursor exists yet or it has been closed.
		if ( mCursor != null && !mCursor.isClosed()) mCursor.requery();	
	}

}
