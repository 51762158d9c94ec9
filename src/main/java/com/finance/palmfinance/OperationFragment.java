/*
 * Shows a journal of money operations from rg_operations, joined with currency, account and
 * category, grouped under per-day headers and filtered by date range, operation type, accounts,
 * categories or search text. UpdateListAsyncTask builds SQL from the filter fields, queries the
 * content provider in the background into mCursor, and updateList wraps that cursor in a
 * CustomCursorAdapter. The filter fields are set by the parameters screen result, by broadcasts
 * and by the search controls, and Total reuses them for per-currency sums in the sliding drawer.
 * Row actions read the chosen row from mCursor by column index, then start an editing activity or
 * delete through the provider.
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
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SearchViewCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

/**
 * A list fragment whose instance, and so its filter fields and current cursor, is retained across
 * activity re-creation because onCreate calls setRetainInstance(true).
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class OperationFragment extends ListFragment  {


	/**
	 * Log tag shared by every Log.e call here and in the static adapter.
	 */
	private static final String TAG = "OperationActivity";
	// Request codes and broadcast types
	private static final int IDM_INSERT_UPDATE = 100;
	/**
	 * Request code for ParamsActivity; its result carries the new filter under the same extra keys
	 * the filter action sends.
	 */
	private static final int IDM_SET_PARAMS = 101;
	/**
	 * Matched against the "type" extra in receiver; it replaces the filter with a single account
	 * and reloads.
	 */
	public static final int IDM_SELECT_ACCOUNT = 102;
	/**
	 * Matched against the "type" extra in receiver; it replaces the filter with a single category
	 * and reloads.
	 */
	public static final int IDM_SELECT_CATEGORY = 103;
	
	//  Quick action menu items
	private static final int ACTION_ADD = 1;
	/**
	 * Ids given to the ActionItems; the click handler switches on the item position, not on these
	 * ids, so the order of addActionItem calls is what decides the action.
	 */
	private static final int ACTION_EDIT = 2;
	private static final int ACTION_COPY = 3;
	
	private static final int ACTION_TRANSFER = 4;
	private static final int ACTION_DELETE = 5;
	private static final int ACTION_ADD_TEMP = 6;
	
	/**
	 * Storage format of creation_date and of mDate_s and mDate_e; its fixed-width,
	 * most-significant-first layout lets the SQL BETWEEN compare dates as plain text.
	 */
	private static final String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String DAYDATE_FORMAT = "yyyy-MM-dd";
	private static final String DATETIME_VIEW_FORMAT = "dd.MM.yyyy HH:mm:ss";
	private static final String DATE_VIEW_FORMAT = "dd.MM.yyyy";
	private static final String SHORT_DATETIME_VIEW_FORMAT = "dd.MM.yyyy HH:mm";
	/**
	 * Used for the day header: day, full month name, year and weekday name, in the default locale.
	 */
	private static final String LONG_DATETIME_FORMAT = "dd MMMM yyyy, EEEE";
	/**
	 * One formatter shared by the fragment and the static adapter; each use calls applyPattern
	 * first, because the previous caller may have left a different pattern set.
	 */
	private static SimpleDateFormat mDateFormat;
	/**
	 * Static so the static CustomCursorAdapter can call currFormat; it is replaced in each
	 * onActivityCreated.
	 */
	private static Common mCommon;
	 
	/**
	 * Cursor behind the list; row actions move it to the clicked position and read columns by
	 * index, in the order of the SELECT built in UpdateListAsyncTask.
	 */
	private Cursor mCursor;
	/**
	 * Last SQL text built by UpdateListAsyncTask; being static, it is the same field for every
	 * instance.
	 */
	public static String mQuery;
	private CustomCursorAdapter mAdapter;
	private Resources mRES;
	
	private SlidingDrawer mSlidingDrawer;
	/**
	 * Flipped by the sum action to track whether the drawer was asked to open; the button icon
	 * follows it.
	 */
	private boolean mTotal_active = false;
	private TextView mtotal_str;
	
	private TextView mText_selection1;
	private TextView mText_selection2;
	private TextView mText_selection3;
	private TextView mText_selection4;
	
	private SearchView searchView;
	
    static  final int IDD_PROGRESS_BACKUP = 0;
    final  int IDD_PROGRESS_RESTORE = 1;
    
    private QuickAction quickAction;
    
    /**
     * Start and end of the period in DATETIME_FORMAT; null until the first update task fills them
     * from preferences or from a default range.
     */
    private String mDate_s = null;
    private String  mDate_e = null;
    /**
     * Operation type filter compared with t_oper.out: 1 expense, 0 revenue, -1 or any negative
     * value means no type condition.
     */
    private int mID_CASH = -1;
    /**
     * Text put verbatim inside SQL "IN (...)" for accounts; the receiver sets it to one quoted id
     * such as 'x'.
     */
    private String mAccount = null;
    /**
     * Same role as mAccount, for categories; the category condition also matches direct child
     * categories.
     */
    private String mCategory = null;
    
    /**
     * Display text for the account and category lines in the drawer, used only when the matching
     * id list is non-empty.
     */
    private CharSequence mAccount_v = null;
    private CharSequence mCategory_v = null;
    
    // large filtr
    protected ArrayList<String> mSelectedAccount = new ArrayList<String>();
    /**
     * Parallel name and id lists of the selected accounts and categories, sent to ParamsActivity
     * and replaced from its result.
     */
    protected ArrayList<String> mSelected_id_Account = new ArrayList<String>();
    protected ArrayList<String> mSelectedCat = new ArrayList<String>();
    protected ArrayList<String> mSelected_id_Cat = new ArrayList<String>();
    
    /**
     * Row position and id of the last clicked row, read later by the quick action handler.
     */
    private int selectedPosition = 0;
	private long selectedId = 0;
    
	/**
	 * Pre-Honeycomb search button state: true while a search result is shown and the button offers
	 * to clear it.
	 */
	private boolean mSearch_active = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setRetainInstance(true);
	}
			
	/**
	 * Inflates the journal layout and, on each drawer open or close, re-anchors the list above the
	 * drawer or above the footer panel, so the open drawer does not cover rows.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		RelativeLayout root = (RelativeLayout)inflater.inflate(R.layout.oper_journal, container,false);
		mSlidingDrawer = (SlidingDrawer)root.findViewById(R.id.drawer_oper);
		mtotal_str = (TextView)root.findViewById(R.id.text_field_total);
		mText_selection1 = (TextView)root.findViewById(R.id.text_selection1);
		mText_selection2 = (TextView)root.findViewById(R.id.text_selection2);
		mText_selection3 = (TextView)root.findViewById(R.id.text_selection3);
		mText_selection4 = (TextView)root.findViewById(R.id.text_selection4);
	
        mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            public void onDrawerOpened() {
            	ListView lv = getListView(); 
            	 RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT); 
                 llp.addRule(RelativeLayout.ABOVE, R.id.drawer_oper); 
                 lv.setLayoutParams(llp); 
                 // The total is recomputed every time the drawer opens, so it reflects the current
                 // filter and data.
                 mtotal_str.setText(Total());
            }
        });
        
        mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            public void onDrawerClosed() {
            	ListView lv = getListView(); 
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT); 
                llp.addRule(RelativeLayout.ABOVE, R.id.footer_panel); 
                lv.setLayoutParams(llp); 
            }
        }); 
		
		return root;		
	}
	
	/**
	 * Order matters here: mRES and mCommon must exist before initialiseAction and before the first
	 * load, whose updateList may call Total, and mDateFormat must be set before the adapter binds
	 * rows.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        mRES = getResources();
        mCommon = new Common(getActivity()); 
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.finance.palmfinance.BROADCAST");
        // Registered on the host activity and unregistered in onDestroyView, so the receiver lives
        // as long as this view.
        getActivity().registerReceiver(receiver, intentFilter);
        
        registerForContextMenu(getListView());  
        initialiseAction();
        
        mDateFormat = (SimpleDateFormat) DateFormat.getDateFormat(getActivity());
        // First load with no search text; doInBackground reads only the second element, and null
        // there means "use the filter fields".
        new UpdateListAsyncTask().execute(new String[] {"UPDATELIST", null});
    }
	
	/**
	 * Only on API 11 and above: adds a SearchView as the action view of the search menu item.
	 * Submitting runs a search load with the query; closing the view reloads with the normal
	 * filter.
	 */
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (PalmFinanceActivity.CURRENTAPIVERSION >= 11 ){
			inflater.inflate(R.menu.currency_menu, menu);
		
			MenuItem searchActionItem = menu.findItem(R.id.search);
		
			View view = SearchViewCompat.newSearchView(getActivity());
			if (view != null) {
        
				searchView = (SearchView) view;
				searchView.setQueryHint(getResources().
						getString(R.string.search_hint));
        
				searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(String query) {
									
						new UpdateListAsyncTask().execute(
						new String[] {"UPDATELIST", query});
						searchView.clearFocus();
						return true;  
					}

					@Override
					public boolean onQueryTextChange(String newText) {
						// Returning false leaves typing to the default handling, so the list
						// changes only on submit.
						return false;
					}
				});
			
				searchView.setOnCloseListener(new SearchView.OnCloseListener() {
					@Override
					public boolean onClose() {
					
						new UpdateListAsyncTask().execute(
							new String[] {"UPDATELIST", null});
					
						return false;
					}
				});
			
				searchActionItem.setActionView(searchView);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Acts only when this fragment is marked visible to the user; otherwise the item goes
	    // straight to the default handling.
	    if (getUserVisibleHint()) {
	    	if (item.getItemId() == R.id.search) {
	    		item.setActionView(searchView);
	    	}
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the row quick-action popup and the action bar buttons: add expense, add revenue,
	 * transfer, filter, search (pre-Honeycomb only) and total. Needs mRES and mCommon already set.
	 */
	protected void initialiseAction(){
		// create quick action
		FragmentActivity currentActivity = getActivity();
 		 
		ActionItem addItem     	= new ActionItem(ACTION_ADD, mRES.getString(R.string.menu_add), 
				mRES.getDrawable(R.drawable.ic_action_content_new));
        ActionItem editItem     = new ActionItem(ACTION_EDIT, mRES.getString(R.string.menu_edit), 
				mRES.getDrawable(R.drawable.ic_action_edit));
        ActionItem copyItem 	= new ActionItem(ACTION_COPY, mRES.getString(R.string.menu_copy), 
				mRES.getDrawable(R.drawable.ic_action_content_copy));
        ActionItem tranfItem	= new ActionItem(ACTION_TRANSFER, mRES.getString(R.string.menu_transfer), 
				mRES.getDrawable(R.drawable.ic_action_transfer));
        ActionItem addTempItem 	= new ActionItem(ACTION_ADD_TEMP, mRES.getString(R.string.menu_create_templates), 
				mRES.getDrawable(R.drawable.ic_action_content_new));
        ActionItem deleteItem   = new ActionItem(ACTION_DELETE, mRES.getString(R.string.menu_delete), 
				mRES.getDrawable(R.drawable.ic_action_delete));
        
        //use setSticky(true) to disable QuickAction dialog being dismissed after an item is clicked
        copyItem.setSticky(true);
 		        
        //create QuickAction. Use QuickAction.VERTICAL or QuickAction.HORIZONTAL param to define layout 
        //orientation
        quickAction 	= new QuickAction(currentActivity, QuickAction.VERTICAL);
 		        
        // Adding order defines the positions 0 to 5 used in the click switch below.
        quickAction.addActionItem(addItem);
        quickAction.addActionItem(editItem);
        quickAction.addActionItem(copyItem);
        quickAction.addActionItem(tranfItem);
        quickAction.addActionItem(addTempItem);
        quickAction.addActionItem(deleteItem);
        
        //Set listener for action item clicked
        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {			
				// Cases follow the positions given by the addActionItem order above: add, edit,
				// copy, transfer, template, delete.
				switch (pos) {
                case 0: // Add Item clicked
                	// get default operation type (0 - income, 1 - exspense)
                	int inout = Integer.decode(PreferenceManager.
                            		getDefaultSharedPreferences(getActivity()).getString("def_transaction", "0"));
                	CallAddOperDialog(inout);
                    break;
                case 1: // Edit Item clicked
                	CallEditOperDialog(selectedPosition, selectedId, ACTION_EDIT);                 
                    break;
                case 2: // Copy(repeat) Item clicked
                	CallEditOperDialog(selectedPosition, selectedId, ACTION_COPY);                 
                    break;
                case 3: // Transfer Item clicked
                	Intent new_intent = new Intent();
   	            	new_intent.setClass(getActivity(), TransferActivity.class);
   	            	new_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
   	            	new_intent.putExtra("type_transaction", TransferActivity.ID_INSERT);
   	        		startActivity(new_intent);                	
                    break;
                case 4: // Add template Item clicked
                	CallAddPatternDialog(selectedPosition, selectedId);  
                    break;               	
                case 5: // Delete Item clicked
                	CallDeleteOperDialog(selectedPosition, selectedId);                	        	                 
                    break;
                }
			}
 		 
        });
        
        // On screens whose tabletSize is below 5.0 the title action is removed; on larger ones the
        // title becomes an add button that asks for the operation type first.
        ActionBar actionBar = (ActionBar) currentActivity.findViewById(R.id.actionbar_oper);
        if (mCommon.tabletSize() < 5.0 )
        	actionBar.clearTitleAction();
        else{
        	actionBar.setTitle(mRES.getString(R.string.menu_add)); 
        	actionBar.setOnTitleClickListener(new View.OnClickListener() {
      		  	@Override
      		  	public void onClick(View v) {
      		  				                
      		  		AlertDialog.Builder builder = new AlertDialog.Builder(
      		  			getActivity());		
                
      		  		builder.setTitle(mRES.getString(R.string.title_choose_type_operation));
      		  		// Order of this array drives the switch below: expense maps to in_out 1,
      		  		// revenue to in_out 0, transfer to TransferActivity.
      		  		String[] types = { mRES.getString(R.string.title_expense), mRES.getString(R.string.title_revenue), mRES.getString(R.string.title_transfer)};
                
      		  		builder.setItems(types, new DialogInterface.OnClickListener() {
      		  				@Override
      		  				public void onClick(DialogInterface dialog, int which) {
                        
      		  				/* The 'which' argument contains the index position of the selected item */
      		  					switch (which) {
      		  						case 0:
      		  							// call an Expense activity
      		  							CallAddOperDialog(1);
      		  							break;
      		  	                
      		  						case 1:
      		  							// call a Revenue activity
      		  							CallAddOperDialog(0);
      		  							break;	            	
      		  	                
      		  						case 2:
      		  							Intent intent = new Intent();
      		  							intent.setClass(getActivity(), TransferActivity.class);
      		  							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      		  							intent.putExtra("type_transaction", TransferActivity.ID_INSERT);
      		  							try {            				
      		  								startActivity(intent);
      		  							} catch (Exception e) {
      		  								Log.e(TAG, "Error start activity", e);
      		  							}
                    
      		  							break;
      		  					}
      		  				}
      		  		});
                
      		  		builder.show();
      		  	}
      		});
        }
        
        // Expense button: in_out 1, the same value mID_CASH uses for expenses.
        actionBar.addAction(new ActionBar.Action() {
    		public void performAction(View view) {
    			CallAddOperDialog(1);  
           }
    		public int getDrawable() {
    		  return R.drawable.ic_action_content_remove;
    		}
    		public float getWeight() {
    		  return 1;
    		}
        });    
        
        // Revenue button: in_out 0.
        actionBar.addAction(new ActionBar.Action() {
    		public void performAction(View view) {
    			CallAddOperDialog(0);  
           }
    		public int getDrawable() {
    		  return R.drawable.ic_action_content_new;
    		}
    		public float getWeight() {
    		  return 1;
    		}
        });
       
        // Transfer button opens TransferActivity in insert mode; a failure to start it is only
        // logged.
        actionBar.addAction(new ActionBar.Action() {
    		public void performAction(View view) {
    			Intent intent = new Intent();
    			intent.setClass(getActivity(), TransferActivity.class);
    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    			intent.putExtra("type_transaction", TransferActivity.ID_INSERT);
    			try {            				
    				startActivity(intent);
    			} catch (Exception e) {
    				Log.e(TAG, "Error start activity", e);
    			}          			
           }
    		public int getDrawable() {
    		  return R.drawable.ic_action_transfer;
    		}
    		public float getWeight() {
    		  return 1;
    		}
        });
        
        // Filter button: sends every filter field to ParamsActivity; onActivityResult reads the
        // answer back under the same keys when the result is RESULT_OK.
        actionBar.addAction(new ActionBar.Action() {
    		public void performAction(View view) {
                // Execute filtr
            	Intent intent = new Intent();   
            	intent.setClass(getActivity(), ParamsActivity.class);
            
            	intent.putExtra("date_s",mDate_s);
            	intent.putExtra("date_e",mDate_e);                
            
            	intent.putStringArrayListExtra( "key_arr_account", mSelectedAccount);
            	intent.putStringArrayListExtra( "key_arr_id_account", mSelected_id_Account);
        	
            	intent.putStringArrayListExtra( "key_arr_category", mSelectedCat);
            	intent.putStringArrayListExtra( "key_arr_id_category", mSelected_id_Cat);
        	
            	intent.putExtra("account", mAccount);
            	intent.putExtra("v_account", mAccount_v);
        	
            	intent.putExtra("category", mCategory);
            	intent.putExtra("v_category", mCategory_v);
            
            	intent.putExtra("id_cash", mID_CASH);
            	startActivityForResult(intent, IDM_SET_PARAMS);
           }
 
    		public int getDrawable() {
    		  return R.drawable.ic_action_filtr;
    		}
    		public float getWeight() {
    		  return 1;
    		}
        });
        
        // Action bar search only for devices below Honeycomb, where the SearchView menu item is
        // not created.
        if (PalmFinanceActivity.CURRENTAPIVERSION < PalmFinanceActivity.HONEYCOMB ){
        	actionBar.addAction(new ActionBar.Action() {
        		public void performAction(final View view) {
        			                
        			// When a search is shown, a press clears it by reloading with a null search
        			// and restoring the search icon.
        			if (mSearch_active){
        			  // Clear all filters for updateList()        			  
        			  new UpdateListAsyncTask().execute(
        			     new String[] {"UPDATELIST", null});
        			  ((ImageButton)view).setImageResource(R.drawable.ic_action_search);
        			  mSearch_active = false;
        			} else {
        			  AlertDialog.Builder builder = new AlertDialog.Builder(
        				getActivity());		
                
        			  builder.setTitle(mRES.getString(R.string.title_type_search));

        			  final EditText input = new EditText(getActivity());
        			  builder.setView(input);
        			  
        			// Set up the buttons
        			  builder.setPositiveButton(mRES.getString(R.string.btn_ok), new DialogInterface.OnClickListener() { 
        				  @Override
        				  public void onClick(DialogInterface dialog, int whichButton) { 	
        					  // Search text is trimmed; an empty string is still non-null, so it
        					  // runs a search that matches every row.
        					  new UpdateListAsyncTask().execute(
        								new String[] {"UPDATELIST", input.getText().toString().trim()});
        					  
        					  ((ImageButton)view).setImageResource(R.drawable.ic_action_search_clear);
        					  
        					  mSearch_active = true;
        		            }	             
        			});
        			  
        			builder.setNegativeButton(mRES.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() { 
        		            @Override
        		            public void onClick(DialogInterface dialog, int whichButton) { 
        		            	dialog.cancel();
        		            	((ImageButton)view).setImageResource(R.drawable.ic_action_search);
        		            	
        		            	mSearch_active = false;
        		            }
        		        });        			
              
        			builder.show();
        			}
        		}
         
        		public int getDrawable() {
        		  return R.drawable.ic_action_search;
        		}
        		public float getWeight() {
        		  return 1;
        		}
        	});
        }  
        
        // Total button toggles the drawer; opening it fires onDrawerOpened, which fills the total
        // text.
        actionBar.addAction(new ActionBar.Action() {
    		public void performAction(View view) {
    			mTotal_active = !mTotal_active;
    			
    			if (mTotal_active){
    				((ImageButton)view).setImageResource(R.drawable.ic_action_sum_blue);
    				mSlidingDrawer.animateOpen();
    			}else{
    				((ImageButton)view).setImageResource(R.drawable.ic_action_sum);
    				mSlidingDrawer.animateClose();    				
    			}
       
           }
    		public int getDrawable() {
    		  return R.drawable.ic_action_sum;
    		}
    		public float getWeight() {
    		  return 1;
    		}
        });
	}
	
	/**
	 * Re-runs the SQL already held by mCursor, so the list picks up new data without rebuilding
	 * the adapter; skipped when there is no cursor or it is closed.
	 */
	private void CursorsRequery() {	
		// requery all cursors with data
	    if (mCursor != null ){
	    	if (!mCursor.isClosed()) mCursor.requery();  
	    }	    
	}
	
	/**
	 * Requeries before the default resume handling so changes made on other screens show up.
	 */
	public void onResume() {	
		CursorsRequery();
		
		super.onResume();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data) ;
		// Cancelled or failed screens change nothing.
		if (resultCode != Activity.RESULT_OK) return;
		
		switch(requestCode) {
			case(IDM_INSERT_UPDATE):
				// redraw listview with records
				if (mSlidingDrawer.isOpened()){
					mtotal_str.setText(Total());
					mSlidingDrawer.setVisibility(View.INVISIBLE);
					mSlidingDrawer.setVisibility(View.VISIBLE);
				}					
				CursorsRequery();				
				break;
			
			
			case (IDM_SET_PARAMS):
				// Every filter field is replaced, including the name and id lists, then the list
				// reloads with no search text.
				Bundle extras = data.getExtras();
				mDate_s = extras.getString("date_s");
				mDate_e = extras.getString("date_e"); 
				
				mAccount = extras.getString("account");	
				mCategory = extras.getString("category");
				
				mSelectedAccount = extras.getStringArrayList("key_arr_account");
				mSelected_id_Account = extras.getStringArrayList("key_arr_id_account");
				mSelectedCat = extras.getStringArrayList("key_arr_category");
				mSelected_id_Cat = extras.getStringArrayList("key_arr_id_category");
				
				mAccount_v = extras.getCharSequence("v_account");	
				mCategory_v = extras.getCharSequence("v_category");
				
				// Bundle.getInt returns 0 when the key is absent, which the queries treat as the
				// revenue filter.
				mID_CASH = extras.getInt( "id_cash"); 
														
				new UpdateListAsyncTask().execute(
				new String[] {"UPDATELIST", null});
			
				break;
			
		}
		
	}
	
	
	/**
	 * Pairs with the registerReceiver in onActivityCreated, on the same activity.
	 */
	@Override
	public void onDestroyView() {		
		// pairs with the registerReceiver in onActivityCreated, on the same activity
		getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * Remembers the row for the quick action handlers; the popup shows only for rows with an id
	 * above 0.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		selectedId = id;
		selectedPosition = position;
		if (id > 0) {
			quickAction.show(v);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {	
		super.onCreateContextMenu(menu, v, menuInfo);
		getActivity().getMenuInflater().inflate(R.menu.contextmenu, menu);	
	}
	
	/**
	 * Context items go to the default handling unless this fragment is visible to the user and the
	 * menu info is the adapter kind.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (getUserVisibleHint()) {
			AdapterView.AdapterContextMenuInfo info;
	    	try {
	    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    	} catch (ClassCastException e) {
	    		Log.e(TAG, "Bad menuInfo", e);
	    		return super.onContextItemSelected(item);
	    	}
	    	
	    	// Id comes from the adapter at the pressed position; each action runs only for ids
	    	// above 0, but returns true either way.
	    	long id = getListAdapter().getItemId(info.position);

			switch (item.getItemId()) {
	    		case (R.id.copy): {
	    			if (id > 0) {
	    				CallEditOperDialog(info.position, id, ACTION_COPY);
	    			}
	    			return true;
	    		}
		    		
		    	case (R.id.edit): {
	    			if (id > 0) {	    				
	    				CallEditOperDialog(info.position, id, ACTION_EDIT);
	    			}
	    			return true;
	    		}
	    		
	    		case (R.id.delete): {
	    			if (id > 0) {
	    				CallDeleteOperDialog(info.position, id);	    				
	    			}
	    			return true;
	    		}
	    		
	    		case (R.id.cancel): {
	    			return true;
	    		}
			}
		}
		return super.onContextItemSelected(item);
	}

	

	
	/**
	 * Adapter over the journal cursor with two row layouts: a row with a day header where the day
	 * of creation_date differs from the previous row's, and a plain row otherwise. Relies on rows
	 * sorted by creation_date.
	 */
	static final class CustomCursorAdapter extends CursorAdapter{
		LayoutInflater mInflater;
		
		private final static int VIEW_TYPE_GROUP_START = 0;
		private static final int VIEW_TYPE_GROUP_CONT = 1;		
		
		private static final int VIEW_TYPE_COUNT = 2;
		
		/**
		 * Column indexes looked up by name once, from the cursor given to the constructor.
		 */
		private int mColAccDescr;
		private int mColCatDescr;
		private int mColDate;
		private int mColOut;
		private int mColIds;
		private int mColDescr;
		private int mColAccColor;
		private int mColCatColor;
		
		public CustomCursorAdapter(Context context, Cursor cursor) {
			super(context, cursor);
			        	   
			mInflater = LayoutInflater.from(context);
						
			mColAccDescr = cursor.getColumnIndex("acc_descr");
			mColCatDescr = cursor.getColumnIndex("cat_descr");
			mColDate = cursor.getColumnIndex("creation_date");
			mColOut = cursor.getColumnIndex("out");
			mColIds = cursor.getColumnIndex("ids");
			mColDescr = cursor.getColumnIndex("descr");
			mColAccColor = cursor.getColumnIndex("acc_color");
			mColCatColor = cursor.getColumnIndex("cat_color");
		}
		
		
		@Override
		public int getViewTypeCount() {
	        return VIEW_TYPE_COUNT;
	    }
		
		/**
		 * Same grouping as newView, so the ListView only recycles a view into a row that needs the
		 * same layout; isNewGroup puts the cursor back on the position it was moved to.
		 */
		@Override
	    public int getItemViewType(int position) {
			int viewType;
	        if (position == 0) {
	            viewType = VIEW_TYPE_GROUP_START;
	        } else {
	            Cursor cursor = getCursor();
	            cursor.moveToPosition(position);
	            boolean newGroup = isNewGroup(cursor, position);

	            viewType = newGroup? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
	        }
	        return viewType;

	    }
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// Zero in acc_color or cat_color is treated as no color and replaced by this grey.
			int sum_color = -4276546; // for dark color "#FFBEBEBE"
			int acc_color = cursor.getInt(mColAccColor);
			if (acc_color == 0) acc_color = sum_color;
			int cat_color = cursor.getInt(mColCatColor);
			if (cat_color == 0) cat_color = sum_color;
			
			TextView tv = (TextView) view.findViewById(R.id.acc);
			tv.setText(cursor.getString(mColAccDescr));
			tv.setTextColor(acc_color);
			
			tv = (TextView) view.findViewById(R.id.descr);
			tv.setText(cursor.getString(mColDescr));
			
			tv = (TextView) view.findViewById(R.id.cat);
			tv.setText(cursor.getString(mColCatDescr));
			tv.setTextColor(cat_color);
			
			tv = (TextView) view.findViewById(R.id.date);
						
			//convert from amDate to viewDate
			String date_str = cursor.getString(mColDate);
			try {				
				mDateFormat.applyPattern(DATETIME_FORMAT);
				Date date = mDateFormat.parse(date_str);
				mDateFormat.applyPattern(SHORT_DATETIME_VIEW_FORMAT);						
				tv.setText(mDateFormat.format(date));
			} catch (ParseException e) {
				Log.e(TAG, "Invalid Date Parser Exception", e);
			}
			
			// Only the group-start layout contains item_header, so on plain rows this is null and
			// the header step is skipped.
			tv = (TextView) view.findViewById(R.id.item_header);
			if (tv != null) {
				//convert from amDate to viewDate
				try {				
					mDateFormat.applyPattern(DATETIME_FORMAT);
					Date date = mDateFormat.parse(date_str);
					mDateFormat.applyPattern(LONG_DATETIME_FORMAT);						
					tv.setText(mDateFormat.format(date));
				} catch (ParseException e) {
					Log.e(TAG, "Invalid Date Parser Exception", e);
				}
			}
			
			// Icon chosen from two flags: ids above 0 marks a transfer, out above 0 marks money
			// going out; so ids 1, out 1 gives transfer-out and ids 0, out 0 gives income.
			CheckedTextView cb = (CheckedTextView) view.findViewById(R.id.check_oper_out);
			int out = cursor.getInt(mColOut);
			int ids = cursor.getInt(mColIds);
			if (ids > 0){
				if (out > 0) {
					cb.setCheckMarkDrawable(R.drawable.ic_transfer_out);
				} else {
					cb.setCheckMarkDrawable(R.drawable.ic_transfer_in);
				}
			} else {
				if (out > 0) {
					cb.setCheckMarkDrawable(R.drawable.ic_out);
				} else {
					cb.setCheckMarkDrawable(R.drawable.ic_in);
				}
			}
			tv = (TextView) view.findViewById(R.id.sum);
			// Indexes follow the SELECT order in UpdateListAsyncTask: 8 is t_oper.summa and 12 is
			// curr_descr, the currency text passed to currFormat.
			Double sum = cursor.getDouble(8);
			
			tv.setText(mCommon.currFormat(sum, cursor.getString(12)));
			tv.setTextColor(acc_color);	
						
		}

		/**
		 * Picks the layout for the row at the cursor's current position with the same rule as
		 * getItemViewType.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {			
			int position = cursor.getPosition();
			int nViewType;
			if (position == 0) {
				nViewType = VIEW_TYPE_GROUP_START;
			} else {
				boolean newGroup = isNewGroup(cursor, position);
				if (newGroup) {
					nViewType = VIEW_TYPE_GROUP_START;
				} else {
					nViewType = VIEW_TYPE_GROUP_CONT;
				}
			}
			View v;
			if (nViewType == VIEW_TYPE_GROUP_START) {
				v = mInflater.inflate(R.layout.oper_list_header, parent, false);
				View vHeader = v.findViewById(R.id.item_header);	
				// The header gets an empty click handler, so a tap on the header itself is taken
				// by the header view rather than passed on as a row click.
				vHeader.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(final View view){					    	
				    }
				});
			}
			else
				v = mInflater.inflate(R.layout.oper_list, parent, false);
				
				
		    return v;
		}				
		
		/**
		 * Moves to position-1 to read the previous date, then back to position, so the caller's
		 * cursor position is kept; position must be at least 1. Both texts are parsed with
		 * "yyyy-MM-dd", which reads only the leading date part, so two rows on the same day at
		 * different times give equal Dates and false. A parse error also gives false.
		 */
		private boolean isNewGroup(Cursor cursor, int position) {
			boolean result = false;
            // load this row data
            String date_this = cursor.getString(mColDate);
        
            // Load previous date
            cursor.moveToPosition(position-1);  
            String date_prev =  cursor.getString(mColDate);
            cursor.moveToPosition(position);
            
            try {				
				mDateFormat.applyPattern(DAYDATE_FORMAT);
				Date date1 = mDateFormat.parse(date_this);
				Date date2 = mDateFormat.parse(date_prev);
				
		        if (!date1.equals(date2)) {
					result = true;
				}
				
				
			} catch (ParseException e) {
				Log.e(TAG, "Invalid Date Parser Exception", e);
			}
            
            return result;
			
		}

			
	}
	
	/**
	 * Rebuilds the adapter over mCursor and closes the cursor it replaces, unless it is the same
	 * object; then refreshes the total if the drawer is open. An absent or closed mCursor leaves
	 * the old adapter in place.
	 */
	public void updateList() {
		// show data in list
		if ((mCursor != null) && (!mCursor.isClosed())){
				Cursor oldCursor = (mAdapter != null) ? mAdapter.getCursor() : null;
				mAdapter = new CustomCursorAdapter(getActivity(), mCursor);
				setListAdapter(mAdapter);
				// the list has left the previous cursor
				if (oldCursor != null && oldCursor != mCursor) oldCursor.close();
		}
		
		if (mSlidingDrawer.isOpened()){
			mtotal_str.setText(Total());
			mSlidingDrawer.setVisibility(View.INVISIBLE);
			mSlidingDrawer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Runs a sum query with the same date, type, account and category conditions as the list, but
	 * never the search text, grouped by currency, and returns one formatted line per currency, or
	 * "" when nothing matches. Also fills the four drawer labels with the period, type, accounts
	 * and categories.
	 */
	private String Total() {
		
		String total_str = "";
		// get total from selection
		String where_query = " WHERE t_oper.creation_date between " + "'" + mDate_s + "'" + " AND " + "'" + mDate_e + "'" ;
		if (mID_CASH >= 0){
			where_query += " AND t_oper.out = " + "'"+mID_CASH+"'";
	   	}
		if(mAccount!=null && !mAccount.trim().equals("")) {			
			where_query += " AND t_acc._id IN ("+mAccount+")";
	   	}		
		
		if(mCategory!=null && !mCategory.trim().equals("")) {		
			String subquery = " Select distinct q._id from  (" +
				   "Select _id as _id " +
				   "from ref_categories where _id IN ("+mCategory+") " +
				   "UNION ALL " +
				   " Select _id " +
				   "from ref_categories where parent IN ("+mCategory+")) as q ";
					
			where_query += " AND t_cat._id IN ("+subquery+")";
		}
		
		String sql = "Select "+
				" Sum(t_oper.summa) as total, "+ 
				" t_curr.char_code as curr, " +
				"t_curr.descr as curr_symbol "+
				" from rg_operations as t_oper "+				
				" left join ref_currency as t_curr "+
				" on t_oper.curr = t_curr._id "+
				" left join ref_accounts as t_acc "+				   
				" on t_oper.account = t_acc._id "+
				" left join ref_categories as t_cat "+
				" on t_oper.category = t_cat._id "+
				where_query+
				" Group by "+
				" t_curr.descr, " +
				"t_curr.descr ";
				
				ContentResolver cr = getActivity().getContentResolver();
				Cursor total_cursor  = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);
				
				if (total_cursor == null || total_cursor.getCount() <= 0) 
					;
				else {
					total_cursor.moveToFirst();
					do{
					  if (total_str == null) total_str ="";
					  total_str += mCommon.currFormat(total_cursor.getDouble(0), total_cursor.getString(2)) + "\n";					   
					}
					while (total_cursor.moveToNext());
					// Trim removes the trailing newline after the last currency line.
					total_str = total_str.trim();
				}	
				if (total_cursor != null) total_cursor.close();
				
		// show selection parameters
		String period = mRES.getString(R.string.label_period) + " ";
		
		String from = mRES.getString(R.string.label_from) + " ";
		String to = " " + mRES.getString(R.string.label_to) + " ";
				
		//convert period from DATETIME_FORMAT to DATE_VIEW_FORMAT
		SimpleDateFormat dateformat = new SimpleDateFormat(DATETIME_FORMAT);
		try {				
			Date date = dateformat.parse(mDate_s);
			dateformat.applyPattern(DATE_VIEW_FORMAT);
			from = from + dateformat.format(date);		
			
			dateformat.applyPattern(DATETIME_FORMAT);
			date = dateformat.parse(mDate_e);
			dateformat.applyPattern(DATE_VIEW_FORMAT);
			to = to + dateformat.format(date);
			
		} catch (ParseException e) {
			Log.e(TAG, "Invalid Date Parser Exception", e);
		}
		period = period + from + to;
		
		mText_selection1.setText(period);
					
		// types
		String operation = mRES.getString(R.string.title_transaction) + ": ";
		// Values other than 1, 0 and -1 leave only the label prefix.
		switch (mID_CASH){
			case(1):
				operation = operation + mRES.getString(R.string.title_expense);
				break;		
			case(0):
				operation = operation + mRES.getString(R.string.title_revenue);
				break;		
			case(-1):
				operation = operation + mRES.getString(R.string.title_all);
				break;		
		}
		mText_selection2.setText(operation);
		// accounts
		String accounts = mRES.getString(R.string.title_account) + ": ";
		
		if (mAccount!=null && mAccount.trim().length()>0 && mAccount_v!= null) 
			accounts = accounts +  mAccount_v.toString();
		else
			accounts = accounts + mRES.getString(R.string.title_all);
		
		mText_selection3.setText(accounts);
		
		// categories
		String categories = mRES.getString(R.string.field_cat) + " ";
		if (mCategory!=null && mCategory.trim().length()>0 && mCategory_v!= null) 
			categories = categories + mCategory_v.toString() ;
		else
			categories = categories + mRES.getString(R.string.title_all);
		
		mText_selection4.setText(categories);
		
		return total_str;
	}
	
	/**
	 * Handles the fragment's broadcast by its "type" extra: a data-changed notice reloads the
	 * list, while a chosen account or category becomes the only filter. A choice clears the other
	 * filter dimension and resets the type to all, keeping the date range.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override

		public void onReceive (Context context, Intent intent) {
			int type = intent.getIntExtra("type",0);
			switch(type) {                       		 
				case (DbProvider.ID_ACTION_UPDATELIST):
					new UpdateListAsyncTask().execute(
							new String[] {"UPDATELIST", null});			
					break;
				case (IDM_SELECT_ACCOUNT): // account gui filter
					Bundle extra_filtr_acc = intent.getExtras();
					String acc_id = extra_filtr_acc.getString("_id");
					String acc_descr = extra_filtr_acc.getString("descr");
					if(acc_id != null && acc_descr != null) {
						mSelectedAccount.clear();
						mSelected_id_Account.clear();				
					
						mCategory = null;
						mCategory_v = null;
						mSelected_id_Cat.clear();		
						mSelectedCat.clear();
								
						mID_CASH = -1;
						// Single quotes in the id are doubled so it stays inside the SQL literal;
						// the result is one quoted value ready for IN (...).
						mAccount = "'" + acc_id.replace("'", "''") + "'";
						mAccount_v = "'" + acc_descr + "'";
				
						mSelected_id_Account.add(acc_id);
						mSelectedAccount.add(acc_descr);			
				
						new UpdateListAsyncTask().execute(
								new String[] {"UPDATELIST", null});			
					}
				break;
				case (IDM_SELECT_CATEGORY): // category gui filter
					Bundle extra_filtr_cat = intent.getExtras();
					String cat_id = extra_filtr_cat.getString("_id");
					String cat_descr = extra_filtr_cat.getString("descr");
					// Both the id and the name must be present; otherwise the broadcast changes
					// nothing.
					if(cat_id != null && cat_descr != null) {
						mSelectedCat.clear();
						mSelected_id_Cat.clear();
					
						mAccount = null;
						mAccount_v = null;
						mSelected_id_Account.clear();	
						mSelectedAccount.clear();
							
						mID_CASH = -1;
						mCategory = "'" + cat_id.replace("'", "''") + "'";
						mCategory_v = "'" + cat_descr + "'";
			
						mSelected_id_Cat.add(cat_id);	
						mSelectedCat.add(cat_descr);
			
						new UpdateListAsyncTask().execute(
								new String[] {"UPDATELIST", null});			
					}
				break;
			}			
		}	
	};
		
	/**
	 * Starts EditOperationActivity in insert mode for in_out; values above 1 are clamped, so 2
	 * becomes 1, while 0 and negatives pass through.
	 */
	private void CallAddOperDialog (int inout){
		
		Intent intent = new Intent(); 
		intent.setClass(getActivity(), EditOperationActivity.class);				
		intent.putExtra("type_transaction", EditOperationActivity.ID_INSERT);
    	
    	if (inout > 1) inout = 1;
		
		intent.putExtra("in_out", inout);
		startActivityForResult(intent,IDM_INSERT_UPDATE);
		
     	
	}
	
	/**
	 * Reads the row at position from mCursor, with indexes following the SELECT order: 1 date, 2
	 * out, 3 account, 4 category, 5 currency id, 6 descr, 7 long descr, 8 sum, 9 currency code, 10
	 * and 11 account and category names, 13 uid, 14 ids. Rows with ids 1 open TransferActivity,
	 * which also gets "ids"; other rows open EditOperationActivity.
	 */
	private void CallEditOperDialog (int position, long id, int copyORupdate){
		
		mCursor.moveToPosition(position);
		
		int ids = mCursor.getInt(14);
		
		Intent intent = new Intent();
		
		if (ids == 1){
			intent.setClass(getActivity(), TransferActivity.class);
			
			// copyORupdate is ACTION_EDIT or ACTION_COPY and is passed on as the transaction type.
			intent.putExtra("type_transaction", copyORupdate);
			intent.putExtra("id", id);
			
			intent.putExtra("date", mCursor.getString(1));	
			
			intent.putExtra("in_out", mCursor.getInt(2));
		
			// old values of the row
			intent.putExtra("acc_id",mCursor.getString(3));
			intent.putExtra("acc_descr", mCursor.getString(10));
		
			intent.putExtra("cat_id", mCursor.getString(4));
			intent.putExtra("cat_descr", mCursor.getString(11));
		
			intent.putExtra("curr_id", mCursor.getString(5));
			intent.putExtra("curr_descr", mCursor.getString(9));
		
			intent.putExtra("descr", mCursor.getString(6));	
			intent.putExtra("ldescr", mCursor.getString(7));
			intent.putExtra("sum", mCursor.getDouble(8));
			intent.putExtra("uid", mCursor.getString(13));
			intent.putExtra("ids", mCursor.getInt(14));
			
		} else {
			
			intent.setClass(getActivity(), EditOperationActivity.class);
			intent.putExtra("type_transaction", copyORupdate);
			intent.putExtra("id", id);
			
			intent.putExtra("date", mCursor.getString(1));
		
			intent.putExtra("in_out", mCursor.getInt(2));
		
			// old values of the row
			intent.putExtra("acc_id", mCursor.getString(3));
			intent.putExtra("acc_descr", mCursor.getString(10));
		
			intent.putExtra("cat_id", mCursor.getString(4));
			intent.putExtra("cat_descr", mCursor.getString(11));
		
			intent.putExtra("curr_id", mCursor.getString(5));
			intent.putExtra("curr_descr", mCursor.getString(9));
		
			intent.putExtra("descr", mCursor.getString(6));	
			intent.putExtra("ldescr", mCursor.getString(7));	
			intent.putExtra("sum", mCursor.getDouble(8));
			intent.putExtra("uid", mCursor.getString(13));
		}
		     	
     	startActivityForResult(intent, IDM_INSERT_UPDATE);
	}
	
	/**
	 * Opens EditPatternActivity to make a template from the row; type_operation is 2 for transfer
	 * rows (ids 1), otherwise the row's out value, 0 or 1.
	 */
	private void CallAddPatternDialog (int position, long id){
		
		mCursor.moveToPosition(position);
		
		int ids = mCursor.getInt(14);
		
		
		Intent intent = new Intent();
		
		intent.setClass(getActivity(), EditPatternActivity.class);
		intent.putExtra("type_transaction", EditPatternActivity.ID_COPY_OPERATION);
		intent.putExtra("type_operation", ids == 1? 2 : mCursor.getInt(2));

		intent.putExtra("id", id);
		intent.putExtra("in_out", mCursor.getInt(2));
		intent.putExtra("date", mCursor.getString(1));	
		intent.putExtra("uid", mCursor.getString(13));
     	
		startActivityForResult(intent,IDM_INSERT_UPDATE);
	     	
	}
	
	/**
	 * Asks for confirmation, then deletes the row at position. A transfer row with a uid is
	 * deleted by uid and ids, which removes every row sharing that uid; other rows are deleted by
	 * _id. Afterwards the list is requeried, the open drawer total refreshed, the uid recorded as
	 * deleted, and the widget updated.
	 */
	private void CallDeleteOperDialog(final int position, final long id) {
		
		final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.title_delete);
        b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() { 
    		@Override
            public void onClick(DialogInterface dialog, int which) {     
    			// read the row that is being deleted
    			mCursor.moveToPosition(position);
    			int ids = mCursor.getInt(14);
    			ContentResolver cr = getActivity().getContentResolver();
    			String uid = mCursor.getString(13);
        
    			if (ids == 1){
    				if (uid != null){       
    					cr.delete(DbProvider.CONTENT_OPER_URI, 
    						     "uid" +"=" + "'" + uid + "'"+ " AND " + 
    						     "ids" +" =" + ids, null);
    				} else {
    					cr.delete(DbProvider.CONTENT_OPER_URI, 
    						     "_id" +" = " + id, null);          
    				}
    			} else {
    				cr.delete(DbProvider.CONTENT_OPER_URI, 
    						"_id" +" = " + id, null);           	    	        
    			}
    	    
    			CursorsRequery();
    	    
    			if (mSlidingDrawer.isOpened()){
    				mtotal_str.setText(Total());
    				mSlidingDrawer.setVisibility(View.INVISIBLE);
    				mSlidingDrawer.setVisibility(View.VISIBLE);
    			}
    	    
    			if (uid != null){
    				// mark delete as links
    				mCommon.addLinksToDelRecs(DbProvider.CONTENT_DELRECS_URI, "rg_operations", uid);
    			}
        
    			mCommon.updateWidgetACC();
    		}    		
        
        });
			
        b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
 		@Override
 		public void onClick(DialogInterface dialog, int which) { 
 		}  		
 		});
        
        b.show();
	}
	
	/**
	 * Mutates the given Date: day 1 of the month shifted by numberOfmonth, at 00:00:00.
	 * Date.setMonth rolls out-of-range months into other years, so an offset of -2 from any day of
	 * January gives the first of November of the previous year.
	 */
	private String formatFirstDateOnMonth(Date date, int numberOfmonth,String formatString){
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);
		date.setDate(1);
		date.setMonth(date.getMonth() + numberOfmonth);
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		
		return dateFormat.format(date);
	}

	/**
	 * Adding numberOfmonth+1 months and then setting day 0 rolls back to the last day of the
	 * target month, so an offset of 1 from any day in month M gives the last day of M+1, at
	 * 23:59:59.
	 */
	private String formatLastDateOnMonth(Date date, int numberOfmonth,String formatString){

		SimpleDateFormat dateFormat = new SimpleDateFormat(formatString);		
		date.setDate(1); // a day every month has, so the month does not overflow
		date.setMonth(date.getMonth() + numberOfmonth +1); 
		date.setDate(0); // set day this mean last day of any month
		date.setHours(23);
		date.setMinutes(59);
		date.setSeconds(59);
		return dateFormat.format(date);
	}
	
    /**
     * Builds the list SQL and runs the query on a worker thread, storing the cursor in mCursor;
     * onPostExecute then calls updateList on the UI thread. A failed query returns -1 and the list
     * keeps its old adapter.
     */
    private class UpdateListAsyncTask extends AsyncTask <String, Integer,Integer> 
    {

		@Override
    	protected Integer doInBackground(String... params) {
			int result = 1;
			
			// get shared preferens
        	SharedPreferences settings = PreferenceManager.
        			getDefaultSharedPreferences(getActivity()); 
        	
    		// Missing start date comes from the "date_s" preference, else from the first day two
    		// months back.
    		if (mDate_s == null || mDate_e == ""){
    			
    			mDate_s = settings.getString("date_s",null);				
    			if (mDate_s == null || mDate_e == "")
    				mDate_s = formatFirstDateOnMonth(new Date(), -2, DATETIME_FORMAT);  
    		}
    		
    		// Missing end date comes from the "date_e" preference, else from the last day of next
    		// month, so the default range runs from the start of month M-2 to the end of month
    		// M+1.
    		if (mDate_e == null || mDate_s == "") {
    			
    			mDate_e = settings.getString("date_e",null);				
    			if (mDate_e == null || mDate_s == "") {
    				mDate_e = formatLastDateOnMonth(new Date(), 1, DATETIME_FORMAT);
    			}
    		}
    		
    		String where_query = " WHERE t_oper.creation_date between " + "'" + mDate_s + "'" + " AND " + "'" + mDate_e + "'" ;    		
    		if (mID_CASH >= 0){
    			where_query += " AND t_oper.out = " + "'"+mID_CASH+"'";       	
        	}
    		
    		if(mAccount!=null && !mAccount.trim().equals("")) {			
    			where_query += " AND t_acc._id IN ("+mAccount+")";       	
        	}		
    		
    		// The category condition matches the chosen categories and their direct children only,
    		// through the parent column; deeper levels are not included.
    		if(mCategory!=null && !mCategory.trim().equals("")) {		
    			String subquery = " Select distinct q._id from  (" +
    				   "Select _id as _id " +
    				   "from ref_categories where _id IN ("+mCategory+") " +
    				   "UNION ALL " +
    				   " Select _id " +
    				   "from ref_categories where parent IN ("+mCategory+")) as q ";
    					
    			where_query += " AND t_cat._id IN ("+subquery+")";       	
    		}
    		
    		// A search text replaces the whole WHERE clause, so while searching the date, type,
    		// account and category filters are not applied.
    		if(params[1]!=null) {			
    			// escape quotes so the search text stays inside the SQL literal
    			String search_item = params[1].replace("'", "''"); 
    			where_query = " WHERE ( " +
    					"lower(t_oper.descr) LIKE '%"+search_item+"%' OR " +
    					"lower(t_acc.descr) LIKE '%"+search_item+"%' OR " +    					
    					"lower(t_cat.descr) LIKE '%"+search_item+"%' OR " +
    					"lower(t_curr.char_code) LIKE '%"+search_item+"%' OR " +
    					"lower(t_oper.summa) LIKE '%"+search_item+"%')";       	
        	}
    		// Column order here is relied on by index in bindView, CallEditOperDialog,
    		// CallAddPatternDialog and the delete handler. The descending date order puts each
    		// day's rows together, which the adapter's day grouping needs.
    		mQuery = "Select "+ 
    				" t_oper._id, "+ 
    				" t_oper.creation_date, "+
    				" t_oper.out, "+
    				" t_oper.account, "+
    				" t_oper.category, "+
    				" t_oper.curr, "+
    				" t_oper.descr, "+
    				" t_oper.long_descr, "+
    				" t_oper.summa, "+
    				" t_curr.char_code as char_code, "+
    				" t_acc.descr as acc_descr, "+
    				" t_cat.descr as cat_descr, "+ 
    				" t_curr.descr as curr_descr,"+
    				" t_oper.uid,"+ 
    				" t_oper.ids, "+
    				// for onRow color
    				" t_acc.acc_color as acc_color, "+
    				" t_cat.cat_color as cat_color "+
    				                    
    				" from rg_operations as t_oper"+
    				" left join ref_currency as t_curr on t_oper.curr = t_curr._id"+
    				" left join ref_accounts as t_acc on t_oper.account = t_acc._id"+
    				" left join ref_categories as t_cat on t_oper.category = t_cat._id "+
    				where_query+
    				" order by t_oper.creation_date desc ";
			
			try {
				mCursor = getActivity().getContentResolver().query(DbProvider.CONTENT_OPER_QUERY, null, mQuery, null, null);
				
			} catch (Exception e) {
				Log.e(TAG, "Error updateList()", e);
				return -1;
			}
				
		    return result;
    }
    
    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      // Only a successful query swaps the adapter.
      if (result == 1)
    	  {
    	  	updateList();
    	  }
    }
    
    @Override
   	protected void onProgressUpdate(Integer... values) {   		
   		super.onProgressUpdate(values);
   		
    }
                
    }
		
}
