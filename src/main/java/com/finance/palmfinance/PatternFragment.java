/*
 * Lists saved patterns from rg_patterns in an expandable list, grouped by their out value (0, 1 or
 * 2) under localized headings, and launches editors for them. onViewCreated builds Common,
 * registers a broadcast receiver that reloads the list, sets up a shared quick-action popup and
 * the action bar buttons, then calls UpdateList. UpdateList queries the groups and wraps them in
 * PatExpandbleListAdapter, whose getChildrenCursor runs childrenQuery for each group. Touching a
 * child row records its group and child positions and opens the popup for add, edit, transfer or
 * delete. The row's image button copies that pattern into a new operation. mGroupsCursor, mCursor
 * and the two selected positions are fields shared by the adapter, the popup handlers and the
 * lifecycle callbacks.
 */
package com.finance.palmfinance;

import android.annotation.TargetApi;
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
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PatternFragment extends Fragment 
		{

	// Request code for the edit activities
	private static final int IDM_INSERT_UPDATE = 100;

	/**
	 * The listener below switches on the item position rather than on these ids, so the order of
	 * the addActionItem calls decides which handler runs.
	 */
	private static final int ACTION_ADD = 1;
	private static final int ACTION_EDIT = 2;
	private static final int ACTION_TRANSFER = 4;
	private static final int ACTION_DELETE = 5;
	private static final int ACTION_SCHEDULE = 6;

	/**
	 * Created once in initialiseAction and shared by every child row, which anchors it to itself
	 * on touch.
	 */
	private QuickAction quickAction;
	private Resources mRES;
	private ExpandableListView elv;
	private ExpandableListAdapter ela;
	/**
	 * Holds one row per distinct out value that has at least one pattern, so empty groups never
	 * appear; UpdateList replaces it.
	 */
	private Cursor mGroupsCursor;
	/**
	 * Holds the most recent children query; getChildrenCursor and the edit, delete and copy
	 * helpers all overwrite it.
	 */
	private Cursor mCursor;

	private Context mContext;

	/**
	 * Set by a child row's touch-up or copy button, then read by the popup's edit and delete
	 * handlers.
	 */
	private int selectedGroupPosition = 0;
	private int selectedchildPosition = 0;

	/**
	 * The parameter is a group's out value as a string; the left join keeps patterns without a
	 * currency (curr is then null), and the column order _id, descr, summa_s puts the sum at index
	 * 2 for the view binder.
	 */
	private static String childrenQuery = "Select " + " p._id, "
			+ " p.descr, " + " p.summa_s, " + " p.out, "
			+ " c.descr as curr " + " From rg_patterns as p "
			+ " left join ref_currency as c " + " on p.curr_s = c._id "
			+ "Where p.out = ? " + " Order by  p.descr";
	
	private Common mCommon;
	private static final String TAG = "PatternFragment";

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, but its views are still rebuilt, so
        // onCreateView and onViewCreated run again each time.
        setRetainInstance(true);
    }	
	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Get instance of Resource object
		mRES = getResources();
		
    	RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.pat_journal, container, false);
    	
		elv = (ExpandableListView) root.findViewById(R.id.ExplistPat);
		
        return root;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);

    	// Created before initialiseAction, which reads tabletSize, and before the list binder
    	// calls currFormat.
    	mCommon = new Common(getActivity());

    	// Регистрируем BroadcastReceiver
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.finance.palmfinance.BROADCAST");
		// Registered on each view creation because onDestroyView unregisters it.
		getActivity().registerReceiver(receiver, intentFilter);

		initialiseAction();
 		
		UpdateList();
    }

    // При получении сообщения с типом 777 обновляем список
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Intents without a type default to 0, and only ID_ACTION_UPDATELIST triggers a
			// reload.
			int type = intent.getIntExtra("type", 0);

			switch (type) {
			case DbProvider.ID_ACTION_UPDATELIST:
				UpdateList();
				break;
			}
		}

	};

	private void UpdateList() {

        ContentResolver cr = getActivity().getContentResolver();
		Resources res = getResources();

		try {
			// The current adapter is kept aside because ela is replaced below, and its cursors are
			// released only after the new adapter is attached.
			ExpandableListAdapter oldAdapter = ela;
			// Each group's _id is the out value itself, so a group with _id 2 later passes "2" as
			// childrenQuery's parameter; the CASE picks the localized title for 0, 1 or 2.
			String sql = " SELECT DISTINCT out as _id, " 
	                + " CASE WHEN out = 0 then '" + res.getString(R.string.group_cash_income) + "'"
	                + " WHEN out = 1 then '" + res.getString(R.string.group_cash_flow) + "'"
	                + " WHEN out = 2 then '" + res.getString(R.string.group_cash_transfer) + "'"
	                + " END as title" + " FROM rg_patterns"
	                + " WHERE out in (0,1,2) " ;

            mGroupsCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, sql, null, null);

			// The group title binds to text1; each child's descr and summa_s bind to pat_descr and
			// pat_sum.
			ela = new PatExpandbleListAdapter(
					mGroupsCursor, // Cursor
					getActivity(), // Context
					R.layout.group_row, // Layout for the row of the group
					R.layout.pat_children, // Layout for the row of child
					new String[] { "title" }, // Field to bind to group
					// View
					new int[] { R.id.text1 }, // TextView of the group
					new String[] { "descr", "summa_s" }, // Field to bind
															// to child
															// View
					new int[] { R.id.pat_descr, R.id.pat_sum
					}); // TextViews of the child

			((SimpleCursorTreeAdapter) ela).setViewBinder(new SimpleCursorTreeAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
					boolean flag = false;
					/**
					 * Column 2 holds the sum; other columns use the default
					 * binding
					 */
					if (columnIndex == 2) {
						// Group rows carry only _id and title, so an index of 2 can come only from
						// a child row; the extra checks skip closed or empty cursors.
						if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0){
							if (cursor.getColumnCount() > 2) {
								TextView v = (TextView) view;
								Double sum = cursor.getDouble(cursor.getColumnIndex("summa_s"));

								// Show the sum without its sign
								sum = sum < 0 ? -sum : sum;
								v.setText(mCommon.currFormat(sum, cursor.getString(cursor.getColumnIndex("curr"))));
								flag = true;
							}
						}
					} 
					return flag;
				}
			});

			setListAdapter(ela);
			// closes the previous group cursor and its children cursors, which no list shows now
			if (oldAdapter != null) ((SimpleCursorTreeAdapter) oldAdapter).changeCursor(null);

		} catch (Exception e) {
			// On any failure, the error is logged and the list keeps whatever adapter it had.
			Log.e(TAG, "Error updateList()", e);
		}
	}

	/**
	 * Assigns ela again under the fragment's lock and hands the adapter to the list view found in
	 * onCreateView.
	 */
	public void setListAdapter(ExpandableListAdapter adapter) {
		synchronized (this) {
			ensureList();
			ela = adapter;
			elv.setAdapter(adapter);
		}
	}

	private void ensureList() {
		// When no list view was found, the host activity's content is replaced with the platform's
		// expandable list layout.
		if (elv == null) {
			getActivity().setContentView(android.R.layout.expandable_list_content);
		}
	}
	
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs before the superclass restores saved view state.
        ensureList();
        super.onViewStateRestored(savedInstanceState);
    }


	protected void initialiseAction() {
		
		FragmentActivity currentActivity = getActivity();
		
		
		ActionItem actAdd = new ActionItem(ACTION_ADD, mRES.getString(R.string.menu_add),
				mRES.getDrawable(R.drawable.ic_action_content_new));
		ActionItem actEdit = new ActionItem(ACTION_EDIT, mRES.getString(R.string.menu_edit),
				mRES.getDrawable(R.drawable.ic_action_edit));
		ActionItem actTransfer = new ActionItem(ACTION_TRANSFER, mRES.getString(R.string.menu_transfer),
				mRES.getDrawable(R.drawable.ic_action_transfer));
		ActionItem actDelete = new ActionItem(ACTION_DELETE, mRES.getString(R.string.menu_delete),
				mRES.getDrawable(R.drawable.ic_action_delete));

		// create QuickAction. The second param defines the layout
		// orientation
		quickAction = new QuickAction(currentActivity, QuickAction.VERTICAL);

		// add action items into QuickAction
		quickAction.addActionItem(actAdd);
		quickAction.addActionItem(actEdit);
		quickAction.addActionItem(actTransfer);
		quickAction.addActionItem(actDelete);

		// Set listener for action item clicked
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos,int actionId) {

			// The positions follow the addActionItem order: 0 adds a pattern of the default type,
			// 1 edits, 2 adds a transfer, and 3 deletes the selected row.
			switch (pos) {
				case 0:
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// The default type is a string preference, decoded to an int with "0" as the
					// fallback.
					int typeOperation = Integer.decode(prefs.getString("def_transaction", "0"));
					
					CallAddDialog(typeOperation);
					break;
	
				case 1:
					CallEditDialog(selectedGroupPosition, selectedchildPosition);
					break;
	
				case 2:
					CallAddDialog(EditPatternActivity.ID_TRANSFER);
					break;
	
				case 3:
					CallDeleteDialog(selectedGroupPosition, selectedchildPosition);
					break;
				}
			}
		});

		// The action bar is looked up in the host activity's layout by id, so that layout must
		// contain actionbar_pat.
		final ActionBar actionBar = (ActionBar) currentActivity.findViewById(R.id.actionbar_pat);

		// Set up the ActionBar
		if (mCommon.tabletSize() < 5) {
			actionBar.clearTitleAction();
		}else{
			actionBar.setTitle(mRES.getString(R.string.menu_add));
			actionBar.setOnTitleClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(mRES.getString(R.string.title_choose_type_operation));
					String[] types = {
							mRES.getString(R.string.title_expense),
							mRES.getString(R.string.title_revenue),
							mRES.getString(R.string.title_transfer) };
					
					builder.setItems(types, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int which) {
					        switch (which) {
							case 0:
								CallAddDialog(EditPatternActivity.ID_EXPENSE);
								break;
							case 1:
								CallAddDialog(EditPatternActivity.ID_REVENUE);
								break;
	
							case 2:
								CallAddDialog(EditPatternActivity.ID_TRANSFER);
								break;
							}
					    }
					});
					
					builder.show();				
				}
			});
			
		}

		// Five buttons follow, each with weight 1: add expense, add revenue, add transfer, expand
		// all groups and collapse all groups.
		actionBar.addAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				CallAddDialog(EditPatternActivity.ID_EXPENSE);
			}

			@Override
			public int getDrawable() {
				return R.drawable.ic_action_content_remove;
			}

			@Override
			public float getWeight() {
				return 1F;
			}
		});

		actionBar.addAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				CallAddDialog(EditPatternActivity.ID_REVENUE);
			}

			@Override
			public int getDrawable() {
				return R.drawable.ic_action_content_new;
			}

			@Override
			public float getWeight() {
				return 1F;
			}

		});

		actionBar.addAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				CallAddDialog(EditPatternActivity.ID_TRANSFER);
			}

			@Override
			public int getDrawable() {
				return R.drawable.ic_action_transfer;
			}

			@Override
			public float getWeight() {
				return 1F;
			}
		});
		
		actionBar.addAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				// Loops over the current adapter's group count, at most three, because the groups
				// query returns one row per distinct out value.
				int count = ela.getGroupCount();
		        for (int i = 0; i < count; i++) {
		        	elv.expandGroup(i);
		        }
			}
			@Override
			public int getDrawable() {
				return R.drawable.ic_folder_blue_open;
			}

			@Override
			public float getWeight() {
				return 1F;
			}
		});

		actionBar.addAction(new ActionBar.Action() {
			@Override
			public void performAction(View view) {
				int count = ela.getGroupCount();
		        for (int i = 0; i < count; i++) {
		        	elv.collapseGroup(i);
		        }
			}
			@Override
			public int getDrawable() {
				return R.drawable.ic_folder_blue;
			}

			@Override
			public float getWeight() {
				return 1F;
			}
		});

		
	}

	/**
	 * Positions are mapped back to a row by re-running the same ordered childrenQuery for the
	 * group's out value, so childPosition lands on the row the adapter displayed. The _id and out
	 * of that row go to EditPatternActivity as an update.
	 */
	private void CallEditDialog(int groupPosition, int childPosition) {
		if (mGroupsCursor != null && !mGroupsCursor.isClosed()
				&& mGroupsCursor.getCount() > 0) {
			mGroupsCursor.moveToPosition(groupPosition);
			long groupId = mGroupsCursor.getLong(mGroupsCursor
					.getColumnIndex("_id"));
			String out = String.valueOf(groupId);

	        ContentResolver cr = getActivity().getContentResolver();
			mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, childrenQuery,
                    new String[]{out}, null);

			mCursor.moveToPosition(childPosition);
			long id = mCursor.getLong(mCursor
					.getColumnIndex("_id"));

			Intent intent = new Intent();
			intent.setClass(getActivity(),
					EditPatternActivity.class);
			intent.putExtra("type_operation", mCursor.getInt(mCursor
					.getColumnIndex("out")));
			// The cursor is closed only after out has been read into the intent.
			mCursor.close();
			intent.putExtra("type_transaction", EditPatternActivity.ID_UPDATE);
			intent.putExtra("id", id);
			startActivityForResult(intent, IDM_INSERT_UPDATE);
		}
	}

	/**
	 * Uses the shared request code, so onActivityResult handles inserts and updates alike.
	 */
	private void CallAddDialog(int typeOperation) {
		Intent intent = new Intent();
		intent.setClass(getActivity(), EditPatternActivity.class);
		intent.putExtra("type_operation", typeOperation);
		intent.putExtra("type_transaction", EditPatternActivity.ID_INSERT);
		startActivityForResult(intent, IDM_INSERT_UPDATE);
	}

	/**
	 * Resolves the pattern id the same way as CallEditDialog, before the confirmation dialog
	 * appears; the final id is then captured by the OK handler, which deletes by _id.
	 */
	private void CallDeleteDialog(int groupPosition, int childPosition) {

		if (mGroupsCursor != null && !mGroupsCursor.isClosed()
				&& mGroupsCursor.getCount() > 0) {
			mGroupsCursor.moveToPosition(groupPosition);
			long groupId = mGroupsCursor.getLong(mGroupsCursor
					.getColumnIndex("_id"));
			String out = String.valueOf(groupId);

	        final ContentResolver cr = getActivity().getContentResolver();
            mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, childrenQuery,
                    new String[]{out}, null);

			mCursor.moveToPosition(childPosition);
			final long id = mCursor.getLong(mCursor.getColumnIndex("_id"));
			mCursor.close();

			AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
			b.setTitle(R.string.title_delete);

			b.setPositiveButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            cr.delete(DbProvider.CONTENT_PATTERN_URI, "_id = ?", new String[]{ String.valueOf(id)});
							// The group cursor is re-queried so the deleted pattern disappears
							// from the list.
							mGroupsCursor.requery();
							mCursor.requery();
						}
					});
			b.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			b.show();
		}
	}

	/**
	 * Starts a new operation from a pattern: a transfer pattern (out equal to ID_TRANSFER) opens
	 * TransferActivity with in_out 1, and any other opens EditOperationActivity with in_out set to
	 * the pattern's out. Both requests use ID_PAT_COPY and the pattern's id.
	 */
	private void CreateOperation(int groupPosition, int childPosition) {

		if (mGroupsCursor != null && !mGroupsCursor.isClosed()
				&& mGroupsCursor.getCount() > 0) {
			mGroupsCursor.moveToPosition(groupPosition);
			long groupId = mGroupsCursor.getLong(mGroupsCursor
					.getColumnIndex("_id"));
			String out = String.valueOf(groupId);

	        final ContentResolver cr = getActivity().getContentResolver();
            mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, childrenQuery,
                    new String[]{out}, null);

			mCursor.moveToPosition(childPosition);
			long id = mCursor.getLong(mCursor.getColumnIndex("_id"));

			int typeOperation = mCursor.getInt(mCursor.getColumnIndex("out"));
			mCursor.close();

			Intent intent = new Intent();

			if (typeOperation == EditPatternActivity.ID_TRANSFER) {
				intent.setClass(getActivity(), TransferActivity.class);
				intent.putExtra("type_transaction", TransferActivity.ID_PAT_COPY);
				intent.putExtra("id", id);
				intent.putExtra("in_out", 1);

			} else {

				intent.setClass(getActivity(), EditOperationActivity.class);
				intent.putExtra("type_transaction", EditOperationActivity.ID_PAT_COPY);
				intent.putExtra("id", id);
				intent.putExtra("in_out", typeOperation);
			}

			startActivityForResult(intent,IDM_INSERT_UPDATE);
		}
	}

    @Override
    public void onResume() {

        // Both cursors are refreshed only while open; this runs before the superclass's onResume.
        if (mGroupsCursor != null && !mGroupsCursor.isClosed())
            mGroupsCursor.requery();
        if (mCursor != null && !mCursor.isClosed())
            mCursor.requery();
        super.onResume();
    }

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. A full rebuild happens only when the group cursor was
        // empty, because a first pattern needs a new group row; otherwise the requery in onResume
        // refreshes the data.
        if (resultCode == FragmentActivity.RESULT_OK){
            switch (requestCode) {
                case IDM_INSERT_UPDATE:

                    if (mGroupsCursor != null && !mGroupsCursor.isClosed()
                            && mGroupsCursor.getCount() == 0) {
                        UpdateList();
                    }
                    break;
            }
        }
    }
    

    /**
     * Being an inner class, it reaches the fragment's activity, popup, cursors and selected
     * positions directly.
     */
    public class PatExpandbleListAdapter extends SimpleCursorTreeAdapter {
        public PatExpandbleListAdapter(Cursor cursor, Context context,
                                       int groupLayout, int childLayout, String[] groupFrom,
                                       int[] groupTo, String[] childrenFrom, int[] childrenTo) {

            super(context, cursor,
                    groupLayout, groupFrom, groupTo, childLayout, childrenFrom,
                    childrenTo);
            
            // Stores the context in the fragment's field, which getChildView uses to get the
            // layout inflater.
            mContext = context;

        }

        // Метод getChildrenCursor запрашивает шаблоны, тип которых
        // соответствует группе
        protected Cursor getChildrenCursor(Cursor groupCursor) {

            Cursor cursor = null;

            // The adapter passes the group cursor positioned on one group; a group with _id 1 runs
            // childrenQuery with "1". Returning null on a closed or empty cursor shows no
            // children, and each call replaces mCursor.
            if (groupCursor != null && !groupCursor.isClosed()
                    && groupCursor.getCount() > 0) {
                long groupId = groupCursor.getLong(groupCursor
                        .getColumnIndex("_id"));
                String out = String.valueOf(groupId);

        		ContentResolver cr = getActivity().getContentResolver();
                mCursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, childrenQuery,
                        new String[]{out}, null);

              cursor = mCursor;
            }
            return cursor;
        } // getChildrenCursor

        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {

            return super.getGroupView(groupPosition, isExpanded, convertView,
                    parent);

        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return super.isChildSelectable(groupPosition, childPosition);
        } // isChildSelectable

        public Cursor getChild(int groupPosition, int childPosition) {
            return super.getChild(groupPosition, childPosition);
        } // getChild

        public View getChildView(final int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

            // If the view is not created yet, create it
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // Inflated without a parent only when no recycled row is supplied.
                convertView = inflater.inflate(R.layout.pat_children, null);
            }

            if (convertView != null) {
                ImageButton btn = (ImageButton) convertView.findViewById(R.id.iBtnRequestAccess);
                // Keeping the button unfocusable leaves focus and touch handling to the row around
                // it.
                btn.setFocusable(false);
                // Listeners are set on every bind because recycled rows move between positions,
                // and each listener captures the positions of this bind.
                btn.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        selectedGroupPosition = groupPosition;
                        selectedchildPosition = childPosition;
                        CreateOperation(groupPosition, childPosition);
                    }
                });

                LinearLayout row = (LinearLayout) convertView.findViewById(R.id.Linear_row1);
                row.setOnTouchListener(new View.OnTouchListener() {

                    public boolean onTouch(View v, MotionEvent event) {
                        boolean flag = false;
                        // Down highlights the row in blue. Up restores the background, records the
                        // positions and shows the popup anchored to the row. Outside and cancel
                        // only restore the background. These four actions are consumed; any other
                        // action returns false.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            flag = true;
                            v.setBackgroundColor(Color.BLUE);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            flag = true;
                            v.setBackgroundColor(mRES
                                    .getColor(R.color.transparency));
                            selectedGroupPosition = groupPosition;
                            selectedchildPosition = childPosition;
                            quickAction.show(v);

                        } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                            flag = true;
                            v.setBackgroundColor(mRES
                                    .getColor(R.color.transparency));

                        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            flag = true;
                            v.setBackgroundColor(mRES
                                    .getColor(R.color.transparency));
                        }

                        return flag;
                    }
                });
            }
            // Because convertView is non-null by now, the superclass reuses it and binds this
            // child's cursor data into it.
            return super.getChildView(groupPosition, childPosition, isLastChild,
                    convertView, parent);

        } // getChildView

    }

	@Override
	public void onDestroyView() {
		// Pairs with the registerReceiver call in onViewCreated, on the same activity.
		getActivity().unregisterReceiver(receiver);

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
