package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.model.waypoint.WaypointDao;
import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;
import com.ralsaria.smma.core.services.DataStore;
import com.ralsaria.smma.core.services.importExport.ImportExportManager;

/**
 * this class displays a list of all added waypoints
 */
public class WaypointListActivity extends ListActivity {
	private DataStore databaseHelper;
	private WaypointListAdapter adapter;

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		

		
		// Unlike WaypointActivity, this forwards the data too, so center coordinates reach the
		// caller.
		if (resultCode >= 10){
			/*
			 * other Activity should be finished now, too. Set resultCode and finish. 
			 */
			setResult(resultCode, data);
			finish();
		} else {
			
			// Any other return may have renamed or deleted a waypoint, so the list is queried
			// again.
			Cursor c = WaypointDao.queryAll(databaseHelper);
			adapter.changeCursor(c);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * helper for displaying all POIs. Cares for initialization and updating of the data
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(AppResources.getInstance(this).getString("targets"));
		
		databaseHelper = DataStore.getInstance(this);
		// onResume also runs right after onCreate, so pending imports are started twice on first
		// launch.
		adapter = new WaypointListAdapter(this, WaypointDao.queryAll(databaseHelper));
		setListAdapter(adapter);
		
		//process pending imports
		ImportExportManager.getInstance(this).runPendingImports();
	}
	
	/**
	 * The cast assumes the adapter returns a Cursor already moved to the row at position.
	 */
	private int getWaypointId(int position) {
		Cursor cur = (Cursor)adapter.getItem(position);
		return cur.getInt(cur.getColumnIndex("_id"));  //get _id from result
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		/*
		 * forward the POIs ID to the poiActiviy to get its data and display it
		 */
		Intent listItemClickIntent = new Intent(this, WaypointActivity.class);
		// Only _id is sent, so WaypointActivity loads an existing waypoint rather than making a
		// new one.
		listItemClickIntent.putExtra("_id", getWaypointId(position));
		startActivityForResult(listItemClickIntent, 1); 
	}
	
	/**
	 * registers this activity as the current one and processes pending imports
	 */
	@Override
	protected void onResume() {
		AppState.currentActivity = this;  //register as the current activity
		//process pending imports
		ImportExportManager.getInstance(this).runPendingImports();
		
		super.onResume();
	}

	
}
