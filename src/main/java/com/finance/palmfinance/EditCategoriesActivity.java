/*
 * Edits one row of the categories table, either as a category or as a group according to the
 * is_group extra, in insert or update mode according to type_transaction. onCreate wires the
 * buttons and fills the form from the launching intent. OK routes to InsertRecord or UpdateRecord,
 * which validate the form, write through the content resolver and finish with a result. The parent
 * group id and the chosen color are kept in the content descriptions of the parent and color
 * buttons, so the dialog, the result handler and the save methods all share state through those
 * two views. Picking a parent can launch this same activity to add a group, and the row id it
 * returns becomes the parent.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class EditCategoriesActivity extends Activity implements View.OnClickListener {
private static final String TAG = "EditCategoriesActivity";

public static final String KEY_DESCR = "descr";
public static final String KEY_LDESCR = "ldescr";
public static final String KEY_ID = "id";
public static final String KEY_UID = "uid";
public static final String KEY_IS_GROUP = "is_group";
public static final String KEY_TYPE_TRANSACTION = "type_transaction";
public static final String KEY_PARENT = "parent";
public static final String KEY_PARENT_DESCR= "parent_descr";
public static final String KEY_INOUT = "in_out";

/**
 * Values of the type_transaction extra that onCreate and onClick compare against. Any other value
 * leaves the form unfilled and makes OK do nothing.
 */
public static final int ID_INSERT=1;
public static final int ID_UPDATE=2;
/**
 * Default category color as an ARGB int. It is stored as decimal text in the color button's
 * content description, so it round-trips as "-4276546" through String.valueOf and Integer.valueOf.
 */
public static final int ID_CAT_COLOR = 0xFFBEBEBE;

/**
 * Request codes for the add-group and color-picker sub-activities. Voice requests use their button
 * ids as request codes instead, so these values must differ from those ids for onActivityResult to
 * tell the results apart.
 */
public static final int IDM_INSERT_GROUP=3;
public static final int IDM_RETURN_COLOR=4;

/**
 * Insert or update mode, read once in onCreate.
 */
private int mTypeTransaction;
/**
 * Kept so the fill methods can read the launch values after onCreate.
 */
private Bundle extras;
/**
 * Holds the group list behind the parent dialog. It stays open after the dialog so the item
 * handler and the requery after adding a group can use it. Each time the dialog opens, this field
 * is closed and replaced, and it is closed when the activity is destroyed.
 */
private Cursor cat_cursor; 

private EditText ed_descr, ed_ldescr;
private Button btn_parent, btn_color;
/**
 * Set only by filldataforUpdate. UpdateRecord matches the row on id and uses uid to decide whether
 * a new UUID must be written.
 */
private String uid;
private long id;
/**
 * True when editing a group: the color row is hidden, no parent is required and parent is saved as
 * 0.
 */
private boolean is_group;

private Resources mRES;

   protected void onCreate(Bundle savedInstanceState) 
    {  	    	
    	super.onCreate(savedInstanceState);    	
    	// The extras are used without a null check, so this screen expects to be launched with
    	// them.
    	extras = getIntent().getExtras(); 
    	mTypeTransaction = extras.getInt(KEY_TYPE_TRANSACTION);
    	is_group = extras.getBoolean(KEY_IS_GROUP);
    	mRES = getResources();
        setContentView(R.layout.cat_dialog); 
   
        ed_descr   = (EditText)  findViewById(R.id.edit_f_descr);  
        ed_ldescr  = (EditText)  findViewById(R.id.edit_f_ldescr);
        Button btn_ok = (Button) findViewById(R.id.button_ok);
        Button btn_cancel = (Button) findViewById(R.id.button_cancel);
        ImageButton btn_sp_descr = (ImageButton) findViewById(R.id.button_sp_descr);
        ImageButton btn_sp_ldescr = (ImageButton) findViewById(R.id.button_sp_ldescr);
       btn_parent = (Button) findViewById(R.id.button_parent);
       btn_color = (Button) findViewById(R.id.button_f_color);
           
      
        btn_color.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_sp_descr.setOnClickListener(this); 
        btn_sp_ldescr.setOnClickListener(this); 
        btn_parent.setOnClickListener(this);
             
        
        // Groups carry no color, so the whole color row is hidden and the title switches to the
        // group title.
        if (is_group) {
            LinearLayout l_color = (LinearLayout) findViewById(R.id.linearLayout_group_color);
            l_color.setVisibility(View.GONE);
        	setTitle(R.string.title_group_cat);
        }
        if (mTypeTransaction == ID_INSERT) filldataforInsert();
        else if (mTypeTransaction == ID_UPDATE) filldataforUpdate();
       
    }

    /**
     * For a category, preselects the parent id passed by the caller. A parent of 0, which is also
     * what getInt returns when the extra is absent, shows the "select group" prompt, and
     * InsertRecord later refuses to save it.
     */
    private void filldataforInsert()
    {    	 
    	    ed_descr.setText("");
    	    ed_ldescr.setText("");
      	    if (!is_group) {
    	    	       	    	
             int parent = extras.getInt(KEY_PARENT);
    	     // The numeric id is kept as text here so the save methods can parse it back.
    	     btn_parent.setContentDescription(String.valueOf(parent));
    	     if (parent == 0)
    	          btn_parent.setText(R.string.select_group);
    	     else
    	    	  btn_parent.setText(extras.getString(KEY_PARENT_DESCR));
    	     // Starts from the default color so that saving without opening the color picker still
    	     // stores a value.
    	     btn_color.setContentDescription(String.valueOf(ID_CAT_COLOR));
    	     btn_color.setBackgroundColor(ID_CAT_COLOR);
 
    	}
    	
    }
    
    /**
     * Loads the row being edited from the extras. A missing "cat_color" extra and a stored 0 both
     * read as 0 and are replaced by the default color.
     */
    private void filldataforUpdate()
    {    	 
    	    id = extras.getLong(KEY_ID);
    	    uid = extras.getString(KEY_UID);
    	    ed_descr.setText(extras.getString(KEY_DESCR));
    	    ed_ldescr.setText(extras.getString(KEY_LDESCR));
    	    // In update mode the parent id arrives as a string, unlike the int read in insert
    	    // mode. Either way it ends up as text that the save methods parse back to an int.
    	    btn_parent.setContentDescription(extras.getString(KEY_PARENT));
   	        btn_parent.setText(extras.getString(KEY_PARENT_DESCR));
   	        
            int color = extras.getInt("cat_color"); 	        
   	        
   	        if (color == 0) color = ID_CAT_COLOR;
     	    
    	    btn_color.setContentDescription(String.valueOf(color));
    	    btn_color.setBackgroundColor(color);
    	    
    }
    
    /**
     * Validates the form and inserts a new row. A description that is empty or only whitespace
     * shows a toast and keeps the screen open. A category whose parent text fails to parse or
     * parses to 0 is refused the same way: "12" saves parent 12, while "abc" logs the error,
     * becomes 0 and is refused.
     */
    private void InsertRecord() {     
        // create new record
    	
    	    String descr = ed_descr.getText().toString();   	    
                        	
        	if (descr.trim().length() == 0)
    	       {
        		 Toast toast = Toast.makeText(this, R.string.toast_descr_null, Toast.LENGTH_SHORT);  
                 toast.setGravity(Gravity.CENTER, 0, 0);  
                 toast.show();        		 
         	    }    	
         	else 
         	   {   
         		int parent = 0;
            
        			
         	    if (!is_group) {
      	         CharSequence ch_parent = btn_parent.getContentDescription(); 
      	         if (ch_parent != null) {
      	    		try {
      	    			parent = Integer.valueOf(ch_parent.toString());
      				} catch (NumberFormatException e) {
      					parent=0;
      			    	Log.e(TAG, "Error UpdateRecord()", e);
      				}       	    	            	    		 
      	        }       	        
      	        if (parent==0) {
                 	 Toast toast = Toast.makeText(this, R.string.warning_group_not_selected, Toast.LENGTH_SHORT);  
                     toast.setGravity(Gravity.CENTER, 0, 0);  
                     toast.show();
                     return;
                }       	   
         	    }
         			      	   
         	   
         		   
         		// Groups are saved with parent 0. Every new row gets a fresh random UUID and synch
         		// set to 1.
         		ContentValues cValues = new ContentValues();
                cValues.put(KEY_DESCR, descr);   	 
                cValues.put("long_descr", ed_ldescr.getText().toString());
                cValues.put(KEY_IS_GROUP, is_group); 
                cValues.put(KEY_PARENT, parent);     
                cValues.put(KEY_UID,  String.valueOf(UUID.randomUUID()));
                cValues.put("synch", 1);            
                long rowID;
                
                // A non-numeric color text falls back to the default color instead of aborting the
                // save.
                if (!is_group) {  //initialize cat color
            		 String s_color = btn_color.getContentDescription().toString();
                     int color = ID_CAT_COLOR;
                     if (s_color != null ) {
        		         try {
        			           color = Integer.valueOf(s_color);
        		         } catch (NumberFormatException e) {
        			               e.printStackTrace();
        			               color = ID_CAT_COLOR;
        		            } 
                     }
            		cValues.put("cat_color", color);
            	}
                 // Any exception from the insert, or from parsing the returned Uri, shows an error
                 // toast and leaves the form open for another try.
                 try {
                	Uri new_uri = getContentResolver()
                    		   .insert(DbProvider.CONTENT_CAT_URI, cValues );
                    rowID = ContentUris.parseId(new_uri);
                } catch (Exception e) {
                	Log.e(TAG, "Error InsertRecord()", e);
                	 Toast toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);  
                     toast.setGravity(Gravity.CENTER, 0, 0);  
                     toast.show();
                   return;
                }
                // The new row id is returned under KEY_ID. The add-group path in onActivityResult
                // reads it to select the new group as the parent.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(KEY_ID, rowID);
                setResult(RESULT_OK,returnIntent);                
                finish();
         	   }
    }

   /**
    * Applies the same validation as InsertRecord, then updates the row whose _id equals id.
    * is_group is not written, so a row keeps its kind. The uid is written only when the row had
    * none, which leaves existing uids unchanged.
    */
   private void UpdateRecord() {     
        // update existing record
    	
    	    String descr = ed_descr.getText().toString();
                        	
        	if (descr.trim().length() == 0)
    	       {
        		 Toast toast = Toast.makeText(this, R.string.toast_descr_null, Toast.LENGTH_SHORT);  
                 toast.setGravity(Gravity.CENTER, 0, 0);  
                 toast.show();        		 
         	   }    	
         	else {
         		int parent = 0;
         	    if (!is_group) {
      	            CharSequence ch_parent = btn_parent.getContentDescription(); 
      	            if (ch_parent != null) {
      	    		      try {
      		       			     parent = Integer.valueOf(ch_parent.toString());
      		    		  } catch (NumberFormatException e) {
      		    			 parent=0;
      		    			 Log.e(TAG, "Error UpdateRecord()", e);
      		    		  }       	    	            	    		 
      		        }       	        
      	            if (parent==0) {
                       	 Toast toast = Toast.makeText(this, R.string.warning_group_not_selected, Toast.LENGTH_SHORT);  
                           toast.setGravity(Gravity.CENTER, 0, 0);  
                           toast.show();
                           return;
                      }       	   
         	   }         	   
         				           			      	   
         	   
         	ContentValues cValues = new ContentValues();
            cValues.put(KEY_DESCR, descr);   	 
            cValues.put("long_descr", ed_ldescr.getText().toString());  
            cValues.put("synch", 1);            
            cValues.put(KEY_PARENT, parent);
            if (!is_group) {//set cat color
            		String s_color = btn_color.getContentDescription().toString();
                    int color = ID_CAT_COLOR;
                    if (s_color != null ) {
        		       try {
        			           color = Integer.valueOf(s_color);
	        		    } catch (NumberFormatException e) {
	        		     e.printStackTrace();
        			     color = ID_CAT_COLOR;
        		         } 
            		}
            		cValues.put("cat_color", color);
            }
            // A row that reached this screen without a uid gets one on its first save.
            if (uid == null || uid == "" || uid.length() == 0) {
           	 uid = String.valueOf(UUID.randomUUID());
           	 cValues.put(KEY_UID, uid);
            }            
            
         		   
                 try {
                     getContentResolver()
                    		   .update(DbProvider.CONTENT_CAT_URI, cValues, "_id = ?", new String[] { String.valueOf(id) } );
                 } catch (Exception e) {
                     Log.e(TAG, "Error  UpdateRecord()", e);
                     Toast toast = Toast.makeText(this, "Error writing to database!", Toast.LENGTH_LONG);  
                     toast.setGravity(Gravity.CENTER, 0, 0);  
                     toast.show();
                     return;
                 }
                 // No extras are returned here; the caller only learns that the update succeeded.
                 setResult(RESULT_OK);
                 finish();
         	   }
    }
    
    /**
     * Dispatches each button press. OK does nothing when the mode is neither insert nor update.
     */
    public void onClick(View v) {
    	int id = v.getId();
    	
    	if (id == R.id.button_ok)
    	{
    		if (mTypeTransaction == ID_INSERT)
    		                           InsertRecord();
    		else if (mTypeTransaction == ID_UPDATE)
    			                      UpdateRecord();
    	}
    	else if (id == R.id.button_cancel) {
    		setResult(RESULT_CANCELED);
    		finish();
    	}   	
    	else if (id == R.id.button_sp_descr) {
    	          // The button id doubles as the request code, so onActivityResult knows which
    	          // field should receive the recognized text.
    	          startVoiceRecognitionActivity(R.id.button_sp_descr);
        }	
    	else if (id == R.id.button_sp_ldescr) {
            startVoiceRecognitionActivity(R.id.button_sp_ldescr);
    	}	
    	else if (id == R.id.button_parent) {
              getCatDialog(); 
          }  
    	else if (id == R.id.button_f_color) {
              Intent setintent = new Intent();
  		      setintent.setClass(this, ListColors.class);  
              startActivityForResult(setintent, IDM_RETURN_COLOR);
          } 
     }
          
          
    	    /**
    	     * Checks that some activity handles speech recognition before launching, because
    	     * starting an intent with no handler throws ActivityNotFoundException. When none is
    	     * installed, a toast is shown instead.
    	     */
    	    private void startVoiceRecognitionActivity(int id) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Asks for a single result, so the joining step in onActivityResult yields one phrase.
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // The recognizer reads the language as a tag string such as "en-US".
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toString().replace('_', '-'));
            startActivityForResult(intent, id);
        } else {
            Toast toast = Toast.makeText(this, R.string.toast_voice_not_installed, Toast.LENGTH_SHORT);  
            toast.setGravity(Gravity.CENTER, 0, 0);  
            toast.show();
        }
    	}
          
      @Override
      protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        // Fill the text fields with the recognized speech, the new group or the chosen color
        super.onActivityResult(requestCode, resultCode, data);
        
        // A canceled or failed sub-activity changes nothing on the form.
        if (resultCode == RESULT_OK) {
        if (requestCode == R.id.button_sp_descr) {
        	    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        	    // Joins the returned matches without separators. With one result requested, this
        	    // is just that match.
        	    StringBuilder sb = new StringBuilder();
                for(String str: matches) {
             	      sb.append(str);
                }
                ed_descr.setText(sb);
        }
        else if (requestCode == R.id.button_sp_ldescr) {
        	    ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        	    StringBuilder sb = new StringBuilder();
                for(String str: matches) {
             	      sb.append(str);
                }
                 ed_ldescr.setText(sb);
        }        
        else if (requestCode == IDM_INSERT_GROUP) {        	
        	Common mCommon;
        	long rowID = 0;
        	if (cat_cursor != null) {
        		cat_cursor.requery();
        	    if (cat_cursor.getCount()>0) {            			
    		        Bundle extras = data.getExtras();
    		        rowID = extras.getLong(KEY_ID);
    		        if (rowID > 0) {
    		        	btn_parent.setContentDescription(String.valueOf(rowID));
    		        	mCommon = new Common(EditCategoriesActivity.this);
    		        	btn_parent.setText(mCommon.getFieldValue(DbProvider.CONTENT_CAT_URI, KEY_DESCR, String.valueOf(rowID)));  		        	
    		        }
        	     }
        	   }
        	}
               
          else if (requestCode == IDM_RETURN_COLOR) {  //returns from ListColors
          // The color is kept as decimal text for the save methods and also shown as the button
          // background.
          int color;
      	  Bundle extras = data.getExtras();
      	  color = extras.getInt("cat_color");
      	  btn_color.setContentDescription(String.valueOf(color));
	      btn_color.setBackgroundColor(color);
          }
      }   	   
     }
      
   
    /**
     * Shows a dialog listing the groups and closes the previous cursor before replacing it. The
     * full SELECT is passed as the selection string, with "1" bound to is_group, so the list holds
     * groups sorted by description.
     */
    private void getCatDialog(){
    	   String query = "Select * from " +
                   "ref_categories" + 	               
                   " where " + KEY_IS_GROUP + " = ?" +
                   " Order by " + KEY_DESCR;
    	   
    	   ContentResolver cr = getContentResolver();      
           if (cat_cursor != null) cat_cursor.close();
           cat_cursor = cr.query(DbProvider.CONTENT_OPER_QUERY, null, query, new String[]{"1"}, null);
         
           AlertDialog.Builder builder = new AlertDialog.Builder(this);
           
           builder.setTitle(mRES.getString(R.string.title_select_category));
           // The list shows the descr column. Tapping a row moves the shared cursor to that row
           // and copies its _id and descr onto the parent button.
           builder.setCursor(cat_cursor, new DialogInterface.OnClickListener() {          
           public void onClick(DialogInterface dialog, int item) {        	   
        	   cat_cursor.moveToPosition(item);
        	   btn_parent.setContentDescription(cat_cursor.getString(cat_cursor.getColumnIndex("_id")));  
               btn_parent.setText(cat_cursor.getString(cat_cursor.getColumnIndex(KEY_DESCR)));
        	   
         }
       }, KEY_DESCR);
           
           // Cancel only closes the dialog and leaves the current parent unchanged.
           builder.setNegativeButton(R.string.btn_cancel,  new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
           }
        });
           
           // Add opens this same activity to insert a new group with parent 0. Its result comes
           // back under IDM_INSERT_GROUP.
           builder.setPositiveButton(R.string.menu_add, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
        	   Intent setintent = new Intent();
     		   setintent.setClass(EditCategoriesActivity.this, EditCategoriesActivity.class);  
     		   setintent.putExtra(KEY_TYPE_TRANSACTION, ID_INSERT);
     	       setintent.putExtra(KEY_IS_GROUP, true); 
     	       setintent.putExtra(KEY_PARENT, 0);
                startActivityForResult(setintent, IDM_INSERT_GROUP);   
           }
        });
          // The back key cannot dismiss the dialog, so the user must pick a group, cancel or add
          // one.
          builder.setCancelable(false);  
          builder.show();
    }

    @Override
    protected void onDestroy() {
    	if (cat_cursor != null) cat_cursor.close();
    	super.onDestroy();
    }
    
                
          
}
