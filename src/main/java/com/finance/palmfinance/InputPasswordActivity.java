/*
 * Shows a small untitled screen where the user enters a password twice and sends it back to the
 * calling activity. The caller passes the current password under "key_password", and it is put
 * into both fields. A checkbox switches the fields between numeric-only and free-text input. That
 * choice is saved at once in the default shared preferences under "use_only_pin", and
 * updateInputType reapplies it. OK returns the trimmed password only when both fields are
 * non-empty and equal. Cancel closes the screen without setting a result.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

public class InputPasswordActivity extends Activity implements View.OnClickListener {
	private EditText input_pass, confirm_pass;
	private Bundle extras;
	private SharedPreferences preferences;
	/**
	 * Mirrors the saved "use_only_pin" preference; it is read in onCreate and updated by the
	 * checkbox listener.
	 */
	private boolean use_pin;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.input_password_dialog);
    	preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to false, so free-text input is used until the user ticks the box.
		use_pin = preferences.getBoolean("use_only_pin", false);
    	Button btn_ok, btn_cancel;
    	btn_ok = (Button) findViewById(R.id.button_ok);
    	btn_cancel = (Button) findViewById(R.id.button_cancel);
    	input_pass = (EditText) findViewById(R.id.input_password);
    	confirm_pass = (EditText) findViewById(R.id.confirm_password);
    	btn_ok.setOnClickListener(this);
    	btn_cancel.setOnClickListener(this);
    	CheckBox check_use_pin = (CheckBox) findViewById(R.id.checkBox_use_pin);
        // The saved state is applied before the listener is attached, so starting the screen does
        // not rewrite the preference.
        check_use_pin.setChecked(use_pin);    
        check_use_pin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                use_pin = isChecked;
                SharedPreferences.Editor editor=preferences.edit();
	    		editor.putBoolean("use_only_pin", use_pin);
	    		// Saved immediately, so the mode is kept for later visits even if the user then
	    		// cancels.
	    		editor.commit();
	    		updateInputType();
            }
        });    
    	extras = getIntent().getExtras();
    	// The same value fills both fields, so pressing OK without editing passes the matching
    	// check and returns the old password, trimmed.
    	String old_password = extras.getString("key_password");
    	input_pass.setText(old_password);
    	confirm_pass.setText(old_password);
    	// Applies the input mode to the prefilled fields.
    	updateInputType();
    }
    
//  UPDATE TEXT FIELDS' INPUT TYPE (REGULAR TEXT, NUMERIC, ETC...)
    private void updateInputType() {
    	// Both fields always get the same input type, so the user types the confirmation the same
    	// way as the password.
    	if (use_pin) {
    		// NUMERIC PASSWORD if only on pin is used
    		input_pass.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    		confirm_pass.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);    		    		
    	} else {
    		// REGULAR PASSWORD if not only pin
    		input_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    		confirm_pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    	}
    	// Masking is reapplied after each input-type change, so both fields stay hidden in either
    	// mode.
    	input_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
    	confirm_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());    	    	
    }
        
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_ok:
			// CHECK IF PASSWORD FIELDS ARE OK, AND RETURN THE NEW PASSWORD TO THE CALLER
			String i_pass = input_pass.getText().toString().trim();
			String c_pass = confirm_pass.getText().toString().trim();			
			// All three failures show the same centred toast and keep the screen open.
			if(i_pass.length() == 0){
				// toast message
				Toast toast = Toast.makeText(this, R.string.toast_password_not_valid, Toast.LENGTH_SHORT);
				// place toast at the center of the screen
				toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
			} else if(c_pass.length() == 0){
				// toast message
				Toast toast = Toast.makeText(this, R.string.toast_password_not_valid, Toast.LENGTH_SHORT);
				// place toast at the center of the screen
				toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
			} else if(!i_pass.equals(c_pass)){
				// toast message
				Toast toast = Toast.makeText(this, R.string.toast_password_not_valid, Toast.LENGTH_SHORT);
				// place toast at the center of the screen
				toast.setGravity(Gravity.CENTER, 0, 0);
		        toast.show();
			} else {
				// return new password and close activity
				Intent i = new Intent();
	    		// The caller receives the trimmed text under the same key it sent.
	    		i.putExtra("key_password", i_pass);
	    		setResult(RESULT_OK, i);
	    		finish();
			}
			break;
		case R.id.button_cancel:
			// Without setResult the caller gets RESULT_CANCELED and no data.
			finish();
			break;
		}
	}
}
