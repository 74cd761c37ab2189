/*
 * Presents the search menu and opens a child screen for rows 2 to 5, each with request code 1.
 * When a child finishes with a code of 10 or more, that code and its Intent are passed up to this
 * screen's caller and the menu closes too, so a chain of menus unwinds in one step.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;
import com.ralsaria.smma.gui.sm.SMTrackSearchActivity;

public class SearchMenuActivity extends ListActivity
{
    /* **** Overriding ******/

    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );        
       
        setTitle ( AppResources.getInstance( this ).getString ( "SearchTitle" ) );
                
        setListAdapter ( new SearchMenuAdapter( this ) );
    }
   
    protected void onListItemClick ( ListView l, View v, int position , long id )
    {
        // Rows 0 and 1, and any row past 5, have no case here, so tapping them does nothing.
        switch ( position )
        {
        case 2:
            startActivityForResult ( new Intent ( this, NamesdbSearchActivity.class ), 1 );
            break;

        case 3:
            startActivityForResult ( new Intent ( this, WaypointListActivity.class ), 1 );
            break;

        case 4:
            startActivityForResult ( new Intent ( this, TrackListActivity.class ), 1 );
            break;

        case 5:
            startActivityForResult ( new Intent ( this, SMTrackSearchActivity.class ), 1 );
            break;
        }
    }

    protected void onResume ()
    { 
        // Recorded on every resume, not just on create, so returning from a child screen makes
        // this menu the current one again.
        AppState.currentActivity = this;
        super.onResume (); 
    }
    
    protected void onActivityResult ( int requestCode, int resultCode, Intent data  )
    { 
        if ( resultCode >= 10 )
        {
            // this is just a pass-through for finish resultCodes
            setResult( resultCode, data );
            finish();
        }
    }
}
