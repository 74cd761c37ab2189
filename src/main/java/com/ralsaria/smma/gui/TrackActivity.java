/*
 * Shows one stored track, identified by the _id Intent extra, as a list of rows whose actions
 * rename, zoom to, show, chart, export or delete it. onCreate loads the Track from DataStore and
 * closes at once if that fails. While this track is the one the map controller is recording, a
 * Timer redraws the list every five seconds between onResume and onPause. Renaming goes through
 * TextFieldActivity and returns as result code 2. Map actions end the screen with a code and
 * extras for the caller, and exports are handed to FileSharer, with an error dialog on failure.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.DataStore;
import com.ralsaria.smma.core.services.FileSharer;
import com.ralsaria.smma.gui.elements.TextFieldActivity;
import com.ralsaria.smma.model.GeoPoint;
import com.ralsaria.smma.model.data.Track;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class TrackActivity extends ListActivity
{
    /**
     * Tag sent to TextFieldActivity as resultIdentifier and compared on return. A reply is applied
     * as the new name only when it carries this same value.
     */
    private final String trackNameKey = "trackName";
    
    private Track track = null; 
    private TrackAdapter trackAdapter;  
    private DataStore database;
    /**
     * Gate for onCreateContextMenu: while false, the export format menu is not built. Building it
     * sets the flag back to false, so each time it is set to true allows one menu.
     */
    public boolean contextMenuPending = false;
    
    private Activity uiActivity;
    /**
     * Cancelled in onPause, and in scheduleRefresh before a new timer replaces it.
     */
    private Timer refreshTimer;

    private void scheduleRefresh ()
    {
        // Nothing is scheduled unless the map controller's recording track has the same id as this
        // track. Viewing a finished track therefore leaves the list without periodic redraws.
        Track t = Map3DActivity.getMapController().getRecordingTrack ();
        
        if ( t != null &&  t.getId () == this.track.getId ()  )
        {
            Log.v ( "smma", "TrackActivity of recording track opend." );

            // onCreate and each onResume schedule: the timer of an earlier call is stopped first
            if ( refreshTimer != null ) refreshTimer.cancel ();
            refreshTimer = new Timer ();
            
            // The first run comes at delay 0, then every 5000 ms. The task runs on the timer's own
            // thread, so the adapter refresh is posted to the UI thread instead of being called
            // here.
            refreshTimer.schedule ( new TimerTask () {
                @Override
                public void run ()
                {
                    uiActivity.runOnUiThread ( new Runnable () {
                        public void run ()
                        {
                            trackAdapter.notifyDataSetChanged ();
                        }
                    } );

                    Track t = Map3DActivity.getMapController().getRecordingTrack ();
                    
                    if ( t == null || t.getId () != TrackActivity.this.track.getId () )
                    {
                        // recording stopped, cancel this TimerTask
                        cancel ();
                    }

                }
            }, 0, 5000 );
        }
        
    }
  
    
	@Override
	protected void onActivityResult ( int requestCode, int resultCode,
			Intent data )
	{
        // Codes of 10 or more from any child are passed on with their Intent and close this
        // screen, so a result chosen further down the stack reaches the caller.
        if ( resultCode >= 10 )
        {
            // this is just a pass-through for finish resultCodes
            setResult( resultCode, data );
            finish();
        }
        
        else if ( resultCode == 2 )  // a TextFieldActivity returned
        {
            // A reply without resultIdentifier is only logged; one with a different identifier is
            // silently ignored.
            String resultIdentifier = data.getStringExtra( "resultIdentifier" );
            
            if ( resultIdentifier == null )
            {
                Log.v ( "smma", "TrackActivity: TextFieldActivity returned with no resultIdentifier set. Doing nothing!" );
            }

            else if ( resultIdentifier.equals( trackNameKey ) )
            {
                String newName = data.getStringExtra ( "text" );
                // The returned text replaces the name on the loaded Track object as is, with no
                // check for empty input here.
                track.setName ( newName );
                trackAdapter.notifyDataSetChanged ();    // set new name to ListView
            }
        }
	}


	public void onConfigurationChanged ( Configuration newConfig )
	{
	    super.onConfigurationChanged ( newConfig );
	}

    @Override
    public boolean onContextItemSelected ( MenuItem item )
    {
        // Stays null for any item id other than 0 or 1, which leads to the error dialog below just
        // like a failed export.
        File exportFile = null;
        
        switch ( item.getItemId () )
        {
        case 0: // gpx
            exportFile = track.exportGpx ( this );
            break;
            
        case 1: // xol
            exportFile = track.exportXol ( this );
            break;
        }
        
        
        if ( exportFile != null )
        {
            FileSharer.shareFile( this, exportFile, AppResources.getInstance().getString ( "trackEmailSubject" ) );
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder ( this );
            builder.setTitle ( AppResources.getInstance().getString ( "error" ) );
            builder.setMessage ( AppResources.getInstance().getString ( "exportFailed" ) );
            builder.setCancelable ( false );
            builder.setPositiveButton ( AppResources.getInstance().getString ( "OK" ), new DialogInterface.OnClickListener () {
                public void onClick ( DialogInterface dialog, int id )
                {
                    dialog.cancel ();
                }
            } );

            AlertDialog alert = builder.create ();
            alert.show ();
        }
        
        return false;
        
    }
    
	@Override
	public void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );

		uiActivity = this;
				
		setTitle ( AppResources.getInstance( this ).getString ( "trackTitle" ) );
		registerForContextMenu( this.getListView() );

		// get database
		database = DataStore.getInstance( this );
		
		// _id got passed with the Intent? Then load the track with that _id
		int trackId = -1;
		boolean setDefaultName = false;
		Intent i = getIntent();
		// A missing _id yields -1, which skips loading and leads to the finish below.
		// setDefaultName is false unless the caller sets it.
		trackId = i.getIntExtra( "_id", -1 );
		setDefaultName = i.getBooleanExtra( "setDefaultName", false );

		if ( trackId != -1 )
		{
    		try
    		{
    			// Any exception from the Track constructor is caught and only logged, leaving
    			// track null.
    			this.track = new Track(trackId, database);
    		}
    		catch ( Exception e )
    		{
    			Log.v ( "smma", "TrackActivity: track could not be loaded: " + e.getMessage() );
    		}
		}

		// nothing could be loaded from the _id: close the activity
		if ( this.track == null )
		{
		    Log.v( "smma", "TrackActivity: track is null, finish! _id==" + trackId);
		    // Calling finish() in onCreate makes the framework go straight to onDestroy, so
		    // onResume and onPause, which use track, are not reached. The return also keeps the
		    // adapter from being built.
		    finish();
		    return;
		}
		
		if ( setDefaultName ) track.setDefaultName ();

		scheduleRefresh ();
		
		setListAdapter ( trackAdapter = new TrackAdapter( this, track, database ) );
	}


    @Override
    public void onCreateContextMenu ( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        if ( contextMenuPending == false ) return;
        contextMenuPending = false;
        
        super.onCreateContextMenu ( menu, v, menuInfo );
        
        menu.setHeaderTitle ( AppResources.getInstance ().getString ( "format" ) );
        
        // Item ids 0 and 1 are the ones onContextItemSelected switches on for GPX and XOL export.
        menu.add ( 0, 0, 0, AppResources.getInstance ().getString ( "formatGpx" ) );
        menu.add ( 0, 1, 1, AppResources.getInstance ().getString ( "formatXol" ) );
        
    }


    @Override
	protected void onListItemClick ( ListView l, View v, int position , long id )
	{
		switch ( position )
		{
		case 0: // set name
			Intent i = new Intent ( this, TextFieldActivity.class );
			// The identifier and the current name travel to TextFieldActivity, whose reply
			// onActivityResult expects with code 2.
			i.putExtra( "resultIdentifier", trackNameKey );
			i.putExtra( "text", track.getName ());
			i.putExtra( "title", AppResources.getInstance().getString ( "TrackNameLabel" ) );
			startActivityForResult( i, 1 );
			break;
	
		case 5: // zoom to track
		    // Zoom and show on map both require at least one waypoint; with an empty track the tap
		    // does nothing.
		    if ( track.getWaypointCount() > 0 )
		    {
		        Map3DActivity.getMapController().setActiveTrackId( track.getId () );
        		// The centre is sent as x and y extras, with resultIdentifier 50, under result
        		// code 11, which the caller receives after finish.
        		GeoPoint c = track.getCenter ();
        		Intent intent = new Intent ();
        		intent.putExtra( "resultIdentifier", 50 );
        		intent.putExtra( "com.ralsaria.smma.centerpos.x", c.x );
        		intent.putExtra( "com.ralsaria.smma.centerpos.y", c.y );
              
        		setResult( 11, intent );
        		finish();
		    }

			break;
	
		case 6: // show on map
            if ( track.getWaypointCount() > 0 )
            {
                Map3DActivity.getMapController().setActiveTrackId( track.getId () );
                setResult( 22 );
                finish ();
            }
		    
			break;
	
		case 7: // export gpx
		    {
		        File exportFile = track.exportGpx ( this );
		    
		        // A null file means the GPX export failed. The same non-cancelable error dialog as
		        // in onContextItemSelected is shown, and only its OK button closes it.
		        if ( exportFile != null )
		        {
		            FileSharer.shareFile( this, exportFile, AppResources.getInstance().getString ( "waypointEmailSubject" ) );
		        }
		        else
		        {
    		        AlertDialog.Builder builder = new AlertDialog.Builder ( this );
    		        builder.setTitle ( AppResources.getInstance().getString ( "error" ) );
    		        builder.setMessage ( AppResources.getInstance().getString ( "exportFailed" ) );
    		        builder.setCancelable ( false );
    		        builder.setPositiveButton ( AppResources.getInstance().getString ( "OK" ), new DialogInterface.OnClickListener () {
    		            public void onClick ( DialogInterface dialog, int id )
    		            {
    		                dialog.cancel ();
    		            }
    		        } );

    		        AlertDialog alert = builder.create ();
    		        alert.show ();
		        }
		    }
			break;
	
		case 8: // delete
			// The confirmation dialog is built only while the activity is not finishing. Otherwise
			// a stack trace is printed and nothing is deleted.
			if ( !isFinishing () )
		    {
                AlertDialog.Builder builder = new AlertDialog.Builder ( this );
                builder.setTitle( AppResources.getInstance().getString( "delete" ) );
                builder.setMessage( AppResources.getInstance().getString( "confirmdelete" ) );
                builder.setCancelable( false );
                builder.setPositiveButton( AppResources.getInstance().getString( "delete" ), new DialogInterface.OnClickListener()
                {
                        public void onClick( DialogInterface dialog, int id )
                        {
                                // Actually delete
                    		    track.markDeleted();
                    		    // Runs only from the delete button, after markDeleted. The map
                    		    // controller then drops its track selection and the screen closes
                    		    // without a result code.
                    		    track.removeFromDatabase();
                    		    Map3DActivity.getMapController().resetTrackSelection();
                    			finish();
                        }
                } );

                builder.setNegativeButton( AppResources.getInstance().getString( "cancel" ), new DialogInterface.OnClickListener()
                {
                        public void onClick( DialogInterface dialog, int id )
                        {
                                dialog.cancel();
                        }
                } );
                final AlertDialog alert = builder.create();
                alert.show();
			} else
				new Exception( "Wanted to show AlertDialog but activity isFinishing" ).printStackTrace();
			break;

		case 9: // Show charts
			{
    		    Map3DActivity.getMapController().setActiveTrackId( track.getId () );
    		    Intent intent = new Intent ();
    		    intent.putExtra( "resultIdentifier", 54 );
    		    setResult( 11, intent );
    		    finish();		    
			}
			break;
		}
	}

    @Override
    protected void onPause ()
    {               
        // onResume schedules the refresh again
        if ( refreshTimer != null ) refreshTimer.cancel ();
        super.onPause ();
    }

    @Override
    protected void onResume ()
    {       
        // Each resume restarts the five-second refresh if this track is still the one being
        // recorded.
        scheduleRefresh ();
        super.onResume ();
    }
}
