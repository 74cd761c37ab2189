/*
 * Shows the top-level menu as a list whose rows come from MainMenuAdapter. Tapping a row starts
 * the matching sub-activity for a result, always with request code 1. A result code of 10 or more
 * from a sub-activity is passed up unchanged, together with its data, and this menu then finishes.
 * This lets a code returned from a deeper screen reach whichever activity opened the menu.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;

/**
 * Activity state showing the top level navigation menu.
 */
public class MainMenuActivity extends ListActivity {
	 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Codes below 10 leave the menu open, including RESULT_OK (-1) and RESULT_CANCELED (0).
	    // For example, a sub-activity returning 12 closes this menu and hands 12 back to its
	    // caller.
	    if (resultCode >= 10) {
	        setResult(resultCode, data);
	        finish();
	    }
		
	}
	
	/** Create menu and add menu entries / items. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        AppResources appRes = AppResources.getInstance(this);
        this.setTitle(appRes.getString("app_name"));
        
        setListAdapter(new MainMenuAdapter(this));     
    }
    
    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
    	
    	// Positions must match the row order produced by MainMenuAdapter; any position not listed
    	// here does nothing.
    	switch(position) {
			case 0: // Show
				startActivityForResult(new Intent(this, ShowMenuActivity.class), 1);
				break;
			case 1: // Search
				startActivityForResult(new Intent(this, SearchMenuActivity.class), 1);
				break;
			case 2: // New
				startActivityForResult( new Intent( this, NewMenuActivity.class), 1);
				break;
			case 3: // Map Material
				startActivityForResult(new Intent(this, MapMaterialActivity.class), 1);
				break;
			case 4: // Settings
				startActivityForResult(new Intent(this, SettingsMenuActivity.class), 1);
				break;					
			case 5: // About
	            startActivityForResult(new Intent(this, AboutActivity.class), 1);
				break;
		}
    }
    
    
    @Override
    protected void onResume() {
    	// Records this as the current activity each time it returns to the foreground.
    	AppState.currentActivity = this;
    	super.onResume();
    }

}
