/*
 * Lists the tracks returned by TrackDatabase.queryTracks through a cursor-backed adapter and opens
 * TrackActivity for the tapped row. Pending imports are run on create and on each resume. Whenever
 * a child returns a code below 10, the list is re-queried, whatever the child did. Codes of 10 or
 * more go straight up to the caller.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;
import com.ralsaria.smma.core.services.DataStore;
import com.ralsaria.smma.model.data.TrackDatabase;

public class TrackListActivity extends ListActivity
{
    private TrackListAdapter adapter;
    private DataStore database;
    
    /* **** Methods ******/
    
    /**
     * Retrieve track id for given position in list
     */
    private int getTrackIdAt ( int position )
    {
        // The item at a position is the adapter's cursor; its _id column gives the track id passed
        // to TrackActivity.
        Cursor cursor = (Cursor) adapter.getItem( position );
        int columnIndex = cursor.getColumnIndex( "_id" );

        return cursor.getInt( columnIndex );
    }
    
    /* **** Overriding ******/

    public void onCreate ( Bundle savedInstanceState )
    {
        super.onCreate ( savedInstanceState );
        
        // open database
        database = DataStore.getInstance( this );
       
        setTitle ( AppResources.getInstance( this ).getString ( "TracksTitle" ) );
        
        setListAdapter ( adapter = new TrackListAdapter( this, TrackDatabase.queryTracks( database ) ) );

        com.ralsaria.smma.core.services.importExport.ImportExportManager.getInstance( this ).runPendingImports();
    }

    @Override
    protected void onListItemClick ( ListView l, View v, int position , long id )
    {
        Intent i = new Intent ( this, TrackActivity.class );
        // Request code 1 is used for every child, and onActivityResult only looks at resultCode.
        i.putExtra( "_id", getTrackIdAt( position ) );       
        startActivityForResult( i, 1 );               
    }
   
    protected void onResume ()
    {       
        AppState.currentActivity = this;
        com.ralsaria.smma.core.services.importExport.ImportExportManager.getInstance( this ).runPendingImports();
        super.onResume ();
    }

    @Override
    protected void onDestroy ()
    {
        // changeCursor closes the adapter's current cursor
        adapter.changeCursor( null );
        super.onDestroy ();
    }
    
    protected void onActivityResult ( int requestCode, int resultCode, Intent data  )
    { 
        if ( resultCode >= 10 )
        {
            // this is just a pass-through for finish resultCodes
            setResult( resultCode, data );
            finish();
        }
        else // just assume something changed -> recreate adapter -> redo the Query
        {
            // changeCursor closes the old cursor and installs the result of a fresh query, so
            // changes stored while the child was open appear in the list.
            adapter.changeCursor( TrackDatabase.queryTracks( database ) );
            adapter.notifyDataSetChanged();       
        }
    }
}
