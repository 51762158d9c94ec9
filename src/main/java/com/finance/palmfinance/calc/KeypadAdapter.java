/*
 * Supplies a grid with one Button per KeypadButton constant, in declaration order. Each button
 * shows the key's text and carries the key as its tag, so one shared listener can tell which key
 * was pressed from the clicked view. Recycled views get all three of text, tag and listener set
 * again.
 */
package com.finance.palmfinance.calc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

/**
 * One Button per KeypadButton, tagged with its key. Clicks go to the listener given by
 * setOnButtonClickListener.
 */
public class KeypadAdapter extends BaseAdapter {
	private Context mContext;
	private View.OnClickListener mOnButtonClick;
	private KeypadButton[] mButtons = KeypadButton.values();

	public KeypadAdapter(Context c) {
		mContext = c;
	}

	public void setOnButtonClickListener(View.OnClickListener listener) {
		mOnButtonClick = listener;
	}

	public int getCount() {
		return mButtons.length;
	}

	public Object getItem(int position) {
		return mButtons[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Button btn;
		if (convertView == null) {
			btn = new Button(mContext);
		} else {
			btn = (Button) convertView;
		}
		KeypadButton keypadButton = mButtons[position];
		btn.setText(keypadButton.getText());
		btn.setTag(keypadButton);
		// The listener is read each time a view is bound, so setOnButtonClickListener has to be
		// called before the grid builds its buttons, or those buttons keep the earlier value.
		btn.setOnClickListener(mOnButtonClick);
		return btn;
	}
}
