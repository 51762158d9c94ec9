/*
 * Shows reference categories as a two-level expandable list: top-level rows (parent 0 or null) are
 * the groups, and each group's children are fetched by parent id when the list asks for them. Both
 * levels come from raw SQL passed through the content provider's query URI. updateList rebuilds
 * the whole adapter, while CursorsRequery only refreshes the current cursors in place. Child
 * clicks and context-menu picks supply a group and child position, and the edit, delete, journal
 * and pick helpers turn that position back into a row by moving the group cursor and re-querying
 * that group's children. Inserts and edits go to EditCategoriesActivity for a result, and a
 * broadcast of type 777 rebuilds the list.
 */
package com.finance.palmfinance;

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
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class CategoriesActivity extends Activity implements ExpandableListView.OnChildClickListener {

	/**
	 * Extras key read in onChildClick; when the launching intent carries IDM_RETURN_CAT under it,
	 * a child click returns the chosen category to the caller instead of only recording the
	 * selection.
	 */
	public static String KEY_GET_CAT = "get_cat";	  
	/**
	 * Request code used for every EditCategoriesActivity launch; onActivityResult reacts only to
	 * this code.
	 */
	public static final int IDM_INSERT_UPDATE = 100;
	public static final int IDM_TYPE = 101;
	public static final int IDM_RETURN_CAT = 110; 
	public static final int IDM_RETURN_CAT_OUT = 111; 
	
	  private static final String TAG = "CategoriesActivity";

	 
	/**
	 * Top-level group rows, owned by the current adapter. The helpers move this cursor to a group
	 * position to read that group's _id, so its row order must match the list on screen.
	 */
	private Cursor mGroupsCursor;
	/**
	 * Most recent children cursor. getChildrenCursor and the helpers both overwrite it, and the
	 * helpers close the one they make, so CursorsRequery refreshes only whichever cursor was
	 * stored last and is still open.
	 */
	private Cursor mCursor;
	private ExpandableListAdapter ela;
	private ExpandableListView elv;
	private QuickAction quickAction;
	
	/**
	 * Selection recorded by onChildClick and read by the quick-action listener; an id of 0 makes
	 * EditItem and CallJournal take the id from the child row at the stored position.
	 */
	private long selectedId = 0;
	private int selectedGroupPosition = 0;  
	private int selectedchildPosition = 0;
	private Common mCommon;
	private Resources mRES;
	
	/**
	 * Ids given to the ActionItems. The click listener switches on the item's position rather than
	 * on these ids, so the order of the addActionItem calls decides which helper runs.
	 */
	private static final int ACTION_ADD    = 1;
	private static final int ACTION_EDIT   = 2;
	private static final int ACTION_DELETE = 3;
	private static final int ACTION_JOURNAL = 4;
	/**
	 * Listens on the app's own broadcast action. Only type 777 rebuilds the list; other types,
	 * such as the 103 sent by CallJournal, are ignored here.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type", 0);
			switch (type) {
			case 777:
				updateList();
				break;
			}
		}
	};

	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.cat_journal);
	      
	        mCommon = new Common(this);
	        // mRES must be set before initialiseAction, which reads every label and icon from it.
	        mRES = getResources();
	        elv =(ExpandableListView)findViewById(R.id.Explist);
	        elv.setOnChildClickListener(this);
	        // Context menus are built per row type in onCreateContextMenu and dispatched in
	        // onContextItemSelected.
	        registerForContextMenu(elv);
	        
	        initialiseAction();
	        
	        IntentFilter filter = new IntentFilter();
			filter.addAction("com.finance.palmfinance.BROADCAST");
			// Registered here and unregistered in onDestroy; the two calls must stay paired across
			// these callbacks.
			registerReceiver(receiver, filter);
			
			// First build of the list. It runs after elv is assigned, because setListAdapter would
			// otherwise swap in the fallback layout.
			updateList();
	 }
	 
	 /**
	  * Builds the vertical quick-action popup with add, edit, delete and journal items, and wires
	  * the action bar: tapping the title picks between a new category and a new group, and two
	  * buttons expand or collapse every group.
	  */
	 protected void initialiseAction() {
		  ActionItem addItem      = new ActionItem( ACTION_ADD, mRES.getString(R.string.menu_add), mRES.getDrawable(R.drawable.ic_action_content_new));
		  ActionItem editItem 	  = new ActionItem(ACTION_EDIT, mRES.getString(R.string.menu_edit), mRES.getDrawable(R.drawable.ic_action_edit));
		  ActionItem deleteItem 	  = new ActionItem(ACTION_DELETE, mRES.getString(R.string.menu_delete), mRES.getDrawable(R.drawable.ic_action_delete));
		  ActionItem journalItem  = new ActionItem(ACTION_JOURNAL, mRES.getString(R.string.menu_journal), mRES.getDrawable(R.drawable.ic_action_list));
		        
		  quickAction = new QuickAction(this, QuickAction.VERTICAL);
	      quickAction.addActionItem(addItem);
	      quickAction.addActionItem(editItem);
	      quickAction.addActionItem(deleteItem);
	      quickAction.addActionItem(journalItem);
	    
	      quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
				@Override			
				public void onItemClick(QuickAction source, int pos, int actionId) {
					// Positions 0 to 3 follow the order in which the items were added above.
					switch (pos) {
				   	case 0: // Add
				   		int parent = 0; String descr = null;
				   		// The selected group becomes the new category's parent. If there are no
				   		// groups, parent stays 0 and descr null, the same values used for a
				   		// category with no parent. Columns 0 and 1 are _id and descr, in the order
				   		// of the group query in updateList.
				   		if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0){
				   			mGroupsCursor.moveToPosition(selectedGroupPosition);
				   			parent = mGroupsCursor.getInt(0); 
							descr = mGroupsCursor.getString(1);
				   		}
						
						AddItem(parent, descr);	  
						break;
				   	case 1: //Edit	
				   		EditItem(selectedGroupPosition, selectedchildPosition, selectedId);
				   		break;
				   	case 2: //Delete	
				   		DeleteItem(selectedGroupPosition, selectedchildPosition);
				   		break;
				   	case 3: //Journal	
				   		CallJournal(selectedGroupPosition, selectedchildPosition, selectedId);
				   		break;
					}
				}
			
			 });
	      
	
	      ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar_cat);

	      actionBar.setTitle(mRES.getString(R.string.menu_add));
	      actionBar.setOnTitleClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {	
					final AlertDialog.Builder builder = new AlertDialog.Builder(CategoriesActivity.this);
					builder.setTitle(mRES.getString(R.string.title_choose_action));        
					String[] types = new String[]{mRES.getString(R.string.title_category), mRES.getString(R.string.title_category_group)};
					 
					builder.setItems(types, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        // Index 0 opens the editor for a category without a parent; index 1
					        // opens it for a new top-level group.
					        switch (which){
					        case 0: //Category
					        	AddItem(0, null);
					            break;
					        case 1: //Category group
					            AddGroup();
					            break;
					        }
					    }
					});
					builder.show();
				}} );
	      
	     
	      actionBar.addAction(new ActionBar.Action() {
				public void performAction(View view) {
					// The group count comes from the adapter, so this expands exactly the rows of
					// the current group cursor.
					int count = ela.getGroupCount();
					for(int i=0; i<count; i++){
						elv.expandGroup(i);
					}
				}

				public int getDrawable() {
					return R.drawable.ic_folder_blue_open;
				}

				public float getWeight() {
					return 1.0f;
				}
			});
	      
	      actionBar.addAction(new ActionBar.Action() {
				public void performAction(View view) {
					// Mirrors the expand action: collapses every group the adapter currently
					// reports.
					int count = ela.getGroupCount();
					for(int i=0; i<count; i++){
						elv.collapseGroup(i);
					}
				}

				public int getDrawable() {
					return R.drawable.ic_folder_blue;
				}

				public float getWeight() {
					return 1.0f;
				}
			});
	    }
	
	@Override
	protected void onResume() {
		// Refreshes both cursors in place whenever the screen comes back, for example after
		// EditCategoriesActivity finishes, without building a new adapter.
		CursorsRequery();
		super.onResume();
	}
	
	@Override
    protected void onDestroy() {
    	// Pairs with the registerReceiver call in onCreate.
    	unregisterReceiver(receiver);
    	super.onDestroy();
    } 
	
	   /**
	    * Queries the groups, builds a new adapter with a view binder for category colours,
	    * installs it, and then releases the previous adapter. Any exception is logged and
	    * swallowed.
	    */
	   private void updateList() {   
			  ContentResolver cr = getContentResolver();
			  try{
				 // The SQL travels as the selection argument of the provider's query URI. The
				 // column order matters: index 0 is _id and 1 is descr, which the add paths read
				 // by index, and index 2 is the column the view binder below acts on.
				 String sql = " Select _id, descr, long_descr, out, is_group, parent, synch, uid, cat_color from ref_categories WHERE parent = 0 OR parent is null " +
				 		      " ORDER BY descr";	
				 mGroupsCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null , sql, null, null);	  
				 // The adapter this one replaces is closed below, with its group and child cursors.
				 SimpleCursorTreeAdapter oldAdapter = (SimpleCursorTreeAdapter) ela;

				 // Group rows bind descr and long_descr to text1 and text2, and child rows bind
				 // them to cat_descr and cat_ldescr; children are loaded per group by
				 // getChildrenCursor.
				 ela = new MyExpandableListAdapter(
						mGroupsCursor,
				        this,  // Context.
				        R.layout.group_row,
				        R.layout.cat_list,
				        new String[] { "descr", "long_descr"           }, // Name for group layouts.
				        new int[] {    R.id.text1, R.id.text2 },
				        new String[] { "descr", "long_descr"   }, // Name for child layouts.
				        new int[] {    R.id.cat_descr, R.id.cat_ldescr } );
				 
				((SimpleCursorTreeAdapter) ela).setViewBinder(new SimpleCursorTreeAdapter.ViewBinder() {
					
				    @Override
				    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					    // Called for both group and child rows. It acts only when the bound column
					    // index is 2 and the cursor is open and has columns.
					    if( columnIndex == 2 && cursor != null && !cursor.isClosed() && cursor.getColumnCount() > 0) { 
					    	int is_group = cursor.getInt( cursor.getColumnIndex("is_group"));
					    	
				    		// Only rows whose is_group is not 1 get a colour. A stored cat_color
				    		// of 0 counts as unset and falls back to
				    		// EditCategoriesActivity.ID_CAT_COLOR, so a row with 0 is drawn in
				    		// that default colour.
				    		if (is_group != 1){	    		
					        	int color = cursor.getInt(cursor.getColumnIndex("cat_color"));
				    	    	if (color == 0) {
				    	    		color = EditCategoriesActivity.ID_CAT_COLOR;
				    	    	}
				    		    ((TextView) view).setTextColor(color);	  
				    		}   
					    }
			            // Returning false lets SimpleCursorTreeAdapter still bind the text itself;
			            // the binder only adds the colour.
			            return false; 
				    }
				});
				 
				// The new adapter is installed before the old one is released, so the list is
				// never left bound to closed cursors.
				setListAdapter(ela);
				if (oldAdapter != null) oldAdapter.changeCursor(null);

			  } catch (Exception ex) {
				 Log.e(TAG, "Error updateList()", ex);	
			  }
		  
	   }

   
   /**
    * Adapter whose group rows come from mGroupsCursor; the children of each group are queried when
    * the list asks for them.
    */
   public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {

	        public MyExpandableListAdapter(Cursor cursor, Context context, int groupLayout,
	                int childLayout, String[] groupFrom, int[] groupTo,
	                String[] childrenFrom, int[] childrenTo) {
	            // Reorders the arguments into SimpleCursorTreeAdapter's order: context, cursor,
	            // group layout and mappings, then child layout and mappings.
	            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
	        }

	        @Override
	        protected Cursor getChildrenCursor(Cursor groupCursor) {
	            // Given the group, we return a cursor for all the children within that group
                Cursor cursor = null;
                // With no usable group row the method returns null, leaving that group without
                // children.
                if (groupCursor != null && !groupCursor.isClosed() && groupCursor.getCount() > 0){
				   // The group's _id is passed as a bound string argument; the children are
				   // ordered by descr, the same query and order the helpers repeat to resolve a
				   // child position.
				   String parent_id = String.valueOf(groupCursor.getLong(groupCursor.getColumnIndex("_id")));
				   
				   String sql = "Select * from ref_categories where parent = ? Order by descr";	  
	               ContentResolver cr = getContentResolver();
	               // Also stored in mCursor so that CursorsRequery can refresh it; each later
	               // query replaces the field.
	               mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, new String[] { parent_id}, null); 
	               cursor = mCursor;
                } 
                return cursor;  
	            
	        }
	        
	        @Override
	        public View getGroupView(int groupPosition, boolean isExpanded,
	        		View convertView, ViewGroup parent) {
	        	return super.getGroupView(groupPosition, isExpanded, convertView, parent);
	        }
	        
   }
   
   /**
    * Assigns both ela and the list view's adapter inside one lock on the activity.
    */
   public void setListAdapter(ExpandableListAdapter adapter) {
       synchronized (this) {
           ensureList();
           ela = adapter;
           elv.setAdapter(adapter);
       }
   }

   /**
    * Falls back to the platform's expandable list layout only when no list view was found.
    */
   private void ensureList() {
       if (elv == null) {
           setContentView(android.R.layout.expandable_list_content);
       }
   }
   
  
   /**
    * Resolves the category at a group and child position, broadcasts its _id and descr with type
    * 103, and then moves the main pager to page 0.
    */
   private void CallJournal(int groupPosition, int childPosition, long id){
	   if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0){
		   mGroupsCursor.moveToPosition(groupPosition);
		   String parent_id = String.valueOf(mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id")));
		   
		   String sql = "Select * from ref_categories where parent = ? Order by descr";	  
           ContentResolver cr = getContentResolver();
           mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, new String[] { parent_id}, null); 
           // Positions line up with the list because this is the same query and ORDER BY that
           // getChildrenCursor uses, provided the rows have not changed since they were shown.
           mCursor.moveToPosition(childPosition);
          
           // A passed id of 0 means no row id is known, so the row's own _id is used; any other id
           // wins. Example: id 0 at child position 2 gives the _id of the third child sorted by
           // descr.
           long cat_id = (id == 0) ? mCursor.getLong(mCursor.getColumnIndex("_id")) : id;
           //Переключаемся на страничку журнал и загружаем запросом таких как и эта категория
			Intent intent = new Intent("com.finance.palmfinance.BROADCAST");
			intent.putExtra("type", 103);
			Bundle bundle = new Bundle();
			bundle.putString("_id", Long.toString(cat_id));
			bundle.putString("descr", mCursor.getString(mCursor.getColumnIndex("descr")));
			// The lookup cursor is closed once descr has been read; CursorsRequery then skips it.
			mCursor.close();
			intent.putExtras(bundle);
			sendBroadcast(intent);
			PalmFinanceActivity.mViewPager.setCurrentItem(0);
	   }
   }
  
   
   /**
    * Opens EditCategoriesActivity in update mode for one child category, passing its fields and
    * its group's id and description, and expects a result under IDM_INSERT_UPDATE.
    */
   private void EditItem(int groupPosition, int childPosition, long id){
	   if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0){
		   mGroupsCursor.moveToPosition(groupPosition);
		   String parent_id = String.valueOf(mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id")));
		   
		   String sql = "Select * from ref_categories where parent = ? Order by descr";	  
           ContentResolver cr = getContentResolver();
           mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, new String[] { parent_id}, null); 
           mCursor.moveToPosition(childPosition);
          
           long cat_id = (id == 0) ? mCursor.getLong(mCursor.getColumnIndex("_id")) : id;
		   
		   Intent intent = new Intent();
           intent.setClass(this, EditCategoriesActivity.class);
	       intent.putExtra("type_transaction", EditCategoriesActivity.ID_UPDATE);
	       intent.putExtra("id", cat_id);
	       // in_out, descr and ldescr are read by column index 1, 2 and 3 of a SELECT *, so they
	       // depend on the table's column order; the later extras are read by column name.
	       intent.putExtra("in_out", mCursor.getInt(1));
	       intent.putExtra("descr", mCursor.getString(2));
	       intent.putExtra("ldescr", mCursor.getString(3));
	       intent.putExtra("parent", parent_id);
	       intent.putExtra("parent_descr", mGroupsCursor.getString(mGroupsCursor.getColumnIndex("descr")));
	       intent.putExtra("cat_color", mCursor.getInt(mCursor.getColumnIndex("cat_color")));
	       intent.putExtra("uid", mCursor.getString(mCursor.getColumnIndex("uid"))); 	 
	       // Closed only after every extra has been read from it.
	       mCursor.close();
            
	       startActivityForResult(intent, IDM_INSERT_UPDATE);
	   }
   }
   /**
    * Pick mode: returns the chosen category's _id as a string together with its descr under
    * RESULT_OK, and then closes this screen.
    */
   private void GetItem(int groupPosition, int childPosition, long id){
	   if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0){
		   mGroupsCursor.moveToPosition(groupPosition);
		   String parent_id = String.valueOf(mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id")));
		   
		   String sql = "Select * from ref_categories where parent = ? Order by descr";	  
           ContentResolver cr = getContentResolver();
           mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, new String[] { parent_id}, null); 
           mCursor.moveToPosition(childPosition);
           // Same rule as in CallJournal: an id of 0 falls back to the row's own _id.
           long cat_id = (id == 0) ? mCursor.getLong(mCursor.getColumnIndex("_id")) : id;
	   
	       Intent intent = new Intent();
		   intent.putExtra ("_id", String.valueOf(cat_id));       
		   intent.putExtra ("descr", mCursor.getString(mCursor.getColumnIndex("descr")));	 
		   mCursor.close();
		   setResult(RESULT_OK, intent);
		   finish(); 
	   }
   }
   
   /**
    * Opens the editor in update mode for the group row at the given position, read straight from
    * the group cursor with no extra query; in_out is always 0 here.
    */
   private void EditGroup(int groupPosition){
	   if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0){
		   mGroupsCursor.moveToPosition(groupPosition);
           long id = mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id"));

		   Intent intent = new Intent();
           intent.setClass(this, EditCategoriesActivity.class);
	       intent.putExtra("type_transaction", EditCategoriesActivity.ID_UPDATE);
	       intent.putExtra("id", id);
	       intent.putExtra("in_out", 0);
	       intent.putExtra("descr", mGroupsCursor.getString(mGroupsCursor.getColumnIndex("descr")));
	       intent.putExtra("ldescr", mGroupsCursor.getString(mGroupsCursor.getColumnIndex("long_descr")));
	       // The integer column becomes a boolean extra: only the value 1 gives true.
	       intent.putExtra("is_group", mGroupsCursor.getInt(mGroupsCursor.getColumnIndex("is_group")) == 1);
	       intent.putExtra("uid", mGroupsCursor.getString(mGroupsCursor.getColumnIndex("uid"))); 	       		 	       
            
	       startActivityForResult(intent, IDM_INSERT_UPDATE);
	   }
   }
   
   /**
    * Resolves the child's _id before the dialog is shown and closes the lookup cursor, so the
    * dialog keeps only the id. On OK the category is deleted only when no operation in
    * rg_operations refers to it; otherwise a toast shows the count, for example "(3)" for three
    * operations, and nothing is deleted.
    */
   private void DeleteItem(int groupPosition, int childPosition){
	   if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0){
		   mGroupsCursor.moveToPosition(groupPosition);
		   String parent_id = String.valueOf(mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id")));
		   
		   String sql = "Select * from ref_categories where parent = ? Order by descr";	  
           final ContentResolver cr = getContentResolver();
           mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, new String[] { parent_id}, null); 
           mCursor.moveToPosition(childPosition);
           final long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
           mCursor.close();
           AlertDialog.Builder b = new AlertDialog.Builder(this);
           b.setTitle(R.string.title_delete);
           b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int which) {
        		   String query = "Select _id from rg_operations where category = ?";
                   Cursor cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, new String[]{String.valueOf(id)}, null);
                   if (cursor != null && cursor.getCount() > 0){
                	   int records = cursor.getCount();
                	   Toast toast = Toast.makeText(CategoriesActivity.this,
                         		mRES.getString(R.string.toast_delete_suspend_cat) + " (" + String.valueOf(records) + ")",
                         		Toast.LENGTH_SHORT);
                		   toast.setGravity(Gravity.CENTER, 0, 0);
                		   toast.show();
                   } else {
                	   // uid is read before the delete because the row no longer exists
                	   // afterwards. A non-null uid is recorded for ref_categories through
                	   // addLinksToDelRecs, and the cursors are then refreshed.
                	   String uid = mCommon.getFieldValue(DbProvider.CONTENT_CAT_URI, "uid", String.valueOf(id)); 
                	   cr.delete(DbProvider.CONTENT_CAT_URI, "_id = ?", new String[]{String.valueOf(id)});
                	   if (uid != null){
                		   mCommon.addLinksToDelRecs(DbProvider.CONTENT_DELRECS_URI ,"ref_categories",  uid );
                	   } 
                	   CursorsRequery();
                   }     			                		
                   if (cursor != null) cursor.close();
        	   }
           });
           b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int which) {   
	             }
	       });  
           b.show();
	   }
   }
   
   /**
    * Same flow as DeleteItem for a group, except that the check is for categories whose parent is
    * this group; any such child blocks the delete and its count is shown.
    */
   private void DeleteGroup(int groupPosition){
	   if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0){
		   mGroupsCursor.moveToPosition(groupPosition);
		   final long id = mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id"));

           AlertDialog.Builder b = new AlertDialog.Builder(this);
           b.setTitle(R.string.title_delete);
           b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int which) {
        		   ContentResolver cr = getContentResolver();
        		   String query = "Select _id from ref_categories where parent = ?";
        		   Cursor cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, new String[]{String.valueOf(id)}, null);
                   if (cursor != null && cursor.getCount() > 0){
                	   int records = cursor.getCount();
                	   Toast toast = Toast.makeText(CategoriesActivity.this,
                         		mRES.getString(R.string.toast_delete_suspend_group_cat) + " (" + String.valueOf(records) + ")",
                         		Toast.LENGTH_SHORT);
                		   toast.setGravity(Gravity.CENTER, 0, 0);
                		   toast.show();
                   } else {
                	   // As in DeleteItem, uid is fetched first, the row is deleted, and the uid
                	   // is recorded only when present.
                	   String uid = mCommon.getFieldValue(DbProvider.CONTENT_CAT_URI, "uid", String.valueOf(id)); 
                	   cr.delete(DbProvider.CONTENT_CAT_URI, "_id = ?", new String[]{String.valueOf(id)});
                	   if (uid != null){
                		   mCommon.addLinksToDelRecs(DbProvider.CONTENT_DELRECS_URI ,"ref_categories",  uid );
                	   } 
                	   CursorsRequery();
                   }     			                		
                   if (cursor != null) cursor.close();
        	   }
           });
           b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
	             public void onClick(DialogInterface dialog, int which) {   
	             }
	       });  
           b.show();
	   }
   }
   
   /**
    * Refreshes both cursors in place, skipping any that is null or already closed.
    */
   private void CursorsRequery(){
		if (mGroupsCursor != null && !mGroupsCursor.isClosed()){
			mGroupsCursor.requery(); 
		}
		if (mCursor != null && !mCursor.isClosed()){
			mCursor.requery(); 
		}
	}
   
   /**
    * Opens the editor in insert mode for a non-group category; parent 0 with a null description
    * means no parent.
    */
   private void AddItem(int parent, String parent_descr){
	   Intent intent = new Intent();
	   intent.setClass(CategoriesActivity.this, EditCategoriesActivity.class);
       intent.putExtra("type_transaction", EditCategoriesActivity.ID_INSERT);
       intent.putExtra("is_group", false);
       intent.putExtra("parent", parent);
       intent.putExtra("parent_descr", parent_descr);
       startActivityForResult(intent, IDM_INSERT_UPDATE);	 
   }
   
   /**
    * Opens the editor in insert mode for a top-level group, with parent fixed at 0.
    */
   private void AddGroup(){
	   Intent intent = new Intent();
	   intent.setClass(this, EditCategoriesActivity.class);
       intent.putExtra("type_transaction", EditCategoriesActivity.ID_INSERT);
       intent.putExtra("is_group", true);
       intent.putExtra("parent", 0);       
       startActivityForResult(intent, IDM_INSERT_UPDATE);		   
   }
   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		   getMenuInflater().inflate(R.menu.categories_menu, menu);
		   return true;
	}
	  
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
			 Intent intent;
			 int itemId = menuItem.getItemId();
		     if (itemId == R.id.preferences) {
		    	   intent = new Intent();
				  	intent.setClass(CategoriesActivity.this, SettingsActivity.class);
				  	try{
				    	startActivity(intent);
				  	} catch (Exception e){
				  		Log.e(TAG, "Error start activity", e);
				  	}	
		    	   return true;
		     } else if (itemId == R.id.rep_bal_dates) {
		    	 	intent = new Intent();
			    	intent.setClass(CategoriesActivity.this, ReportsActivity.class);
			    	intent.putExtra("type_report", 1);
			    	try{
			    		startActivity(intent);
				  	} catch (Exception e){
				  		Log.e(TAG, "Error start activity", e);
				  	}
			    	return true;   
		    } else if (itemId == R.id.rep_acc_cat_period) {
		    	 	intent = new Intent();
			    	intent.setClass(CategoriesActivity.this, ReportsActivity.class);
			    	intent.putExtra("type_report", 2);
			    	try{
			    		startActivity(intent);
				  	} catch (Exception e){
				  		Log.e(TAG, "Error start activity", e);
				  	}
			    	return true;   
		    } else if (itemId == R.id.rep_acc_group_cat_period) {
		    	 	intent = new Intent();
			    	intent.setClass(CategoriesActivity.this, ReportsActivity.class);
			    	intent.putExtra("type_report", 3);
			    	try{
			    		startActivity(intent);
				  	} catch (Exception e){
				  		Log.e(TAG, "Error start activity", e);
				  	}
			    	return true;   
		    } else if (itemId == R.id.chart) {
		    	 	intent = new Intent();
			    	intent.setClass(CategoriesActivity.this, ChartActivity.class);
			    	startActivity(intent);  
			    	return true;   
		    } 
			return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  	  super.onActivityResult(requestCode, resultCode, data);  
  	  if (resultCode == RESULT_OK){
  		  switch (requestCode){
  		  case IDM_INSERT_UPDATE:
  			  if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() == 0){
  				  updateList();
  			  }
  			  break;
  		  }					
  	  }	
  }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        selectedId       = id;
        selectedGroupPosition  = groupPosition;
        selectedchildPosition  = childPosition;
        
    	Bundle extras = getIntent().getExtras();
    	if ( extras != null && extras.getInt(KEY_GET_CAT) == IDM_RETURN_CAT) {
   		 	GetItem(groupPosition, childPosition, id);
    	}	     	
        return false;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Make sure our UI is in the correct state.
        ensureList();
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu,View v, ContextMenu.ContextMenuInfo menuInfo) {
	   super.onCreateContextMenu(menu, v, menuInfo); 
		   ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
		   int type = ExpandableListView.getPackedPositionType(info.packedPosition);
		   if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			      getMenuInflater().inflate(R.menu.contextmenu_ref, menu);	   
		   } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
			      getMenuInflater().inflate(R.menu.contextmenu_ref_group, menu);	   
		   }
	}
    
    @Override 
	public boolean onContextItemSelected(MenuItem item) {
		 boolean result = false;
		 if (item != null){
			  ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
			  int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			  int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			  if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {	
				   int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
				   int itemId = item.getItemId();
				   if (itemId == R.id.edit) {
				       EditItem(group, child, 0);
				       result = true;
				   } else if (itemId == R.id.delete) {
					   DeleteItem(group, child);
				       result = true;
				   } else if (itemId == R.id.cancel) {
				       result = true;
				   }
			  } else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) { 
				  int itemId = item.getItemId();
				  if (itemId == R.id.edit) {
					  EditGroup(group);
				      result = true;
				  } else if (itemId ==  R.id.add_cat_item) {
					  	int parent = 0; String descr = null;
				   		// Same parent lookup as the quick-action add, but for the group that was
				   		// long-pressed.
				   		if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0){
				   			mGroupsCursor.moveToPosition(group);
				   			parent = mGroupsCursor.getInt(0); 
							descr = mGroupsCursor.getString(1);
				   		}
						AddItem(parent, descr);	  
				      result = true;				      
				  } else if (itemId == R.id.delete) {
					  DeleteGroup(group);
				      result = true;
				  } else if (itemId == R.id.cancel) {
				      result = true;
				  }				  
			  }	  
		}
		return result;
	}
}
