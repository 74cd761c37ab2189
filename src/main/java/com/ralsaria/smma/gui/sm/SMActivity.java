/*
 * Lists routes through RouteListAdapter, turns a click into a selection in PurchaseManager, and
 * then redraws the list so the new selection shows.
 */
package com.ralsaria.smma.gui.sm;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.model.data.PurchaseManager;
import com.ralsaria.smma.core.services.AppResources;

/**
 * Shows the list of routes and selects the clicked entry.
 */
public class SMActivity extends ListActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(AppResources.getInstance(this).getString("MenuShowCHMobile"));
        Intent i = getIntent();
        if (i != null) {
        	// The flag stays false unless the caller sets the extra, as SMTrackSearchActivity
        	// does.
        	showOnlyRoutes = i.getBooleanExtra("com.ralsaria.smma.SMActivityShowOnlyRoutes", false);
        }
        adapter = new RouteListAdapter(this);
        setListAdapter(adapter);

    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {  
    	// Positions 0 to 5 go to setSelected unchanged, and later positions are shifted down by 6
    	// for selectRoute, so position 8 selects route 2.
    	if (position <= 5) {
    		PurchaseManager.getInstance().setSelected(position, true);
    	} else if (position > 5) {
    		PurchaseManager.getInstance().selectRoute(position - 6);
    	}
    	adapter.notifyDataSetChanged();

    	super.onListItemClick(l, v, position, id);
    }
    
    boolean showOnlyRoutes = false;
    RouteListAdapter adapter;
    
}
