package com.ralsaria.smma.gui.elements;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

/**
 * handles the selection of images for a POI
 *
 */
public class WaypointImageNameActivity extends ListActivity {
	private String resultIdentifier = null; //identifier which will be sent back over the result intent
	private String imageName = null;
	private ImageNameAdapter adapter = null;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		/*
		 * return as intent the selected resource to the poiActivity
		 */
		Intent result = new Intent();
		result.putExtra("resultIdentifier",resultIdentifier);
		result.putExtra("imageName", imageName);
		// Same code 2 as TextFieldActivity; the caller tells them apart by resultIdentifier and
		// reads "imageName".
		setResult(2, result);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * get the data and identifier from the intent
		 */
		Intent data = getIntent();
		resultIdentifier = data.getStringExtra("resultIdentifier"); 
		if (resultIdentifier == null){
			Log.v("smma", "PoiImageNameActivity started without ActivityResultCodes.resultIdentifierKey set in the intent. Finish!");
			finish(); //this should never happen, the calling activity has to add the intent key
		}
		String title = data.getStringExtra("title"); 
		if (title == null){
			title = "";
		}
		setTitle(title);
		
		//get the already selected image 
		imageName = data.getStringExtra("imageName"); 
		if (imageName == null){
			// Backing out without a pick returns the previous name, or an empty string, never null
			// from here.
			imageName = "";
		}
		
		//fill the list
		adapter = new ImageNameAdapter(this);
		setListAdapter(adapter);

	}
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		/*
		 * save the selected resource and finish 
		 */
		imageName = adapter.getImageName(position);
		// Picking a row reuses the back path, so one click returns the choice and closes.
		onBackPressed();
	}
	

}
