/*
 * Lets the user enter or edit a currency's numeric code, character code and descriptions, and
 * saves it through the content resolver into the currency table. onCreate fills the form from the
 * intent extras according to the mode, then builds a map from currency code to symbol out of the
 * platform's locales. The fill button offers those codes in a dialog that writes the chosen code
 * and its symbol into the form. OK sends insert and copy to InsertRecord and update to
 * UpdateRecord; each validates the form and finishes with RESULT_OK only after a successful write.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Edits one currency. KEY_TYPE_TRANSACTION 1 inserts, 2 updates and 3 saves a copy as a new one.
 * Extras key KEY_CHARCODE is "curr_descr", but the column written is "char_code".
 */
public class EditCurrencyActivity extends Activity implements View.OnClickListener {
private static final String TAG = "EditCurrencyActivity";

public static final String KEY_NUMCODE = "numcode";
public static final String KEY_CHARCODE = "curr_descr";
public static final String KEY_DESCR = "descr";
public static final String KEY_LDESCR = "ldescr";
public static final String KEY_ID = "id";
public static final String KEY_UID = "uid";
public static final String KEY_TYPE_TRANSACTION = "type_transaction";

public static final int ID_INSERT=1;
public static final int ID_UPDATE=2;
public static final int ID_COPY=3;

private int mTypeTransaction;
private Bundle extras;

private EditText ed_numcode, ed_charcode,  ed_descr, ed_ldescr;
/**
 * Maps currency code to symbol. It is built once in onCreate and read only by fillCurrency.
 */
private HashMap<String, String> mCurrMapSymbol;

/**
 * Set only by filldataforUpdate. In copy mode they are loaded, but InsertRecord ignores them, so
 * the copy gets its own row and a new uid.
 */
private String uid;
private long id;


   protected void onCreate(Bundle savedInstanceState) 
    {  	    	
    	super.onCreate(savedInstanceState);    	
    	extras = getIntent().getExtras(); 
    	mTypeTransaction = extras.getInt(KEY_TYPE_TRANSACTION);
        setContentView(R.layout.curr_dialog); 
        ed_numcode = (EditText)  findViewById(R.id.edit_f_numcode);
        ed_charcode   = (EditText)  findViewById(R.id.edit_f_charcode);
        ed_descr = (EditText)  findViewById(R.id.edit_f_descr);
        ed_ldescr = (EditText)  findViewById(R.id.edit_f_ldescr);
        Button btn_ok = (Button) findViewById(R.id.button_ok);
        Button btn_cancel = (Button) findViewById(R.id.button_cancel);
        ImageButton btn_fill = (ImageButton) findViewById(R.id.btn_fill);
      
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_fill.setOnClickListener(this);
 
        if (mTypeTransaction == ID_INSERT) filldataforInsert();
        else if (mTypeTransaction == ID_UPDATE || mTypeTransaction == ID_COPY) filldataforUpdate();
        // Built after the form is filled; the fill button reads this map, so it must exist before
        // the dialog opens.
        mCurrMapSymbol = getAvailableCurrencies();
       
    }

    private void filldataforInsert()
    {    	 
    	    ed_numcode.setText("");
    	    ed_charcode.setText("");
    	    ed_descr.setText("");
    	    ed_ldescr.setText("");
        
    }
    
    /**
     * Used for both update and copy. A missing string extra gives null, which setText shows as an
     * empty field.
     */
    private void filldataforUpdate()
    {    	 
    	    id = extras.getLong(KEY_ID);
    	    uid = extras.getString(KEY_UID);
    	    ed_numcode.setText(extras.getString(KEY_NUMCODE));
    	    ed_charcode.setText(extras.getString(KEY_CHARCODE));
    	    ed_descr.setText(extras.getString(KEY_DESCR));
    	    ed_ldescr.setText(extras.getString(KEY_LDESCR));
    	    
    }
    
    /**
     * Checks the character code first, then the description; each empty or whitespace-only value
     * shows its own toast and keeps the screen open. The numeric code and long description may be
     * empty. On success the row is inserted with a random UUID and synch set to 1, and the
     * activity finishes with RESULT_OK and no extras.
     */
    private void InsertRecord() {     
        // create new record
    	    
    	    String numcode = ed_numcode.getText().toString();
    	    
    	    String charcode = ed_charcode.getText().toString();
          	
        	if (charcode.trim().length() == 0)
    	    {
        		 Toast toast = Toast.makeText(this, R.string.toast_charcode_null, Toast.LENGTH_SHORT);  
                 toast.setGravity(Gravity.CENTER, 0, 0);  
                 toast.show();        		 
         	   }
        	else {
        		
        	        String descr = ed_descr.getText().toString();
                           	
            		if (descr.trim().length() == 0)
        	          {
            		    Toast toast = Toast.makeText(this, R.string.toast_descr_null, Toast.LENGTH_SHORT);  
                        toast.setGravity(Gravity.CENTER, 0, 0);  
                        toast.show();        		 
             	      }        		
        	
                  else 
        
        	           {
                
                             ContentValues cValues = new ContentValues();
                             cValues.put("num_code", numcode);
                             cValues.put("char_code", charcode);
                             cValues.put(KEY_DESCR, descr);   	 
                             cValues.put("long_descr", ed_ldescr.getText().toString());   
                             cValues.put(KEY_UID,  String.valueOf(UUID.randomUUID()));
                             cValues.put("synch", 1); 
                     // Any exception from the insert shows an error toast and leaves the form open
                     // for another try.
                     try {
                              getContentResolver()
                               .insert(DbProvider.CONTENT_CURR_URI, cValues );
                     } catch (Exception e) {
                    	Log.e(TAG, "Error InsertRecord()", e);
                         Toast toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);  
                         toast.setGravity(Gravity.CENTER, 0, 0);  
                         toast.show();
                       return;
                    }
                     setResult(RESULT_OK);
                     finish();
        	
        	            }
               
        	   }    	  
    }

    /**
     * Applies the same two checks as InsertRecord, then updates the row whose _id equals id. The
     * uid is written only when the row had none.
     */
    private void UpdateRecord() {     
        // update existing record
             	    
    	String numcode = ed_numcode.getText().toString();
	    
	    String charcode = ed_charcode.getText().toString();
     	
    	if (charcode.trim().length() == 0)
	    {
      	    Toast toast = Toast.makeText(this, R.string.toast_charcode_null, Toast.LENGTH_SHORT);  
            toast.setGravity(Gravity.CENTER, 0, 0);  
            toast.show();        		 
         	   }
    	else {
    			String descr = ed_descr.getText().toString();
                   	
        		if (descr.trim().length() == 0)
    	          {
        		    Toast toast = Toast.makeText(this, R.string.toast_descr_null, Toast.LENGTH_SHORT);  
                    toast.setGravity(Gravity.CENTER, 0, 0);  
                    toast.show();        		 
         	      }
        		
              else {
            
        ContentValues cValues = new ContentValues();
        cValues.put("num_code", numcode);
        cValues.put("char_code", charcode);          	 
        cValues.put(KEY_DESCR, ed_descr.getText().toString());
        cValues.put("long_descr", ed_ldescr.getText().toString());  
        cValues.put("synch", 1); 
        
        // A row without a uid gets one on its first save.
        if (uid == null || uid == "" || uid.length() == 0) {
       	 uid = String.valueOf(UUID.randomUUID());
       	 cValues.put(KEY_UID, uid);
          }
                         
        try {
                 getContentResolver()
                .update(DbProvider.CONTENT_CURR_URI, cValues, "_id = ?", new String[] { String.valueOf(id) } );
        } catch (Exception e) {
        	Log.e(TAG, "Error UpdateRecord()", e);
             Toast toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);  
             toast.setGravity(Gravity.CENTER, 0, 0);  
             toast.show();
             return;
        }
         setResult(RESULT_OK);
         finish();
    	  }
    	}
    }
    
    public void onClick(View v) {
    	int id = v.getId();
    	
    	if (id == R.id.button_ok)
    	{
    		// Copy mode saves through the insert path, so the source row is left untouched.
    		if (mTypeTransaction == ID_INSERT || mTypeTransaction == ID_COPY)
    		                           InsertRecord();
    		else if (mTypeTransaction == ID_UPDATE)
    			                      UpdateRecord();
    	}
    	else if (id == R.id.button_cancel) {
    		setResult(RESULT_CANCELED);
    		finish();
    	}
    	else if (id == R.id.btn_fill) {
    		 fillCurrency();
    	}
    	
     }
    
   /**
    * Lists every code in the map in alphabetical order. Picking one sets the character code and
    * puts that currency's symbol into the description field, for example "USD" with a symbol such
    * as "$". Cancel closes the dialog without changes, and the back key cannot dismiss it.
    */
   private void fillCurrency() {    	           
       ArrayList<String> list = new ArrayList<String>();
       for (String code: mCurrMapSymbol.keySet()) {          
          list.add(code);
       }
       Collections.sort(list);
       final String[] currs = list.toArray(new String[list.size()]);   
       final AlertDialog.Builder builder = new AlertDialog.Builder(this);
       builder.setTitle(R.string.select_currency);
       builder.setItems(currs, new DialogInterface.OnClickListener() {                  
         public void onClick(DialogInterface dialog, int item){
    	      ed_charcode.setText(currs[item]);
    	      ed_descr.setText(mCurrMapSymbol.get(currs[item]));
    	            	      
    	      }
          });
                     
         builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener()
                   {
                     public void onClick(DialogInterface dialog, int id)
                         {
                           return; 
                         }
                   });
         builder.setCancelable(false);                               
         builder.show();
    }
   
   /**
    * For each installed locale, asks Currency for that locale's currency. Locales for which
    * Currency.getInstance throws IllegalArgumentException are logged and skipped. getSymbol()
    * returns the symbol as shown in the device's default locale, not in loc, so locales that share
    * a currency write the same value under the same key.
    */
   private HashMap<String, String> getAvailableCurrencies() {
	    Locale[] locs = Locale.getAvailableLocales();
	    HashMap<String, String> currSyms = new HashMap<String, String>();

	    for (Locale loc : locs) {
	    	String ccode;
	    	String csymbol;
	        try {
	        	ccode = Currency.getInstance( loc ).getCurrencyCode();
	            csymbol = Currency.getInstance( loc ).getSymbol();
	           
	        } catch( IllegalArgumentException e ) {
	        	Log.e(TAG, "Error getAvailableCurrencies()", e);
	            continue;
	        }
	  
	        currSyms.put(ccode, csymbol);
	        
	    }
	    return currSyms;
	}
  

}
