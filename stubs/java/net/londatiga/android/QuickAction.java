/*
 * Stand-in for the londatiga QuickAction library (net.londatiga.android.QuickAction), which no
 * package registry serves. A small working replacement written from the app's calls: a popup list of
 * items under an anchor view; a click reports the item's position and id, then closes the popup
 * unless the item is sticky.
 */
package net.londatiga.android;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	private final Context mContext;
	private final int mOrientation;
	private final List<ActionItem> mItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mListener;
	private PopupWindow mWindow;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		mOrientation = orientation;
	}

	public void addActionItem(ActionItem action) {
		mItems.add(action);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		LinearLayout track = new LinearLayout(mContext);
		track.setOrientation(mOrientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		track.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
		for (int i = 0; i < mItems.size(); i++) {
			final int pos = i;
			final ActionItem item = mItems.get(i);
			TextView view = new TextView(mContext);
			view.setText(item.getTitle());
			view.setTextColor(Color.WHITE);
			view.setGravity(Gravity.CENTER_VERTICAL);
			view.setPadding(16, 12, 16, 12);
			if (item.getIcon() != null) {
				item.getIcon().setBounds(0, 0, 32, 32);
				view.setCompoundDrawables(item.getIcon(), null, null, null);
				view.setCompoundDrawablePadding(8);
			}
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (mListener != null) mListener.onItemClick(QuickAction.this, pos, item.getActionId());
					if (!item.isSticky()) dismiss();
				}
			});
			track.addView(view);
		}
		mWindow = new PopupWindow(track, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
		// This stub always drops the popup below the anchor with showAsDropDown; the londatiga
		// library measures the space around the anchor and may show it above, with an arrow,
		// through showAtLocation.
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (mWindow != null) mWindow.dismiss();
	}

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}
}
