package com.ralsaria.smma.gui;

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

import com.ralsaria.smma.model.waypoint.Waypoint;
import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;
import com.ralsaria.smma.core.services.DataStore;
import com.ralsaria.smma.core.services.FileSharer;
import com.ralsaria.smma.gui.elements.TextFieldActivity;
import crashreport.core.api.ErrorReporter;

import java.io.File;

/**
 * displays the details of one specific poi
 */
public class WaypointActivity extends ListActivity {
	private final String waypointNameKey = "waypointName";
	private final String waypointImageNameKey = "waypointImageName";

	private Waypoint waypoint = null;
	private WaypointDetailAdapter adapter;
	private DataStore databaseHelper;
	public boolean contextMenuPending=false;
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes of 10 and above mean the child wants the whole chain closed, so this activity
		// passes the code up and closes too, without the child's data.
		if (resultCode >= 10){
			/*
			 * other Activity should be finished now, too. Set resultCode and finish. 
			 */
			setResult(resultCode);
			finish();
		} else {
			// Code 2 is what the text and image pickers return on back; resultIdentifier tells
			// which of them it was.
			if (resultCode == 2){
				String flag = data.getStringExtra("resultIdentifier");
				if (flag == null){
					Log.v("smma", "PoiActivity: TextFieldActivity returned with no resultIdentifier set. Doing nothing!");
				} else if (flag.equals(waypointNameKey)){
					/*
					 * poi name change
					 */
					waypoint.setName(data.getStringExtra("text"));
					adapter.notifyDataSetChanged();
				} else if (flag.equals(waypointImageNameKey)){
					// The image picker returns its choice under "imageName", not "text".
					waypoint.setImageName(data.getStringExtra("imageName"));
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * nothing to do onConfigurationChanged 
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * called when user selects item from ContextMenu
	 * 
	 * @param item the item which the user clicked on
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		File file=null;
		switch (item.getItemId()) {
		// Item ids 0 and 1 match those added in onCreateContextMenu; any other id leaves file null
		// and shows the export error.
		case 0:
			file=waypoint.exportGpx(this);
		
			break;
		case 1:
			file=waypoint.exportXol(this);
		
			break;
		
		}
		
		// A null file means the export failed.
		if(null != file){
			FileSharer.share(WaypointActivity.this,file,AppResources.getInstance().getString("waypointEmailSubject"));
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(WaypointActivity.this);
			builder.setTitle(AppResources.getInstance().getString("error"));
			builder.setMessage(AppResources.getInstance().getString("exportFailed"));
			builder.setCancelable(false);  //touch outside the MessageBox does no longer cancel it!
			builder.setPositiveButton(AppResources.getInstance().getString("OK"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
						dialog.cancel();
					}
				});
			AlertDialog alert=builder.create();
			alert.show();
		}		
		return false;
	}
	
	/**
	 * 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(AppResources.getInstance(this).getString("newPoiTitle")); //initialize the title with something
		registerForContextMenu(getListView());
		databaseHelper = DataStore.getInstance(this);
		
		//init the Poi 
		Intent startInvokingIntent = getIntent();
		// -1 is the default when the extra is absent, so -1 means "not passed".
		int id =  startInvokingIntent.getIntExtra("_id", -1); //get _id of the poi, if we got passed an existing poi
		int x =  startInvokingIntent.getIntExtra("x", -1); //get x of a new poi
		int y =  startInvokingIntent.getIntExtra("y", -1); //get y of a new poi
		
		// x and y together win over _id; a new waypoint needs both.
		if (x != -1 && y != -1){ 
			//we got a new POI which only exists on the map, not in the db so set its data
			waypoint = new Waypoint(x, y, databaseHelper);
			// Set up front so the caller gets 12 even if the user just backs out; being 10 or
			// more, it makes a list caller close as well.
			setResult(12);
		} else if (id != -1) { 
			try{
				//we got an existing POI as an argument, it is stored in the db so get it 
				waypoint = new Waypoint(id, databaseHelper);
			} catch(Exception e){Log.v("smma", "WaypointActivity Error:"+e.getMessage());};
		}
		
		if (waypoint == null){
			Log.v("smma", "WaypointActivity: waypoint is null, finish! _id=="+id+"  x=="+x+"  y=="+y);
			finish();
		}
		adapter = new WaypointDetailAdapter(this, waypoint);
		setListAdapter(adapter);
		
	}
	
	/**
	 * generate contextMenu
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo){ 
		// One-shot flag: the menu is only filled when other code set contextMenuPending first, and
		// it is cleared here so the next long press shows nothing until it is set again.
		if(!contextMenuPending) return; 
		contextMenuPending=false; 
		super.onCreateContextMenu(menu, v, menuInfo); 
		menu.setHeaderTitle(AppResources.getInstance().getString("format")); 
		// Ids 0 and 1 must stay in step with the switch in onContextItemSelected.
		menu.add(0, 0, 0,AppResources.getInstance().getString("formatGpx")); 
		menu.add(0, 1, 1,AppResources.getInstance().getString("formatXol"));
	}
	
	/**
	 * display the proper next screen according to the user's selection
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		/*
		 * different cases for what to do on click this is determined by position
		 */
		switch (position) {
		// Positions follow the row order of WaypointDetailAdapter; rows 1 to 3 do nothing on
		// click.
		case 0:
			/*
			 * edit poi name
			 */
			
			Intent poiNameChangeIntent = new Intent(this,TextFieldActivity.class);
			// Echoed back by TextFieldActivity so onActivityResult can tell a name edit apart.
			poiNameChangeIntent.putExtra("resultIdentifier", waypointNameKey); //message that we will get back to know what this popup was about 
			poiNameChangeIntent.putExtra("text", waypoint.getName());
			poiNameChangeIntent.putExtra("title", AppResources.getInstance().getString("WayPointNameLabel"));
			startActivityForResult(poiNameChangeIntent, 1); 
			break;
		// Code 11 is 10 or more, so every caller up the chain closes and passes the center
		// coordinates on.
		case 4:
			/*
			 * center map at this coordinate
			 */
			Map3DActivity.getMapController().setCentered(true);
			Intent centerPositionIntent = new Intent();
			centerPositionIntent.putExtra("resultIdentifier", 50);
			centerPositionIntent.putExtra("com.ralsaria.smma.centerpos.x", waypoint.getCenterX());
			centerPositionIntent.putExtra("com.ralsaria.smma.centerpos.y", waypoint.getCenterY());
			setResult(11,centerPositionIntent);
			finish();
			break;
		case 5:
			 //export gpx 
			File file=waypoint.exportGpx(WaypointActivity.this);
			if(null != file){
				FileSharer.share(WaypointActivity.this,file,AppResources.getInstance().getString("waypointEmailSubject"));
			}else if (!isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WaypointActivity.this);
				builder.setTitle(AppResources.getInstance().getString("error"));
				builder.setMessage(AppResources.getInstance().getString("exportFailed"));
				builder.setCancelable(false);  //touch outside the MessageBox does no longer cancel it!
				builder.setPositiveButton(AppResources.getInstance().getString("OK"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
							dialog.cancel();
						}
					});
				AlertDialog alert=builder.create();
				alert.show();
			} else {
				ErrorReporter.report(new Exception("Wanted to show AlertDialog but activity isFinishing"));
			}
			break;
		case 6:
			 //delete this waypoint after asking the user for confirmation
			if (!isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WaypointActivity.this);
				builder.setTitle(AppResources.getInstance().getString("delete"));
				builder.setMessage(AppResources.getInstance().getString("confirmdelete"));
				builder.setCancelable(false);  //touch outside the MessageBox does no longer cancel it!
				builder.setPositiveButton(AppResources.getInstance().getString("delete"), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
							// Deletes and closes without setting a result code here.
							waypoint.delete();
							finish();
						}
					});
				builder.setNegativeButton(AppResources.getInstance().getString("cancel"), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
						dialog.cancel();
					}
				});
				AlertDialog alert=builder.create();
				alert.show();
			} else {
				ErrorReporter.report(new Exception("Wanted to show AlertDialog but activity isFinishing"));
			}
			
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		// Registered before super.onResume runs.
		AppState.currentActivity = this;  //register as the current activity
		super.onResume();
	}
	
	
}
