/*
 * Lists settings options and hands taps on rows 1 to 3 to the adapter it created, which is why the
 * adapter is kept in a field. Result codes of 10 or more from child screens are forwarded to the
 * caller with their Intent, and this menu closes as well.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;

public class SettingsMenuActivity extends ListActivity
{
    private SettingsMenuAdapter adapter;
    
    /* **** Overriding ******/

    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );        
       
        setTitle ( AppResources.getInstance( this ).getString ( "MenuSettings" ) );
                
        setListAdapter ( adapter = new SettingsMenuAdapter ( this ) );
    }
    
    protected void onResume ()
    { 
        AppState.currentActivity = this;
        super.onResume ();      
    }
    
    protected void onListItemClick ( ListView l, View v, int position , long id )
    {
        // Row 0 and rows beyond 3 fall through without action. The adapter gets the list position
        // unchanged, for example 2 for the third row.
        switch ( position )
        {
        case 1:
        case 2:
        case 3:
            adapter.onOptionSelected( position );
            break;
        }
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
