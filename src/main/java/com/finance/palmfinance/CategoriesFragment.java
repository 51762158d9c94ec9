/*
 * Shows categories from ref_categories as a two-level expandable list: top-level rows (parent 0 or
 * null) are groups, and each group's children are the rows whose parent is that group's _id, all
 * fetched by passing SQL to DbProvider.CONTENT_OPER_QUERY. A tap on a child either returns the
 * chosen category to the calling activity (pick mode) or opens a quick-action popup; add, edit,
 * delete and journal then act on the position that tap stored. Long presses open context menus
 * that call the same edit, add and delete helpers for children and groups. Adding and editing
 * happen in EditCategoriesActivity, and deletion is confirmed by a dialog and refused while
 * dependent rows exist. A broadcast whose type is 777 rebuilds the adapter, while resume and
 * deletions only requery the cursors already open.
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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.Action;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class CategoriesFragment extends Fragment implements OnChildClickListener  {
	private ExpandableListView elv;
	private ExpandableListAdapter ela;

	private static final int ACTION_ADD 			= 1 ;
	private static final int ACTION_EDIT		= 2 ;
	private static final int ACTION_DELETE 		= 3 ;
	private static final int ACTION_JOURNAL 	= 4 ;

	private static final String TAG 	= "CategoriesActivity";
	private final static int IDM_INSERT_UPDATE = 100;
	public final static int IDM_TYPE = 101;
	/**
	 * Set by onChildClick and read later by the quick-action listener, so popup entries act on the
	 * child tapped last; selectedId keeps the adapter's row id.
	 */
	private long selectedId = 0;
	private int selectedGroupPosition = 0;
	private int selectedchildPosition = 0;

	/**
	 * onChildClick compares this value with the KEY_GET_CAT extra of the hosting activity's intent
	 * to switch into pick mode.
	 */
	public final static int IDM_RETURN_CAT = 110;
	public final static int IDM_RETURN_CAT_OUT = 111;
	
	/**
	 * Replaced on each updateList; group positions from the list index directly into it, so its
	 * ORDER BY must match what the list shows.
	 */
	private Cursor mGroupsCursor;
	/**
	 * Holds the most recent children cursor, whether opened by the adapter or by a helper below;
	 * the helpers close theirs after reading, and CursorsRequery only touches it while it is still
	 * open.
	 */
	private Cursor mCursor;
	private QuickAction quickAction;
	private Common mCommon;
	private Resources mRES;

	
	
	public static String KEY_GET_CAT = "get_cat";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	  // The fragment instance survives configuration changes, so fields such as mGroupsCursor, ela
	  // and the selection survive while views are recreated.
	  setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Read here because initialiseAction, called later from onViewCreated, builds its labels
		// and icons from mRES.
		mRES = getResources();
		
		RelativeLayout cat_journal = (RelativeLayout)inflater.inflate(R.layout.cat_journal,container, false);

	  elv = (ExpandableListView) cat_journal.findViewById(R.id.Explist);
	  
	  // Child taps go to onChildClick; the context-menu registration sends long presses to
	  // onCreateContextMenu and onContextItemSelected.
	  elv.setOnChildClickListener(this);
	  registerForContextMenu(elv);
		return cat_journal;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Created anew with each view; the delete dialogs use it to read uid values and record
		// deletions.
		mCommon = new Common(getActivity());
		// register BroadcastReceiver
		IntentFilter intentToReceiveFilter = new IntentFilter();
    intentToReceiveFilter.addAction("com.finance.palmfinance.BROADCAST");
    // Registered here and removed in onDestroyView, on the same activity.
    getActivity().registerReceiver(receiver, intentToReceiveFilter);
		
		initialiseAction();
		// elv was assigned in onCreateView, and setListAdapter needs it when updateList installs
		// the first adapter.
		updateList();		
	}

  
  /**
   * Builds the quick-action popup used by onChildClick, then wires the title and two actions of
   * the action bar, which is looked up in the activity's layout rather than in this fragment's
   * view.
   */
  protected void initialiseAction() {
		final FragmentActivity currentActivity = getActivity();
		ActionItem	addItem     	= new ActionItem(ACTION_ADD,mRES.getString(R.string.menu_add), 		mRES.getDrawable(R.drawable.ic_action_content_new));	
		ActionItem	editItem 		= new ActionItem(ACTION_EDIT,mRES.getString(R.string.menu_edit), 	mRES.getDrawable(R.drawable.ic_action_edit));	
		ActionItem	deleteItem 	= new ActionItem(ACTION_DELETE,mRES.getString(R.string.menu_delete), mRES.getDrawable(R.drawable.ic_action_delete));
		ActionItem	journalItem 	= new ActionItem(ACTION_JOURNAL,mRES.getString(R.string.menu_journal), mRES.getDrawable(R.drawable.ic_action_list));
		
		quickAction 			= new QuickAction(currentActivity, QuickAction.VERTICAL);
		quickAction.addActionItem(addItem);
		quickAction.addActionItem(editItem);
		quickAction.addActionItem(deleteItem);
		quickAction.addActionItem(journalItem);

		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {			
		  @Override
			public void onItemClick(QuickAction source, int pos, int actionId) {				
				// Dispatch uses the popup position, not actionId, so positions 0 to 3 follow the
				// order of the addActionItem calls above; reordering those calls changes what each
				// entry does.
				switch (pos) {
          case 0: // add item/group
          {
            int parent =0;
            String descr = null;
            // The new category is placed in the group of the last tapped child; columns 0 and 1
            // are _id and descr because of the select list in updateList. With no groups it falls
            // back to parent 0 and a null description.
            if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0) {
              mGroupsCursor.moveToPosition(selectedGroupPosition);
              parent = mGroupsCursor.getInt(0);
              descr = mGroupsCursor.getString(1);
            }
            AddItem(parent,descr);
          }
          break;
          case 1: // Edit
          {
            EditItem(selectedGroupPosition,selectedchildPosition,selectedId);
          }
          break;
          case 2: // Delete
          {
            DeleteItem(selectedGroupPosition,selectedchildPosition);
          }
          break;
          case 3: // Journal
          {
            CallJournal(selectedGroupPosition,selectedchildPosition,selectedId);
          }
          break;
          default: break;
        }
      }
      });	

    ActionBar actionBar = (ActionBar) currentActivity.findViewById(R.id.actionbar_cat);
    actionBar.setTitle(mRES.getString(R.string.menu_add));
    actionBar.setOnTitleClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(mRES.getString(R.string.title_choose_action));
        // The index of the chosen entry in this array drives the switch below: 0 adds a category,
        // 1 adds a group.
        final String[] types = new String[] { mRES.getString(R.string.title_category),mRES.getString(R.string.title_category_group) };
        builder.setItems(types, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case 0: // Add item
                AddItem(0, null);
                break;
              case 1: // Add group
                AddGroup();
                break;
            }
          }
        });
        builder.show();
      }
    });

    // expand all (action1)
    actionBar.addAction(new Action() {
      @Override
      public void performAction(View view) {
        // The group count is read once from the current adapter, and every group from 0 to count-1
        // is expanded; the collapse action below uses the same loop.
        for (int i = 0, count = ela.getGroupCount(); i < count; i++) {
          elv.expandGroup(i);
        }
      }

      @Override
      public int getDrawable() {
        return R.drawable.ic_folder_blue_open;
      }

      @Override
      public float getWeight() {
        return 1f;
      }
    });

    // collapse all (action2)
    actionBar.addAction(new Action() {
      @Override
      public void performAction(View view) {
        for (int i = 0, count = ela.getGroupCount(); i < count; i++) {
          elv.collapseGroup(i);
        }
      }

      @Override
      public int getDrawable() {
        return R.drawable.ic_folder_blue;
      }

      @Override
      public float getWeight() {
        return 1f;
      }
    });
	}

  @Override
  public boolean onChildClick(ExpandableListView parent, View v,
      int groupPosition, int childPosition,
      long id) {
    // Clicks are ignored while the fragment is not the visible page, so a hidden page cannot open
    // popups or finish the activity.
    if (getUserVisibleHint()) {
      // Store which item is clicked
      selectedId = id;
      selectedGroupPosition = groupPosition;
      selectedchildPosition = childPosition;

      // getInt returns 0 when the key is absent, so pick mode starts only when the launcher
      // explicitly put IDM_RETURN_CAT under KEY_GET_CAT.
      Bundle parameters = getActivity().getIntent().getExtras();
      if (parameters != null && parameters.getInt(KEY_GET_CAT) == IDM_RETURN_CAT) {
        GetItem(groupPosition, childPosition, id);
      } else if (id > 0) {
        quickAction.show(v);
      }
    }
    // Returning false leaves the click unconsumed for the list's default handling.
    return false;
  }

  /**
   * Requeries the existing cursors in place so the adapter refreshes without being rebuilt; null
   * or closed cursors are skipped.
   */
  private void CursorsRequery() {
		if (mGroupsCursor != null && !mGroupsCursor.isClosed()) {
			mGroupsCursor.requery();
		}
		if (mCursor != null && !mCursor.isClosed()) {
			mCursor.requery();
		}
	}
	
  @Override
	public void onResume() {
		// Runs before super.onResume so rows changed in EditCategoriesActivity show up when this
		// fragment comes back.
		CursorsRequery();
		super.onResume();
	}
	
	@Override
	public void onDestroyView() {
	  // This unregisters the receiver registered in onViewCreated, which runs again for each
	  // activity the retained fragment is attached to.
	  getActivity().unregisterReceiver(receiver);
		super.onDestroyView();
	}
	
	/**
	 * Opens a fresh group cursor, wraps it in a new MyExpandableListAdapter with a color binder
	 * and installs it. The column order of the select list matters: AddItem and the context menu
	 * read columns 0 and 1, and the binder checks index 2. Any exception is logged and not
	 * rethrown.
	 */
	private void updateList(){
		ContentResolver cr = getActivity().getContentResolver();
		try {
			String sql = " Select _id, descr, long_descr, out, is_group, parent, synch, uid, cat_color " +
					" from ref_categories WHERE parent = 0 OR parent is null  ORDER BY descr";
      mGroupsCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);
			// The adapter this one replaces is closed below, with its group and children cursors.
			SimpleCursorTreeAdapter oldAdapter = (SimpleCursorTreeAdapter) ela;
			ela = new MyExpandableListAdapter( 
	      	    mGroupsCursor,
	            getActivity(),
	            R.layout.group_row,
	            R.layout.cat_list, 
	            new String[] { "descr", "long_descr" }, 
	            new int[]     { R.id.text1, R.id.text2 },
	            new String[] { "descr", "long_descr" }, 
	            new int[]     {R.id.cat_descr,R.id.cat_ldescr} );

			((SimpleCursorTreeAdapter) ela).setViewBinder(new SimpleCursorTreeAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(final View view, final Cursor cursor, final int columnIndex) {

					// Starts at the default color; only a non-group row with a nonzero cat_color
					// changes it, so a cat_color of 0 still gives ID_CAT_COLOR, and a row with
					// is_group 1 keeps the text color it has.
					int color = EditCategoriesActivity.ID_CAT_COLOR;
					// In the group query's select list, index 2 is long_descr, so only that column
					// gets its text color set.
					if (columnIndex == 2) { // if field long_descr
						if (cursor != null && !cursor.isClosed() && cursor.getColumnCount() > 0 ) {				
							// change color font of categories, groups keep their color
							if (cursor.getInt(cursor.getColumnIndex("is_group")) != 1) {
								color = cursor.getInt(cursor.getColumnIndex("cat_color"));
								if (color == 0)
									color = EditCategoriesActivity.ID_CAT_COLOR;
								((TextView) view).setTextColor(color);
							}
						}
					}
					// Returning false lets the adapter still bind the text itself; the binder only
					// adjusts the color.
					return false;
				}
			});
					
			setListAdapter(ela);
			// The new adapter is installed before the old one drops its cursor, so the list never
			// points at a closed cursor.
			if (oldAdapter != null) oldAdapter.changeCursor(null);
			
		} catch (Exception e) {
			Log.e(TAG, "Error updateList()", e);
		}
	}
	/**
	 * Synchronized on the fragment so that checking the list and swapping the adapter happen as
	 * one step.
	 */
	public void setListAdapter(ExpandableListAdapter adapter) {
		synchronized (this) {
			ensureList();
			this.ela = adapter;
			elv.setAdapter(adapter);
		}
	}
	/**
	 * Falls back to the platform expandable_list_content layout as the activity's content when
	 * this fragment has no list view.
	 */
	private void ensureList() {
		if (this.elv == null) {
			getActivity().setContentView(android.R.layout.expandable_list_content);
		}
	}
  
	
	/**
	 * Reopens the tapped group's children with the same SQL and ordering as getChildrenCursor, so
	 * childPosition names the same row the user saw. For example, group position 1 with _id 7 and
	 * child position 2 queries parent '7' and moves to the third row. It then broadcasts type 103
	 * with the row's _id and descr as strings and switches the pager to page 0.
	 */
	private void CallJournal(int groupPosition, int childPosition, long id) {

		if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0) {

			// get selected
			mGroupsCursor.moveToPosition(groupPosition);

			String parent_id = String.valueOf(mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id")));

			// Query for retrieve data
			String sql = "Select * from ref_categories where parent = ? Order by descr";
			
			ContentResolver cr = getActivity().getContentResolver();
			mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, new String[] {parent_id}, null);

			mCursor.moveToPosition(childPosition);
			// An id of 0 means the caller had no row id, so it is taken from the re-queried row.
			if (id == 0)
				id = mCursor.getLong(mCursor.getColumnIndex("_id"));

			// fill action
			Intent intent = new Intent("com.finance.palmfinance.BROADCAST");
			intent.putExtra("type", 103);

			Bundle bndl = new Bundle();
			bndl.putString("_id", Long.toString(id));
			bndl.putString("descr", mCursor.getString(mCursor.getColumnIndex("descr")));
			mCursor.close();
			intent.putExtras(bndl);
			getActivity().sendBroadcast(intent);

			PalmFinanceActivity.mViewPager.setCurrentItem(0);
		}
		
	}

	/**
	 * Loads the child row at the given positions and opens EditCategoriesActivity in update mode.
	 * in_out, descr and ldescr are read by index 1, 2 and 3 of the "Select *" result, so they
	 * depend on the table's column order.
	 */
	private void EditItem(int groupPosition, int childPosition, long id) {

		if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0) {

			// get selected
			mGroupsCursor.moveToPosition(groupPosition);
			String parent_id = String.valueOf(mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id")));

			// Query for retrieve data
			String sql = "Select * from ref_categories where parent = ? Order by descr";
			
			ContentResolver cr = getActivity().getContentResolver();
			mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, new String[] {parent_id}, null);

			mCursor.moveToPosition(childPosition);
			if (id == 0)
				id = mCursor.getLong(mCursor.getColumnIndex("_id"));
	
			Intent intent = new Intent();
			intent.setClass(getActivity(), EditCategoriesActivity.class);
			intent.putExtra("type_transaction", EditCategoriesActivity.ID_UPDATE);
			intent.putExtra("id", 				id);
			intent.putExtra("in_out", 			mCursor.getInt(1));
			intent.putExtra("descr", 		mCursor.getString(2));
			intent.putExtra("ldescr", 		mCursor.getString(3));
			intent.putExtra("parent", 		parent_id);
			intent.putExtra("parent_descr", mGroupsCursor.getString(mGroupsCursor.getColumnIndex("descr")));
			intent.putExtra("cat_color", mCursor.getInt(mCursor.getColumnIndex("cat_color")));
			intent.putExtra("uid", mCursor.getString(mCursor.getColumnIndex("uid")));
			mCursor.close();
			// The result comes back to onActivityResult under IDM_INSERT_UPDATE.
			startActivityForResult(intent, IDM_INSERT_UPDATE);
		}
		
	}

  /**
   * Used in pick mode: finds the child row just as EditItem does, hands back its _id as a string
   * and its descr with RESULT_OK, and finishes the hosting activity.
   */
  private void GetItem(int groupPosition, int childPosition, long id ) {

    if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0) {

      // get selected
      mGroupsCursor.moveToPosition(groupPosition);
      String parent_id = String.valueOf(mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id")));

      // Query for retrieve data
      String sql = "Select * from ref_categories where parent = ? Order by descr";
      ContentResolver cr = getActivity().getContentResolver();
      mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, new String[] {parent_id}, null);

      mCursor.moveToPosition(childPosition);
      if (id == 0)
        id = mCursor.getLong(mCursor.getColumnIndex("_id"));

      // return the id and description of the selected category
      Intent intent = new Intent();
      intent.putExtra("_id", String.valueOf(id));
      intent.putExtra("descr", mCursor.getString(mCursor.getColumnIndex("descr")));
      mCursor.close();
      getActivity().setResult(Activity.RESULT_OK, intent);
      getActivity().finish();
    }
  }

	/**
	 * Edits a top-level row; in_out is always 0, and is_group becomes true only when the column
	 * holds exactly 1.
	 */
	private void EditGroup(int groupPosition) {

		if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0) {			
			mGroupsCursor.moveToPosition(groupPosition);
			long id = mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id"));       
	      
			Intent intent = new Intent();
			intent.setClass(getActivity(), EditCategoriesActivity.class);
			intent.putExtra("type_transaction", EditCategoriesActivity.ID_UPDATE);
			intent.putExtra("id", 			id);
			intent.putExtra("in_out", 			0);
			intent.putExtra("descr", 		mGroupsCursor.getString(mGroupsCursor.getColumnIndex("descr")));
			intent.putExtra("ldescr", 		mGroupsCursor.getString(mGroupsCursor.getColumnIndex("long_descr")));
			intent.putExtra("is_group",  mGroupsCursor.getInt(mGroupsCursor.getColumnIndex("is_group")) == 1);
			intent.putExtra("uid", 			mGroupsCursor.getString(mGroupsCursor.getColumnIndex("uid")));
			startActivityForResult(intent, IDM_INSERT_UPDATE);       
		}       
	}

  /**
   * The id is read and the cursor closed before the dialog opens; the final id is what the OK
   * handler deletes, even if the list changes meanwhile.
   */
  private void DeleteItem(int groupPosition, int childPosition) {

    if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0) {

      // get selected
      mGroupsCursor.moveToPosition(groupPosition);
      String parent_id = String.valueOf(mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id")));

      // Query for retrieve data
      String sql = "Select * from ref_categories where parent = ? Order by descr";
      
      final ContentResolver cr = getActivity().getContentResolver();
      mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, new String[] {parent_id}, null);

      mCursor.moveToPosition(childPosition);
      final long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
      mCursor.close();

      // show dialog to confirm deletion
      AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
      b.setTitle(R.string.title_delete);
      b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // check link in operation
          String query = "Select _id from rg_operations where category = ?";

          // A category still used by rows of rg_operations is not deleted; the toast shows how
          // many, for example "(3)" when three operations refer to it.
          Cursor cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, new String[]{String.valueOf(id)}, null);
          if (cursor != null && cursor.getCount() > 0) {
            int records = cursor.getCount();
            Toast toast = Toast.makeText(getActivity(), mRES.getString(R.string.toast_delete_suspend_cat) + " (" + String.valueOf(records) + ")",
                Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
          } else {
            // The uid must be read before the delete, since the row is gone afterward; a non-null
            // uid is then recorded in the deleted-records table through Common.
            String uid = mCommon.getFieldValue(DbProvider.CONTENT_CAT_URI, "uid", String.valueOf(id));
            cr.delete(DbProvider.CONTENT_CAT_URI, "_id = ?", new String[]{String.valueOf(id)});

            if (uid != null) {
              mCommon.addLinksToDelRecs(DbProvider.CONTENT_DELRECS_URI, "ref_categories", uid);
            }
            // The open cursors are requeried so the removed row disappears without rebuilding the
            // adapter.
            CursorsRequery();
          }
          if (cursor != null) cursor.close();
        }
      });

      b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // Canceled.
        }
      });
      b.show();

    }
  }

  /**
   * Works like DeleteItem for a top-level row, but the deletion is refused while any
   * ref_categories row still names the group as its parent, and the toast shows that count.
   */
  private void DeleteGroup(int groupPosition) {

		if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0) {

			// get selected group
			mGroupsCursor.moveToPosition(groupPosition);
			final long id = mGroupsCursor.getLong(mGroupsCursor.getColumnIndex("_id"));

			// show dialog to confirm deletion
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.title_delete);
			b.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
	        ContentResolver cr = getActivity().getContentResolver();
					// check categories of the group
					String query = "Select _id from ref_categories where parent = ?";

					Cursor cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, new String[] {String.valueOf(id)}, null);
					if (cursor != null && cursor.getCount() > 0) {
						int records = cursor.getCount();
						Toast toast = Toast.makeText(getActivity(), mRES.getString(R.string.toast_delete_suspend_group_cat)+" ("+String.valueOf(records)+")", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
					} else {
						String uid = mCommon.getFieldValue(DbProvider.CONTENT_CAT_URI, "uid",	String.valueOf(id));
						cr.delete(DbProvider.CONTENT_CAT_URI, "_id = ?", new String[] { String.valueOf(id) });
						if (uid != null) {
							mCommon.addLinksToDelRecs(DbProvider.CONTENT_DELRECS_URI, "ref_categories", uid);
						}	
						CursorsRequery();
					}
					if (cursor != null) cursor.close();
				}
			});

			b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Canceled.
				}
			});
			b.show();
		}	
	}

	/**
	 * A parent of 0 with a null description opens the editor without a preselected group, as the
	 * action-bar title dialog does.
	 */
	private void AddItem(int parent, String parent_descr) {
		
		
		Intent intent = new Intent();
		intent.setClass(getActivity(), EditCategoriesActivity.class);
		intent.putExtra("type_transaction", EditCategoriesActivity.ID_INSERT);
		intent.putExtra("is_group", false);
		intent.putExtra("parent", parent);
		intent.putExtra("parent_descr", parent_descr);
			
		startActivityForResult(intent,IDM_INSERT_UPDATE);
		
	}

	/**
	 * Groups are always created at the top level with parent 0, which the group query in
	 * updateList selects.
	 */
	private void AddGroup() {
		
		Intent intent = new Intent();
		intent.setClass(getActivity(), EditCategoriesActivity.class);
		intent.putExtra("type_transaction", EditCategoriesActivity.ID_INSERT);
		intent.putExtra("is_group", true);
		intent.putExtra("parent", 0);
			
		startActivityForResult(intent,IDM_INSERT_UPDATE);
		
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.categories_menu, menu);	
	}

	/**
	 * Each report entry opens ReportsActivity with type_report 1, 2 or 3; an unmatched item
	 * returns false so other handlers can take it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  boolean result = false;
	  Intent intent;
	  
		final int itemId = item.getItemId();
		if (itemId == R.id.preferences) {
		  intent = new Intent();
			intent.setClass(getActivity(), SettingsActivity.class);
			try {
			  startActivity(intent);
			} catch (Exception e) {
				Log.e(TAG, "Error start activity", e);
			}
			result = true;
		} else if (itemId == R.id.rep_bal_dates) {
		  intent = new Intent();
      intent.setClass(getActivity(), ReportsActivity.class);
      intent.putExtra ("type_report", 1);
      try {
        startActivity(intent);
      } catch (Exception e) {
        Log.e(TAG, "Error start activity", e);
      }
      result = true;
		} else if (itemId == R.id.rep_acc_cat_period) {
      intent = new Intent();
      intent.setClass(getActivity(), ReportsActivity.class);
      
      intent.putExtra ("type_report", 2);
      try {
        startActivity(intent);
      } catch (Exception e) {
        Log.e(TAG, "Error start activity", e);
      }
      result = true;
    } else if (itemId == R.id.rep_acc_group_cat_period) {
      intent = new Intent();
      intent.setClass(getActivity(), ReportsActivity.class);
      
      intent.putExtra ("type_report", 3);
      try {
        startActivity(intent);
      } catch (Exception e) {
        Log.e(TAG, "Error start activity", e);
      }
      result = true;
    }  else if (itemId == R.id.chart) {
      intent = new Intent();
      intent.setClass(getActivity(), ChartActivity.class);      
      startActivity(intent);
      result = true;
    } 
    
		return result;
	}
	

	/**
	 * Only intents whose type extra is 777 rebuild the list; a missing extra reads as 0 and every
	 * other type is ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {			
			int type = intent.getIntExtra("type", 0);
			switch (type) {
				case 777:
					updateList();
					break;
				default:
					break;
			}
		}
	};
	
	
/**
 * Act on result of child activity
 */
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	// After a successful insert or update the adapter is rebuilt only when the group cursor is
	// empty, for example when the first group is added to an empty list; otherwise the requery in
	// onResume refreshes the rows.
	if (resultCode == Activity.RESULT_OK) {
		switch (requestCode) {
		case IDM_INSERT_UPDATE:
			if (mGroupsCursor != null && !mGroupsCursor.isClosed() && (mGroupsCursor.getCount() == 0))
				updateList();
			break;
		}
	}
}

/**
 * Make sure the list exists when the fragment view state is restored
 */
@Override
public void onViewStateRestored(Bundle savedInstanceState) {
	// The list check runs before the base class restores view state, so the restored state has an
	// adapter view to apply to.
	ensureList();
	super.onViewStateRestored(savedInstanceState);				
}

@Override
public void onCreateContextMenu(ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {
	super.onCreateContextMenu(menu, v, menuInfo);

	// The packed position type picks the menu resource: one for categories, another for groups.
	ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) menuInfo;
	int type = ExpandableListView.getPackedPositionType(info.packedPosition);
	if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {			
		getActivity().getMenuInflater().inflate(R.menu.contextmenu_ref, menu);
	} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
		getActivity().getMenuInflater().inflate(R.menu.contextmenu_ref_group, menu);
	}
}

@Override
public boolean onContextItemSelected(MenuItem item) {
	boolean result = false;
	// Context-menu selections are offered to each fragment of the activity, so a hidden page
	// returns false and lets the visible one handle the item.
	if (getUserVisibleHint()) {
		if (item != null) {
			ExpandableListContextMenuInfo info = (ExpandableListContextMenuInfo) item.getMenuInfo();
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			int groupPos = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
			  
				final int itemId = item.getItemId();
				if (itemId == R.id.edit) {
					// Passing 0 makes EditItem take the id from the re-queried row, since the
					// context menu gives only positions.
					EditItem(groupPos, childPos,0);
				} else if (itemId == R.id.delete) {
					DeleteItem(groupPos, childPos);
				} else if (itemId == R.id.cancel) {
				} else {
					// Unknown items return false; a cancel item is consumed without doing
					// anything.
					return result;
				}							
				result = true;
				
			} else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {           

				final int itemId = item.getItemId();
				if (itemId == R.id.edit) {
					EditGroup(groupPos);
				} else if (itemId == R.id.add_cat_item) {
					// ------ add category with parent group
					int parent =0;
					String descr = null;
					if (mGroupsCursor != null && !mGroupsCursor.isClosed() && mGroupsCursor.getCount() > 0) {
						mGroupsCursor.moveToPosition(groupPos);
						// Columns 0 and 1 of the group cursor are _id and descr, so the new
						// category is preset to this group.
						parent = mGroupsCursor.getInt(0);
						descr = mGroupsCursor.getString(1);
					}
					AddItem(parent,descr);		
				} else if (itemId == R.id.delete) {
					DeleteGroup(groupPos);
				} else if (itemId == R.id.cancel) {
				} else {
					return result;
				}
				result = true;
			}
		}        
	}
	return result;
}

/**
 * Inner class so that getChildrenCursor can reach getActivity and the fragment's mCursor field.
 */
public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {

	public MyExpandableListAdapter(Cursor cursor, Context context,
			int groupLayout, int childLayout, String[] groupFrom,
			int[] groupTo, String[] childrenFrom, int[] childrenTo) {
		super(context, cursor, groupLayout, groupFrom, groupTo, childLayout,
				childrenFrom, childrenTo);
	}

	@Override
	protected Cursor getChildrenCursor(Cursor groupCursor) {
		Cursor cursor = null;
		if (groupCursor != null && !groupCursor.isClosed() && groupCursor.getCount() > 0) {
			// Given the group, we return a cursor for all the children within
			// that group
			String parent_id = String.valueOf(groupCursor.getLong(groupCursor.getColumnIndex("_id")));

			// Query for retrieve data
			String sql = "Select * from ref_categories where parent = ? Order by descr";
      ContentResolver cr = getActivity().getContentResolver();
			// Each children cursor is also kept in mCursor, so CursorsRequery reaches the latest
			// one opened.
			mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, new String[] {parent_id}, null);
			cursor = mCursor;		
		}		
		return cursor;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
	  // Delegates unchanged to the base class, so group rows look as the base class binds them.
	  return super.getGroupView(groupPosition, isExpanded, convertView, parent);	  	  
	}
}

}
