/*
 * Menu list whose rows 0–3 close the screen at once with result codes 13, 15, 23 and 14, while row
 * 4 opens RoutePlanningActivity. Other rows do nothing.
 */
package com.ralsaria.smma.gui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;

public class NewMenuActivity extends ListActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(AppResources.getInstance(this).getString("NewTitle"));
		
		// Create the list adapter and add the elements
		MenuListAdapter adapter=new MenuListAdapter(this);
		setListAdapter(adapter);
	}

	
	@Override
	protected void onResume() {
		AppState.currentActivity=this;
		super.onResume();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode >= 10 ) {
			// Only the code is passed up. The child's Intent is dropped here, unlike in
			// MapMaterialActivity.
			setResult(resultCode);
			finish();
		}
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		if (position == 0) {
			setResult(13);
			finish();
		}
		
		else if (position == 1) {
			setResult(15);
			finish();
		}
		
		else if (position == 2) {
			setResult(23);
			finish();
		}

		else if (position == 3) {
		setResult(14);
			finish();
		}

		 else if (position == 4) {
			 // Its answers come back to onActivityResult above under request code 1.
			 Intent myIntent = new Intent(this,RoutePlanningActivity.class);
			 startActivityForResult(myIntent, 1);
		 }

		
	}
	
}
