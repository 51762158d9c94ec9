/*
 * Compound view that inflates a layout holding a text field and an image button into itself and
 * makes the button empty the field when clicked.
 */
package com.finance.palmfinance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ClearableButtonText extends LinearLayout {
	EditText edittext;
	ImageButton clearButton;


	  public ClearableButtonText(Context context, AttributeSet attrs){
	    super(context,attrs);
	    LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // attachToRoot true adds the inflated children to this LinearLayout, which is why
	    // findViewById on this view finds them.
	    li.inflate(R.layout.clearable_button_text, this,true);

	    // Get references to the clear button and text field inside the layout
	    edittext = (EditText)findViewById(R.id.edittext);
	    clearButton = (ImageButton)findViewById(R.id.imageButton);

	    hookupButton();
	  }

	  private void hookupButton() {
	    clearButton.setOnClickListener(new OnClickListener() {
	      @Override
	      public void onClick(View v) {
	        edittext.setText("");
	      }
	    });
	  }
}
