/*
 * Hosts the map screen. When external storage is mounted, onCreate creates a MapController and
 * hands it to the MapSurface, ControlPanel, InfoPanel, OverlayView and MenuPanel, which it stacks
 * in one RelativeLayout. The controller is kept in a static field so other code can reach it.
 * Sub-activities started for a result return codes 11 to 23 and 98, which onActivityResult turns
 * into controller calls such as centring, tile loading, recording and mode changes. Map state is
 * saved through AppState.saveState and SessionManager.flush on pause, finish and destroy. Without
 * mounted storage, an error dialog is shown instead of a map.
 */
package com.ralsaria.smma.gui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.ralsaria.smma.map.GeoPoint;
import com.ralsaria.smma.map.MapController;
import com.ralsaria.smma.map.MapController.MapMode;
import com.ralsaria.smma.map.MapSurface;
import com.ralsaria.smma.map.services.AppInitializer;
import com.ralsaria.smma.map.services.FileSystemCache;
import com.ralsaria.smma.map.services.PurchaseManager;
import com.ralsaria.smma.map.services.RecordingManager;
import com.ralsaria.smma.map.services.SessionManager;
import com.ralsaria.smma.map.services.TileManager;
import com.ralsaria.smma.map.services.Track;
import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;
import com.ralsaria.smma.core.services.DataStore;
import com.ralsaria.smma.core.services.LifecycleHub;
import com.ralsaria.smma.core.services.ManagerRegistry;
import com.ralsaria.smma.core.services.importExport.ImportExportManager;

/**
 * Top level activity holding the map surface, the panels and the overlay. 
 * Controlled by a MapController.
 * 
 * @see MapController
 * @see MapSurface
 * @see InfoPanel
 * @see OverlayView
 * @see ControlPanel
 * @see MenuPanel
 */
public class Map3DActivity extends Activity {	
		
	/**
	 * Static so that getMapController works without a reference to the activity. It is null until
	 * the first onCreate that finds storage mounted, and each such onCreate replaces it.
	 */
	private static MapController mapController = null;
	
	// Associated views
	private MapSurface mapSurface;
	private ControlPanel controlPanel;
	private InfoPanel infoPanel;
	/**
	 * Public; InvalidateOverlayTask reads it when invalidateOverlay posts a redraw to the UI
	 * thread.
	 */
	public OverlayView overlayView;
	private MenuPanel menuPanel; // shown / hidden main menu
	private ImageView backgroundImage; // shown together with the menu panel
	
	public static MapController getMapController() {
		return mapController;
	}

	
	/** Flag indicating if the context menu has been requested. */
	public boolean contextMenuRequested = false;
	
	/** ProgressDialog to show busy state. */
	private ProgressDialog progressDialog = null;
	
	
	/** Dismiss the current progress dialog, if there is one. */
	public void dismissProgressDialog() {
		// Exceptions from isShowing or dismiss are swallowed, and the field is cleared in finally.
		// Calling this twice, or when no dialog exists, leaves progressDialog null without
		// throwing.
		try {
			if (progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
		} catch (Exception e) {
			// Dismiss may be called even if no dialog had previously been shown
		} finally {
			progressDialog = null;
		}		
	}
	
	/** Getter for associated views. */
	public InfoPanel getInfoPanel() { return this.infoPanel; }
	public ControlPanel getControlPanel() { return this.controlPanel; }
	
	/**
	 * Check if the app has the necessary permissions to use location.
	 * @return true when location is allowed.
	 */
	public boolean hasLocationPermission() {		
		// Below Android 6.0 (API 23), location permission is granted at install time, so only
		// newer versions check it at runtime.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}
	
	/** Persist the map state also on finalization. */
	@Override
	protected void finalize() throws Throwable {
		AppState.saveState(this, mapController);
		SessionManager.getInstance().flush();
		super.finalize();
	}


	/** Persist the map state before finishing. */
	@Override
	public void finish() {
		// Saves the map state and flushes the session before the activity finishes; onPause and
		// onDestroy save again later in the lifecycle.
		AppState.saveState(this, mapController);
		SessionManager.getInstance().flush();
		super.finish();
	}
	
	public void onBroadcastReceived(Context context, android.content.Intent intent) {		
		
		// Only the backToMapAndRedraw action is recognised, and for now it is only logged.
		if (intent.getAction().equals("com.ralsaria.smma.backToMapAndRedraw")) {
			
			Log.v("smma","Map3DActivity received backToMapAndRedraw");
			
		}		
	}
	
	
	/** Trigger an overlay redraw.
	 *  Invalidate is used, which will trigger onDraw on UI thread. */
	public void invalidateOverlay() {
		// Posts the invalidate through runOnUiThread, so callers on any thread can request an
		// overlay redraw.
		runOnUiThread(new InvalidateOverlayTask());
    }
	
	/** Runnable object dedicated to execute invalidateOverlay in UI Thread */
	private class InvalidateOverlayTask implements Runnable {
		@Override
		public void run() {
			Map3DActivity.this.overlayView.invalidate();
		}
	}
		
	
	/** Reset menu panel if visible. */
	public void hideMenuPanel() {
		// The null check lets this be called before onCreate has built the menu panel.
		if (menuPanel != null && menuPanel.getVisibility() == View.VISIBLE) {
			menuPanel.reset();
		}
	}
	
	
	/** Show dialog to pause or stop a current recording. */
	public void showRecordingDialog() {
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(AppResources.getInstance().getString("MenuNewTrack"));
		// The dialog cannot be dismissed with back; the user must choose either pause or stop.
		builder.setCancelable(false);
		builder.setPositiveButton(AppResources.getInstance().getString("pauseRecording"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mapController.pauseRecording();
			}
		});
		builder.setNeutralButton(AppResources.getInstance().getString("stopRecording"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				mapController.stopRecording(true);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();	
		
	}
	
	
	/** Show or Hide MenuPanel (depending on current state). */
	public void toggleMenuPanel() {
		// The cover image always shares the menu panel's visibility. The panel is reset before
		// every show. Both views must already exist, which onCreate ensures only when storage is
		// mounted.
		if (menuPanel.getVisibility()==View.INVISIBLE) {
			menuPanel.reset();
			menuPanel.setVisibility(View.VISIBLE);
			backgroundImage.setVisibility(View.VISIBLE);
		} else {
			menuPanel.setVisibility(View.INVISIBLE);
			backgroundImage.setVisibility(View.INVISIBLE);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Code 11 carries an intent whose resultIdentifier extra picks the action: 50 centres the
	    // map, 51 loads tiles, 52 shows the download dialog, 53 clears the file cache and 54 loads
	    // tiles along a track. Every code 11 result, even with null data or an unknown identifier,
	    // ends with a render request and a refresh.
	    if (resultCode == 11) {
	    	
	    	if (data==null) {
	    		Log.v("smma","Map3DActivity.onActivityResult: backToMapWithIntentResult but data is null!");
	    		
	    	} else {
	    		int resultIdentifier = data.getExtras().getInt("resultIdentifier");
	    		if (resultIdentifier == 50) { 
	    			int x = data.getExtras().getInt("com.ralsaria.smma.centerpos.x");
	    			int y = data.getExtras().getInt("com.ralsaria.smma.centerpos.y");
	    			// A missing extra reads as 0, so either coordinate being 0 counts as no
	    			// position and the map is not moved; e.g. x=1200, y=0 is ignored.
	    			if (x != 0 && y != 0) {
	    				// Center the map on this position
	    				mapController.centerOn(x, y, true);
	    				mapSurface.requestRender();
	    				mapController.refresh();
	    			}
	    		} else if (resultIdentifier == 51) { // Loadtiles for current position
	    			mapController.clearSelection();
	    			int x = data.getExtras().getInt("com.ralsaria.smma.loadTiles.x");
	    			int y = data.getExtras().getInt("com.ralsaria.smma.loadTiles.y");    			
	    			// Passes the controller's current position and zoom level plus the x and y
	    			// values from the extras, together with the controller's cache setting.
	    			TileManager.getInstance().loadTiles(this, mapController.position, x, y, mapController.getZoomLevel(), false, mapController.useCache());
	    		
	    		} else if (resultIdentifier == 52) { // Show download dialog
	    			TileManager.getInstance().showDownloadDialog(this);
	    		
	    		} else if (resultIdentifier == 53) { // Clear filesystem cache
	    			FileSystemCache.getInstance().clearCache();
	    		
	    		} else if (resultIdentifier == 54) { // Tiles along track
	    			mapController.clearSelection();
	    			DataStore dataStore = DataStore.getInstance(this);
	    			int trackId = mapController.getTrackId();
	    			Track track = null;
	    			
	    			// A track that cannot be built is logged and skipped, so no tiles are queued
	    			// for it.
	    			try {
	    				track = new Track(trackId, dataStore);
	    			} catch (Exception e) {
	    				Log.v("smma", "Map3DActivity: track could not be built: " + e.getMessage());
	    			}
	    			if (track != null) {	    			
	    				TileManager.getInstance().addTrack(track, mapController.getZoomLevel());
	    			}
	    			
	    		}
	    		
	    	}	   	    	
	    	// Refresh the map
	    	mapSurface.requestRender();
	    	mapController.refresh();
	    	
	    } else if (resultCode == 12) {	    	
	    	// Redraw the map
	    	mapSurface.requestRender();
	    	mapController.refresh();
	    
	    } else if (resultCode == 13) { // Save waypoint needs a position
	    	// Clears the selection, then opens WaypointActivity with the current position as the x
	    	// and y extras. Request code 1 is used, as everywhere else here.
	    	mapController.clearSelection();
	    	Intent intent = new Intent(this, WaypointActivity.class);
	    	intent.putExtra("x", mapController.position.x);
	    	intent.putExtra("y", mapController.position.y);
	    	startActivityForResult(intent, 1);
	    	
	    } else if (resultCode == 14) { // GPS toggle	    	
	    	// With permission granted, GPS starts at once. Otherwise the permission is requested
	    	// with code 42, and onRequestPermissionsResult starts GPS if the user grants it.
	    	if (hasLocationPermission()) {
	    		mapController.startGps();		
	    	} else {
	    		// Android 6.0 needs to request permissions at runtime		    	
	    		String[] permissions = new String[1];
	    		permissions[0] = Manifest.permission.ACCESS_FINE_LOCATION;	            
	    		requestPermissions(permissions, 42);
	    	}
	    	
	    } else if (resultCode == 15) {
	    	// Reload the map
	    	mapController.reloadMap();
	    	mapSurface.requestRender();
	    	mapController.refresh();
	    
	    } else if (resultCode == 17) { // New track
	    	// Adds the current position to a running recording, or starts a new recording there if
	    	// none is active.
	    	if (RecordingManager.getInstance().isActive()) {
	    		RecordingManager.getInstance().addPoint(mapController.position);
	    	} else {
	    		RecordingManager.getInstance().startRecording(mapController.position);
	    	}
	    	
	    } else if (resultCode == 18) { // Save track
	    	
	    	RecordingManager.getInstance().saveRecording();
	    	
	    } else if (resultCode == 19) {
	    	mapController.resetMap();
	    	
	    } else if (resultCode == 20) { // Set Target
	    	// The current map position becomes the target.
	    	mapController.setTarget(mapController.position);
	    	
	    } else if (resultCode == 21) { // Center on selected
	    	GeoPoint selectedPoint = mapController.getSelection();
	    	// Nothing happens when no point is selected.
	    	if (selectedPoint!=null) {
	    		mapController.centerOn(selectedPoint.x, selectedPoint.y, true);
	    		mapSurface.requestRender();
				mapController.refresh();
	    	}	    	
	    } else if (resultCode == 22) { // Empty tracks list, show info popup!	    	
	    	
	    	// Markers are cleared before the help dialog is shown; its OK button only closes the
	    	// dialog.
	    	mapController.clearMarkers();
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setTitle(AppResources.getInstance().getString("tracks"));
	    	String msg = AppResources.getInstance().getString("trackhelp");
			builder.setMessage(msg);
			builder.setCancelable(false);
			builder.setPositiveButton(AppResources.getInstance().getString("ok"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {					
				}
			});
			builder.show();
    			
	    } else if (resultCode == 23) { // New (empty) track	    			    	
	    	
	    	// Builds a track starting at the current position, attaches it to the data store and
	    	// makes it the active track. The map is then offset by 40 in x and y, passing false
	    	// where the other centerOn calls pass true.
	    	Track t = new Track();
	    	t.setStartPoint(new GeoPoint(mapController.position.x, mapController.position.y));
	    	t.setStore( DataStore.getInstance(this));
	    	mapController.setActiveTrack( t.getId());
	    	mapController.clearMarkers();	    	
	    	mapController.setCenter( new GeoPoint(mapController.position.x, mapController.position.y));
	    	mapController.centerOn(mapController.position.x + 40, mapController.position.y + 40, false);
	    	mapController.refreshOverlay();
	    	
	    } else if (resultCode == 98) { // 3D mode unlocked

	    	// The unlock is stored under threeDUnlocked in the default shared preferences, and
	    	// commit writes it synchronously. The controller then switches to compassOnly with 3D
	    	// enabled, and the surface lays out again and redraws.
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean( "com.ralsaria.smma.threeDUnlocked", true);
            prefsEditor.commit();
	    	mapController.setMode( MapMode.compassOnly);
	    	mapController.setThreeDEnabled( true);
	    	mapSurface.requestLayout();
	    	mapSurface.requestRender();
	    }
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {       
		
		super.onConfigurationChanged(newConfig);

        // After a configuration change, the menu panel and its cover image are hidden and the
        // screen settings are applied again.
        backgroundImage.setVisibility(View.INVISIBLE);
        menuPanel.setVisibility(View.INVISIBLE);
        
        AppState.applyScreenSettings(this);
        
    }

	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Every context menu choice is forwarded to the map surface; returning true marks it as
		// handled.
		mapSurface.handleContextItem(item.getItemId());
		return true;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Without mounted external storage, no map is built and mapSurface stays null, which is
		// what onPause, onResume and onDestroy check. The dialog's OK button ends the process with
		// status 1.
		String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
        	// Tell the user that the SD card is not accessible
        	if (!isFinishing()) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setTitle(AppResources.getInstance(this).getString("error"));
	    		String msg = AppResources.getInstance(this).getString("sdCardFailed");
	    		builder.setMessage(msg);
	    		builder.setCancelable(false);
	    		builder.setPositiveButton(AppResources.getInstance().getString("ok"), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				System.exit(1);
	    			}
	    		});
	    		AlertDialog alert = builder.create();
	    		alert.show();
        	} else {
        		new Exception("Wanted to show AlertDialog but activity isFinishing");
        	}
            
        } else {                
        	
			// Registrations, initialisation and the purchase check all run before the controller
			// and views are created.
			AppState.currentActivity = this;
	        AppState.applyScreenSettings(this);
			
			// Register at ManagerRegistry
			ManagerRegistry.getInstance().register(this);
			Map3DActivityReceiver.register(this);

			SessionManager.getInstance().attach(this);
			
			AppInitializer.init();
			PurchaseManager.checkPurchases(this);
			
			// Initialize RecordingManager
			RecordingManager.init(this);
			
			Intent intent = getIntent();			
			if (intent != null) {
				Uri data = intent.getData();
				if (data!=null) {
					// The incoming data path is only logged here.
					String filePath = data.getEncodedPath();
					Log.v("smma","Map3DActivity filePath: " + filePath);
				}
			}
			
			// Pending imports run before the map controller and surface are created.
			ImportExportManager.getInstance(this).runPendingImports();
	        
	        // Create the map controller
	        mapController = MapController.create(this);
	        
	        // Create the map surface
	        mapSurface = new MapSurface(this, mapController); 
	              
	        // Create the control panel
	        controlPanel = new ControlPanel(this, mapController);             
	        // Each panel is handed to the controller right after it is built; refresh runs once
	        // the control panel is set.
	        mapController.setControlPanel(controlPanel);
	        mapController.refresh();
	        
	        // Create the info panel
	        infoPanel = new InfoPanel(this, mapController);
	        mapController.setInfoPanel(infoPanel);
	        
	        // Create the overlay
	        overlayView = new OverlayView(this, mapController, mapSurface);
	       	        
	        // Create the menu panel
	        menuPanel = new MenuPanel(this, mapController);
	        
	                        
	        // Add to layout
	        RelativeLayout.LayoutParams parms;
	    	// Children are added in z-order from bottom to top: surface, overlay, info panel,
	    	// cover image, control panel, menu panel. The cover image therefore lies over the info
	    	// panel, and the menu panel lies over everything. The info and menu panels are placed
	    	// ABOVE id 100.
	    	RelativeLayout rl = new RelativeLayout(this);	        
	    	parms = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    	rl.setLayoutParams(parms);
	    	setContentView(rl); // make sure to set layout on content view
	    		    	
	    	// The surface and the overlay share the same FILL_PARENT params object, so both cover
	    	// the whole screen.
	    	mapSurface.setLayoutParams(parms);
	    	rl.addView(mapSurface);
	    	
	    	overlayView.setLayoutParams(parms);
	    	rl.addView(overlayView);
	    	
	    	parms = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    	parms.addRule(RelativeLayout.ABOVE, 100);
	    	infoPanel.setLayoutParams(parms);
	    	infoPanel.setVisibility(View.INVISIBLE);
	    	rl.addView(infoPanel);
	    	
	    	// Cover image, layered just below the control panel;
	    	// only visible while the menu panel is shown
	    	backgroundImage = new ImageView(this);
	    	parms = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
	    	backgroundImage.setLayoutParams(parms);
	    	backgroundImage.setScaleType(ScaleType.CENTER_CROP);
	    	backgroundImage.setImageBitmap( AppResources.getInstance(this).loadBitmap("images/lochMitStrichA.png", null));
	    	rl.addView(backgroundImage);
	    	backgroundImage.setVisibility(View.INVISIBLE);
	    	
	    	parms = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    	parms.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	controlPanel.setLayoutParams(parms);
	    	rl.addView(controlPanel);
	    	
	    	parms = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
	    	parms.addRule(RelativeLayout.ABOVE, 100);
	    	menuPanel.setLayoutParams(parms);
	    	menuPanel.setVisibility(View.INVISIBLE);
	    	rl.addView(menuPanel);
	   	
	    	// Set up context menu only after initializing map surface!
	    	registerForContextMenu(this.mapSurface);
	    	
        }
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		
		// A menu is built only when contextMenuRequested was set beforehand. Clearing the flag
		// here means each request yields exactly one menu.
		if (!contextMenuRequested) return;
			
		contextMenuRequested = false;
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		mapSurface.createContextMenu(menu);
	}
	
	
	@Override
	protected void onDestroy() {
		
		// The receiver is unregistered even when no map was built.
		Map3DActivityReceiver.unregister(this);
		// Persist current map state, unless onCreate set up no map because storage was missing
		if (mapSurface != null) {
			// Here the controller is released before the state is saved, whereas onPause saves
			// first and releases afterwards.
			mapController.release();
			AppState.saveState(this, mapController);
			SessionManager.getInstance().flush();
		}
				
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// The menu key opens MainMenuActivity for a result, so codes it passes up arrive in
		// onActivityResult. The back key first closes a visible menu panel; otherwise the activity
		// finishes with result 99.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			startActivityForResult(new Intent(this, MainMenuActivity.class), 1);
			return true;
			
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (menuPanel.getVisibility() == View.VISIBLE) {
				toggleMenuPanel();
			} else {
				this.setResult(99);
				finish();
			}
			return true;
			
		} else {
			return super.onKeyDown(keyCode, event);
		}			
	}
	
	
	@Override
    protected void onPause() {
		
		// Save current map state, unless onCreate set up no map because storage was missing
		if (mapSurface != null) {
			AppState.saveState(this, mapController);
			SessionManager.getInstance().flush();
			mapController.release();
			mapSurface.onPause();
		}
        super.onPause();
		
    }
	
	
	// Called back when user has granted a previously requested permission 
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    // Only the first grant result is checked, since each request here asks for a single
	    // permission. Code 43 reapplies the current mode when granted and falls back to allOff
	    // when denied; a denied 42 does nothing.
	    if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {            	
	    	if (requestCode == 42) {
	    		// Start the GPS tracking right away
                mapController.startGps();
	    	} else if (requestCode == 43) {
	    		mapController.setMode(mapController.getMode());	    		
	    	}
	    } else {
	    	if (requestCode == 43)
	    		mapController.setMode(MapMode.allOff);	    	
	    }
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	
	@Override
	protected void onResume() {
		
		// Repeats the storage check from onCreate on every resume. The surface and controller
		// resume only if onCreate actually built them.
		AppState.currentActivity = this;
		
		String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
        	
        	if (!isFinishing()) {
        		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setTitle(AppResources.getInstance(this).getString("error"));
	    		String msg = AppResources.getInstance(this).getString("sdCardFailed");
	    		builder.setMessage(msg);
	    		builder.setCancelable(false);
	    		builder.setPositiveButton(AppResources.getInstance().getString("ok"), new DialogInterface.OnClickListener() {
	    			public void onClick(DialogInterface dialog, int id) {
	    				System.exit(1);
	    			}
	    		});
	    		AlertDialog alert = builder.create();
	    		alert.show();
        	} else {
        		new Exception("Wanted to show AlertDialog but activity isFinishing");
        	}
        	
            
        } else if (mapSurface != null) {
        	mapSurface.onResume();        	
        	mapController.resume();
        }
        super.onResume();
	}


	@Override
	protected void onStart() {
		// Registers with LifecycleHub while the activity is visible; onStop removes the
		// registration.
		LifecycleHub.get(this).register(this);
		super.onStart();
	}


	@Override
	protected void onStop() {
		LifecycleHub.get(this).unregister(this);
		super.onStop();
	}
	
	
}
