/*
 * Shows a list of named colours, each row with a swatch, and returns the tapped colour to the
 * caller. Two parallel arrays of 23 colour values and 23 names are filled in onCreate. updateList
 * turns them into SimpleAdapter rows, using a custom binder that paints the swatch. A tap returns
 * colors[position] under both "acc_color" and "cat_color", so one picker serves either caller.
 */
package com.finance.palmfinance;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ListColors extends ListActivity {	
	private int[] colors;
	private String[] color_names;
	private String COLOR_ID = "color_id", COLOR_NAME = "color_name";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.color_list);
        Resources res = getResources();
        // The first entry is a literal ARGB value, paired with the localised default name. The
        // rest are platform constants or app colour resources.
        colors = new int[] { 
        		0xffbebebe,
        		Color.WHITE,
        		Color.BLUE,
        		Color.GREEN,
        		Color.RED,
        		Color.CYAN,
        		Color.MAGENTA,
        		Color.YELLOW,
        		res.getColor(R.color.RGB_brick),
        		res.getColor(R.color.RGB_light_blue),
        		res.getColor(R.color.RGB_orange),
        		res.getColor(R.color.RGB_burnt_orange),
        		res.getColor(R.color.RGB_lime),
        		res.getColor(R.color.RGB_mustard),
        		res.getColor(R.color.RGB_grass),
        		res.getColor(R.color.RGB_pink),
        		res.getColor(R.color.RGB_pale_pink),
        		res.getColor(R.color.RGB_royal_blue),
        		res.getColor(R.color.RGB_russet),
        		res.getColor(R.color.RGB_saffron),
        		res.getColor(R.color.RGB_saumon),
        		res.getColor(R.color.RGB_titan),
        		res.getColor(R.color.RGB_vermilion) };
        		
        // Must match colors index for index, because updateList reads color_names[i] for every i
        // below colors.length.
        color_names = new String[] { 
        		res.getString(R.string.color_default),
        		"WHITE",
        		"BLUE",
        		"GREEN",
        		"RED",
        		"CYAN",
        		"MAGENTA",
        		"YELLOW",
        		"BRICK",
        		"LIGHT BLUE",
        		"ORANGE",
        		"BURNT ORANGE",
        		"LIME",
        		"MUSTARD",
        		"GRASS",
        		"PINK",
        		"PALE PINK",
        		"ROYAL BLUE",
        		"RUSSET",
        		"SAFFRON",
        		"SAUMON",
        		"TITAN",
        		"VERMILION" };				
        updateList();
    }
    
    private void updateList(){
    	ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    	for(int i=0; i < colors.length; i++){
    		Map<String, Object> m = new HashMap<String, Object>();
    		m.put(COLOR_NAME, color_names[i]);
    		// The colour int is stored as a decimal string. For example, Color.WHITE (0xffffffff)
    		// becomes "-1", which the binder parses back to -1.
    		m.put(COLOR_ID, String.valueOf(colors[i]));
    		data.add(m);
    	}    	
    	// fields to map
        String[] from = {COLOR_NAME, COLOR_ID};
        // resources to map
        int[] to = { R.id.textColor_name, R.id.textColor_id };        
        // fill in the list
        SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.color_item, from, to);
//      Use a custom ViewBinder to set the background color of the color text view
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {            
        	// Returning false for the name view lets SimpleAdapter set its text the default way.
        	// Returning true for the swatch view stops the number from being shown as text.
        	public boolean setViewValue(View view, Object data, String textRepresentation) {
        		boolean result = false;
        		if (view.getId() == R.id.textColor_id) {        			
        			TextView color_text = (TextView)view;        			
        			try{
        				int color = Integer.valueOf(textRepresentation);
        				color_text.setBackgroundColor(color);
        				result = true;
        			} catch(NumberFormatException e) {
        				e.printStackTrace();
        			}        			
        		}
        		return result;
			}        	
        });        
        ListView lw = getListView();
        lw.setAdapter(adapter);
        registerForContextMenu(lw);    	
    }
    
//  ACTIONS ON LIST CLICK   
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id){
    	super.onListItemClick(l, v, position, id);
    	Intent intent = new Intent();
		// Rows were built in array order, so the list position indexes colors directly.
		intent.putExtra("acc_color", colors[position]);
		intent.putExtra("cat_color", colors[position]);
		setResult(Activity.RESULT_OK, intent);
		finish();
    }    
}
