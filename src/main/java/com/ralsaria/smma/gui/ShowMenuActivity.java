/*
 * Runs the show menu. Each row either opens a detail or list screen, or returns a result code that
 * asks the caller to act, and some rows do so only when a precondition holds. In onCreate the
 * screen stores itself in ManagerRegistry.dataChangeListener and also adds itself through
 * addChangeListener and addDataListener. onDataChanged reacts by having the adapter redraw its
 * rows. Codes of 10 or more coming back from child screens are handed on to the caller together
 * with their Intent.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;
import com.ralsaria.smma.core.services.DataChangeListener;
import com.ralsaria.smma.core.services.ManagerRegistry;
import com.ralsaria.smma.gui.sm.SMActivity;
import com.ralsaria.smma.gui.trail.TrailActivity;
import com.ralsaria.smma.model.data.PurchaseManager;

public class ShowMenuActivity extends ListActivity implements DataChangeListener
{
    /**
     * Created in onCreate and reused by onDataChanged to refresh the rows.
     */
    ShowMenuAdapter adapter;
    
    @Override
    public void onDataChanged()
    {
        adapter.notifyDataSetChanged();
    }
    
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *    
    //  Overriding    
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
 
    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );        
         
        ManagerRegistry.dataChangeListener = this;
       
        setTitle ( AppResources.getInstance( this ).getString ( "ShowTitle" ) );
                
        setListAdapter ( adapter = new ShowMenuAdapter ( this ) );
        
        ManagerRegistry.getInstance().addChangeListener ( this );
        ManagerRegistry.getInstance().addDataListener ( this );
    }
    
    protected void onResume ()
    { 
        AppState.currentActivity = this;
        super.onResume ();      
    }
    
    protected void onListItemClick ( ListView l, View v, int position , long id )
    {
        switch ( position )
        {
        case 0:
            // A recording track counts as present only when the controller reports an id above -1.
            // Its TrackActivity is then opened with that id in the _id extra; otherwise the tap
            // does nothing.
            if ( Map3DActivity.getMapController().getRecordingTrackId() > -1 )
            {
                Intent i = new Intent ( this, TrackActivity.class );
                i.putExtra( "_id", Map3DActivity.getMapController().getRecordingTrackId() );       
                startActivityForResult( i, 1 );  
            }
            break;
            
        case 1:
            startActivityForResult ( new Intent ( this, TrackListActivity.class ), 1 );
            break;

        case 2:
            startActivityForResult ( new Intent ( this, WaypointListActivity.class ), 1 );
            break;
           
        case 3:
            // Code 21 is returned only while a waypoint is selected on the map. With none
            // selected, the menu stays open.
            if ( Map3DActivity.getMapController().getSelectedWaypoint() != null )
            {
                setResult( 21 );
                finish ();
            }
            break;
            
        case 4:
            // Without the purchase, the tap only writes a verbose log entry and nothing opens.
            if ( PurchaseManager.getInstance ().isPurchased() )
                startActivityForResult ( new Intent ( this, SMActivity.class ), 1 );
            else
                Log.v( "smma", "ShowMenuActivity: not displaying SMController because it is not purchased." );
            break;
    
        case 5:
            startActivityForResult ( new Intent ( this, TrailActivity.class ), 1 );
            break;
            
        case 6:
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( this );
            // The flag is read from the default shared preferences and treated as false when
            // absent. Row 6 closes the menu with code 98 and no Intent only after the flag has
            // been stored as true.
            if ( settings.getBoolean( "com.ralsaria.smma.threeDUnlocked", false ) )
            {
                setResult( 98, null );
                finish();
            }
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
