/*
 * Provides the form that creates, edits or copies an account in DbProvider.CONTENT_ACC_URI. The
 * type_transaction extra read in onCreate decides both how the form is filled and which write OK
 * performs. The chosen currency id and the color are kept in the content descriptions of btn_curr
 * and btn_color and read back when saving. The currency is picked from a provider-backed dialog,
 * and the color comes from ListColors as an activity result. A successful write returns RESULT_OK
 * and finishes, while failed checks show a toast and keep the form open.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.UUID;

/*
 * Activity for add or edit account
 */
public class EditAccountsActivity extends Activity implements View.OnClickListener{
    /**
     * Keys of the extras the caller sends. filldataforUpdate reads the record fields, and onCreate
     * reads the transaction type.
     */
    public static final String KEY_ID = "id";
	public static final String KEY_UID = "uid";
	public static final String KEY_DESCR = "descr";
	public static final String KEY_CURR_ID = "curr_id";
	public static final String KEY_CURR_DESCR = "curr_descr";
	public static final String KEY_LDESCR = "ldescr";
	public static final String KEY_TYPE_TRANSACTION = "type_transaction";
	/**
	 * Values of type_transaction. A copy fills the form like an update and saves it as a new
	 * account. Any other value leaves the form unfilled and makes OK do nothing.
	 */
	public static final int ID_UPDATE = 2;
	public static final int ID_INSERT = 1;
	public static final int ID_COPY = 3;
	/**
	 * Request code for ListColors. It shares the value 3 with ID_COPY, but the two are compared in
	 * separate places and never mixed.
	 */
	public static final int IDM_RETURN_COLOR = 3;
	/**
	 * Opaque ARGB default used when no color is given or a stored color cannot be parsed.
	 */
	public static final int ID_ACC_COLOR = 0xffbebebe;
	
	private int mTypeTransaction;
	private static final String TAG = "EditAccountsActivity";

	private EditText ed_descr;
    private EditText ed_ldescr;
    private Button btn_curr;
    private Button btn_color;
    
    /**
     * getCurrDialog reads column 0 (_id) and column 2 (char_code) by index, so this order matters.
     * The dialog lists long_descr.
     */
    private static final String[] curr_content = new String[] { "_id", "num_code",
        "char_code", "descr", "long_descr"};

    /**
     * id and uid are set only in filldataforUpdate, so for an insert they stay at 0 and null.
     */
    private Bundle extras;
    private long id;
    private String uid;

    private Resources mRES;
    private Common mCommon;

	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	    // Retrieve bundled data
	    extras = getIntent().getExtras();
	    // The intent must carry extras. A missing type reads as 0, which fills nothing and makes
	    // OK do nothing.
	    mTypeTransaction = extras.getInt(EditAccountsActivity.KEY_TYPE_TRANSACTION);
	    mRES = getResources();

    	setContentView(R.layout.acc_dialog);
        mCommon = new Common(this);

	    ed_descr = ((EditText) findViewById(R.id.edit_f_descr));
	    ed_ldescr = ((EditText) findViewById(R.id.edit_f_ldescr));
	    
	    btn_color = (Button) findViewById(R.id.button_f_color);
	    btn_color.setOnClickListener(this);
	    btn_curr = ((Button) findViewById(R.id.button_curr));
	    Button btn_ok = ((Button) findViewById(R.id.button_ok));
	    Button btn_cancel = ((Button) findViewById(R.id.button_cancel));
	    btn_curr.setOnClickListener(this);
	    btn_ok.setOnClickListener(this);
	    btn_cancel.setOnClickListener(this);
	    
	    if (mTypeTransaction==ID_INSERT) {
	    	filldataforInsert();
	    } else if (mTypeTransaction==ID_UPDATE || mTypeTransaction==ID_COPY) {
	    	filldataforUpdate();
	    }
    }

    // Fill data for insert new record
    private void filldataforInsert() {
    	// A null content description on btn_curr means no currency is chosen yet, and both save
    	// methods check for it.
    	ed_descr.setText(null);
    	btn_curr.setContentDescription(null);
    	btn_curr.setText(R.string.select_currency);
    	ed_ldescr.setText(null);
    	// The color is kept as a decimal string of the signed int, e.g. 0xffbebebe is stored as
    	// "-4276546".
    	btn_color.setContentDescription(String.valueOf(ID_ACC_COLOR));
    	btn_color.setBackgroundColor(ID_ACC_COLOR);
    }

    // Fill data for update record
    private void filldataforUpdate() {
        id = extras.getLong(KEY_ID);
        uid = extras.getString(KEY_UID);
        
    	ed_descr.setText(extras.getString(KEY_DESCR));
    	btn_curr.setText(extras.getString(KEY_CURR_DESCR));
    	btn_curr.setContentDescription(extras.getString(KEY_CURR_ID));
    	ed_ldescr.setText(extras.getString(KEY_LDESCR));
        
        // 0 is what getInt returns when the extra is absent, so both an absent extra and a stored
        // 0 show the default color.
        int color = extras.getInt("acc_color");
        if (color == 0) {
		    color = ID_ACC_COLOR;
		}
    	btn_color.setContentDescription(String.valueOf(color));
    	btn_color.setBackgroundColor(color);
    }

    // Request dialog to select currency
    private void getCurrDialog() {
    	// The dialog owns this cursor, which is closed in the dismiss listener below.
    	final Cursor curr_cursor = getContentResolver().query(DbProvider.CONTENT_CURR_URI, curr_content, null, null, null);
    	
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(mRES.getString(R.string.title_select_currency));
        builder.setCursor(curr_cursor, new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            	// which is the cursor row of the tapped item. Its _id becomes the stored currency
            	// id, and its char_code becomes the button text.
            	curr_cursor.moveToPosition(which);
            	btn_curr.setContentDescription(curr_cursor.getString(0));
            	btn_curr.setText(curr_cursor.getString(2));
            } 
        }, "long_descr"); 
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) {
            	
            } 
        }); 
        // Back cannot dismiss the dialog, so it closes only through a row or Cancel. The cursor is
        // closed when it does.
        builder.setCancelable(false);
        builder.show().setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
            	curr_cursor.close();
            }
        });

    }
    
	// Insert new record
	private void InsertRecord() {
		Toast toast; 
		String descr = ed_descr.getText().toString();
		// A description made only of whitespace counts as empty and blocks the save.
		if (descr.trim().length() == 0) {
			toast = Toast.makeText(this, R.string.toast_descr_null, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			CharSequence id_curr = btn_curr.getContentDescription();
			if (id_curr != null) {
				ContentValues values = new ContentValues();
				values.put("descr", descr);
				values.put("curr", id_curr.toString());
				values.put("long_descr", ed_ldescr.getText().toString());
				// Each insert gets a fresh uid, so a copy never takes over the source account's
				// uid even though filldataforUpdate loaded it.
				values.put("uid", String.valueOf(UUID.randomUUID()));
				values.put("synch", 1);

				// Parses back the string the form stored, e.g. "-4276546". A value that is not a
				// number falls back to the default color.
				String s_color = btn_color.getContentDescription().toString();
				int color = ID_ACC_COLOR;
				if (s_color != null) {
					try {
						color = (Integer.valueOf(s_color)).intValue();
					} catch (NumberFormatException e) {
						e.printStackTrace();
						color = ID_ACC_COLOR;
					}
				}
				values.put("acc_color", color);
				try {
					getContentResolver().insert(DbProvider.CONTENT_ACC_URI, values);
				} catch (Exception e) {
					Log.e(TAG, "Error InsertRecord()",e);
					toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					// Returning here skips setResult and finish, so the form stays open for
					// another try.
					return;
				}
            
				// Send RESULT_OK code to the caller to update list
				setResult(RESULT_OK);
				// Close dialog
				finish();
			} else {
				toast = Toast.makeText(this, R.string.toast_acc_curr_not_selected, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
    }

	// Update exist record
    private void UpdateRecord() {
    	Toast toast;
		String descr = ed_descr.getText().toString();
		if (descr.trim().length() == 0) {
			toast = Toast.makeText(this, R.string.toast_descr_null, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			CharSequence id_curr = btn_curr.getContentDescription();
			if (id_curr != null) {
				ContentValues values = new ContentValues();
				values.put("descr", descr);
				values.put("curr", id_curr.toString());
				values.put("long_descr", ed_ldescr.getText().toString());
				values.put("synch", 1);
				// A uid is generated only when the record has none. Otherwise the uid column is
				// left out of the update.
				if (uid == null || uid == "" || uid.length() == 0) {
					uid = String.valueOf(UUID.randomUUID());
					values.put("uid", uid);
				}
				String s_color = btn_color.getContentDescription().toString();
				int color = ID_ACC_COLOR;
				if (s_color != null) {
					try {
						color = (Integer.valueOf(s_color)).intValue();
					} catch (NumberFormatException e) {
						e.printStackTrace();
						color = ID_ACC_COLOR;
					}
				}
				values.put("acc_color", color);

				try {
					// Updates the single row whose _id came in the extras.
					getContentResolver().update(DbProvider.CONTENT_ACC_URI, values, "_id= ?", new String[]{String.valueOf(id)});
				} catch (Exception e) {
					Log.e(TAG, "Error UpdateRecord()",e);
					toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
						return;
				}
				// The account widget is refreshed after updates only, not after inserts.
				mCommon.updateWidgetACC();
				// Send RESULT_OK code to the caller to update list
				setResult(RESULT_OK);
				// Close dialog
				finish();
			} else {
				toast = Toast.makeText(this, R.string.toast_acc_curr_not_selected, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // OK button
        case R.id.button_ok:
        	// Copy and insert both create a new row. Any other type makes OK do nothing.
        	if (mTypeTransaction == ID_INSERT || mTypeTransaction == ID_COPY)
        		InsertRecord();
        	else if (mTypeTransaction == ID_UPDATE)
        		UpdateRecord();
        	break;
        // Select currency
        case R.id.button_curr:
        	getCurrDialog();
        	break;
        // Cancel button 
        case R.id.button_cancel:
			setResult(RESULT_CANCELED);
			// Close dialog
			finish();
        	break;
        // Change color
        case R.id.button_f_color:
		    Intent intent = new Intent();
		    intent.setClass(this, ListColors.class);
		    startActivityForResult(intent, IDM_RETURN_COLOR);
		    break;
        }
        
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 	super.onActivityResult(requestCode, resultCode, data);

	 	if (resultCode == RESULT_OK) {
	 		switch (requestCode) {
	 			case IDM_RETURN_COLOR:
	 				// ListColors returns the picked color as the int extra "acc_color", which is
	 				// stored the same way as the initial color.
	 				int color = data.getExtras().getInt("acc_color");
	 				btn_color.setContentDescription(String.valueOf(color));
	 				btn_color.setBackgroundColor(color);
				break;
	 		}
	 	}
	}
    
}
