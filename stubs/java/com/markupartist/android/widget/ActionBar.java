/*
 * Stand-in for the markupartist ActionBar widget (com.markupartist.android.widget.ActionBar), which
 * no package registry serves. A small working replacement written from the app's calls: a bar with a
 * clickable title and image buttons for its actions, in the order they are added.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ActionBar extends LinearLayout {

	private final Button mTitleView;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
		mTitleView = new Button(context);
		mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		addView(mTitleView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setTitle(CharSequence title) {
		mTitleView.setText(title);
		mTitleView.setVisibility(View.VISIBLE);
	}

	public void setOnTitleClickListener(OnClickListener listener) {
		mTitleView.setOnClickListener(listener);
	}

	/** Drops the title button, leaving the bar to its actions. */
	public void clearTitleAction() {
		mTitleView.setOnClickListener(null);
		mTitleView.setVisibility(View.GONE);
	}

	public void addAction(final Action action) {
		final ImageButton button = new ImageButton(getContext());
		button.setImageResource(action.getDrawable());
		button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				action.performAction(button);
			}
		});
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, action.getWeight()));
	}

	public interface Action {
		public int getDrawable();
		public void performAction(View view);
		public float getWeight();
	}
}
