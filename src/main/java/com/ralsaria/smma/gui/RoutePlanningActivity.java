/*
 * Shows a titled list of route planning options and answers a tap on one of the first four rows by
 * handing a fixed result code back to the caller and closing. The rows come from
 * RoutePlanningAdapter, and AppState.currentActivity is pointed at this screen each time it
 * resumes.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;

public class RoutePlanningActivity extends ListActivity
{
    /* **** Overriding ******/

    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );        
       
        setTitle( AppResources.getInstance( this ).getString ( "RoutePlanningTitle" ) );
        
        setListAdapter( new RoutePlanningAdapter ( this ) );
    }
    
    protected void onResume ()
    { 
        AppState.currentActivity = this;
        super.onResume ();      
    }
   
    protected void onListItemClick ( ListView l, View v, int position , long id )
    {
        // Positions 0 to 3 map in order to codes 17 to 20, so a tap on row 2 returns 19. Any other
        // row is ignored and the screen stays open.
        switch ( position )
        {
        case 0:
            setResult( 17 );
            finish ();
            break;
            
        case 1:
            setResult( 18 );
            finish ();
            break;

        case 2:
            setResult( 19 );
            finish ();
            break;

        case 3:
            setResult( 20 );
            finish ();
            break;
        }
    }
    
    protected void onActivityResult ( int requestCode, int resultCode, Intent data  )
    { 
        // Unlike the other menus, only the code is forwarded here; the child's Intent is not
        // passed on.
        if ( resultCode >= 10 )
        {
            // this is just a pass-through for finish resultCodes
            setResult( resultCode );
            finish();
        }
    }
}
