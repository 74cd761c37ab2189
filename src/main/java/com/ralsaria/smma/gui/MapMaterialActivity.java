/*
 * Shows the material list from MaterialListAdapter and turns row clicks into actions. Rows 1–8
 * open a material through ManagerRegistry. Rows 9–13 and 15 first ask for confirmation, then close
 * the screen with result code 11 and a resultIdentifier. Row 14 opens PathChangeActivity. The
 * screen registers as a data-change listener with ManagerRegistry in onCreate and onResume and
 * removes itself in onDestroy, and refreshList is the callback that redraws the list. Results of
 * 10 or more from a child screen are passed up with their data, and this screen closes too.
 */
package com.ralsaria.smma.gui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;
import com.ralsaria.smma.core.services.DataChangeListener;
import com.ralsaria.smma.core.services.ManagerRegistry;

import errors.reporting.core.ErrorReporter;

public class MapMaterialActivity extends ListActivity implements DataChangeListener{
	MaterialListAdapter adapter;

	/**
	 * Static so the confirm button's listener can read the row recorded at the last click. Because
	 * the dialog cannot be cancelled by touching outside, no other click can overwrite it while
	 * the dialog is open.
	 */
	public static int selectedPosition; 
	/**
	 * Created while the activity is being built, so the delayed runnables posted by refreshList
	 * run on that same thread.
	 */
	final Handler handler = new Handler();
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stores this screen in the registry's static field before the listener is added and
		// attach is called.
		ManagerRegistry.activity=this;
		setTitle(AppResources.getInstance(this).getString("MapMaterialTitle"));
		adapter=new MaterialListAdapter(this);
		setListAdapter(adapter);
		ManagerRegistry.getInstance().addListener(this);
		ManagerRegistry.getInstance().attach(this);
		
		// The first redraw also schedules the delayed second redraw.
		refreshList();
	}
	
	/**
	 * Notifies the adapter at once and again 5000 ms later. Each call posts its own runnable, so
	 * three quick calls lead to three late notifications.
	 */
	@Override
	public void refreshList() {
		adapter.notifyDataSetChanged();
		
		/*
		 * Refresh once more after a delay
		 */
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Nothing removes the runnable from the handler, so it can run after onDestroy.
				// Any exception it throws is ignored.
				try {
					adapter.notifyDataSetChanged();
				} catch (Exception e) {}
			}
        }, 5000);
		
	}
	
	@Override
	protected void onResume() {
		AppState.currentActivity=this;
		// Registers again and redraws each time the screen comes back to the front, so changes
		// made while another screen was shown appear.
		ManagerRegistry.getInstance().addListener(this);
		if (adapter!=null) adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		ManagerRegistry.getInstance().removeListener(this);
		super.onDestroy();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes below 10 leave this screen open. Codes of 10 or more, such as those relayed from
		// PathChangeActivity, are forwarded unchanged.
		if (resultCode >= 10 ) {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		selectedPosition = position;

		// Row bands: 9–12 area download, 13 a second mass load, 1–8 materials, 14 path change, 15
		// update. Row 0 and any row above 15 match no branch and do nothing.
		if (position > 8 && position <= 12) {
	    // Map download dialog
			if (!isFinishing()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			 
				// set title
				alertDialogBuilder.setTitle(AppResources.getInstance().getString("warning"));
			 
				// set dialog message
				alertDialogBuilder
					.setMessage(AppResources.getInstance().getString("massloadwarningsection"))
					.setCancelable(false)
					.setPositiveButton(AppResources.getInstance().getString("ok"),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Return the requested area size
							int xSize = 0;
							int ySize = 0;
							switch (MapMaterialActivity.selectedPosition ) {
								case 9:
									xSize = 5000;
									ySize = 5000;
									break;
								case 10:
									xSize = 10000;
									ySize = 10000;
									break;
								case 11:
									xSize = 20000;
									ySize = 20000;
									break;
								case 12:
									xSize = 50000;
									ySize = 50000;
									break;
							}
							// The caller tells this answer apart from the others (52, 53) by
							// resultIdentifier 51. Only this answer carries the x and y sizes.
							Intent myIntent = new Intent()
								.putExtra("resultIdentifier",51)
								.putExtra("com.ralsaria.smma.loadTiles.x", xSize)
								.putExtra("com.ralsaria.smma.loadTiles.y", ySize);
							setResult(11, myIntent);
							finish();
						}
					  })
					.setNegativeButton(AppResources.getInstance().getString("cancel"),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
	
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
			 
				// show it
				alertDialog.show();
			} else {
				// A dialog is not shown on a finishing activity. The skipped dialog is reported
				// instead.
				ErrorReporter.report(new Exception("Wanted to show AlertDialog but activity isFinishing"));
			}
		}
		
		else if (position == 13) {
			if (!isFinishing()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			 
				// set title
				alertDialogBuilder.setTitle(AppResources.getInstance().getString("warning"));
			 
				// set dialog message
				alertDialogBuilder
					.setMessage(AppResources.getInstance().getString("massloadwarningsection"))
					.setCancelable(false)
					.setPositiveButton(AppResources.getInstance().getString("ok"),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Same confirmation text as rows 9–12, but the answer is identifier 52
							// with no size extras.
							Intent myIntent = new Intent()
								.putExtra("resultIdentifier",52);
							setResult(11, myIntent);
							finish();
						}
					  })
					.setNegativeButton(AppResources.getInstance().getString("cancel"),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
	
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
			 
				// show it
				alertDialog.show();
			} else {
				ErrorReporter.report(new Exception("Wanted to show AlertDialog but activity isFinishing"));
			}
		}
		
		else if (position > 0 && position <= 8) {
			// The clicked row number is passed directly to the adapter to fetch the material.
			ManagerRegistry.getInstance().openMaterial(adapter.getMaterial(position),this);
		}
		
		// Change Path Activiy
		else if (position == 14) {
			// Its results return to onActivityResult above under request code 1.
			Intent pathIntent = new Intent(this,PathChangeActivity.class);
			startActivityForResult(pathIntent, 1);
		}
		
		// Update App
		else if (position == 15) {
			
			// Unlike rows 9–13, this branch has no else, so a click while the screen is finishing
			// is dropped without a report.
			if (!isFinishing()) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			 
				// set title
				alertDialogBuilder.setTitle(AppResources.getInstance().getString("warning"));
			 
				// set dialog message
				alertDialogBuilder
					.setMessage(AppResources.getInstance().getString("updatewarning"))
					.setCancelable(false)
					.setPositiveButton(AppResources.getInstance().getString("ok"),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Identifier 53 marks the update choice for the caller.
							Intent myIntent = new Intent()
								.putExtra("resultIdentifier",53);
							setResult(11, myIntent);
							finish();
						}
					  })
					.setNegativeButton(AppResources.getInstance().getString("cancel"),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
	
				// create alert dialog
				AlertDialog alertDialog = alertDialogBuilder.create();
			 
				// show it
				alertDialog.show();
			}
			
		}

	}

	

}
