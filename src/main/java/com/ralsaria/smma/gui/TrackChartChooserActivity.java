/*
 * Lets the user pick one of two charts for a track and opens ChartActivity with the track id from
 * the incoming Intent and the chosen chart type. Result codes of 10 or more from the chart are
 * forwarded with their Intent and close this chooser.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.gui.plot.ChartActivity;

public class TrackChartChooserActivity extends ListActivity
{
    private int trackId;
    
    /* **** Overriding ******/

    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        
        setTitle ( AppResources.getInstance( this ).getString ( "app_name" ) );
        
        // Without a track_id extra the id defaults to -99, and that value is still passed on
        // unchanged to ChartActivity.
        trackId = getIntent ().getIntExtra ( "track_id", -99 );

        setListAdapter ( new TrackChartAdapter( this ) );
    }

    protected void onListItemClick ( ListView l, View v, int position , long id )
    {
        switch ( position )
        {
        // The chartType extra equals the row position, so row 1 requests chart type 1.
        case 0:
            Intent i0 = new Intent ( this, ChartActivity.class );
            i0.putExtra( "track_id", trackId );
            i0.putExtra( "chartType", 0 );            
            startActivityForResult ( i0, 1 );
            break;

        case 1:
            Intent i1 = new Intent ( this, ChartActivity.class );
            i1.putExtra( "track_id", trackId );
            i1.putExtra( "chartType", 1 );            
            startActivityForResult ( i1, 1 );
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
