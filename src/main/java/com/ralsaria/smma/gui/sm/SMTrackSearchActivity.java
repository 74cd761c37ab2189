/*
 * Lets the user search routes by text and open one. onCreate stacks a status MessageView, a
 * SearchBar and a RouteSearchAdapter. Submitting text sets the adapter's search string and hides
 * the keyboard, and a clicked result opens SMTrackActivity with that row's _ID. onResume ensures
 * PurchaseManager has a selection from 1 to 5 and shows its title and icon in the banner. Any
 * result code of 10 or more from a child screen is passed back to this screen's caller, and this
 * screen then closes.
 */
package com.ralsaria.smma.gui.sm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.ralsaria.smma.model.data.PurchaseManager;
import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.gui.elements.ActionListener;
import com.ralsaria.smma.gui.elements.MessageView;
import com.ralsaria.smma.gui.elements.SearchBar;
import com.ralsaria.smma.gui.elements.TextSubmitListener;

public class SMTrackSearchActivity extends Activity implements TextSubmitListener, OnItemClickListener, ActionListener {

	

	@Override
	public boolean onAction(View source) {
		// Tapping the banner opens SMActivity in routes-only mode only when PurchaseManager
		// reports a purchase; otherwise the tap only writes a log line.
		if (PurchaseManager.getInstance().isPurchased()) {
			Intent intent = new Intent(this, SMActivity.class);
			intent.putExtra("com.ralsaria.smma.SMActivityShowOnlyRoutes", true);
			startActivityForResult(intent, 1);
		} else {
			Log.v("smma", "SMTrackSearchActivity: not displaying SMController because it is not purchased.");
		}
		return true;
	}

	private RouteSearchAdapter searchAdapter;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Codes below 10 keep this screen open; code 11 from SMTrackActivity is forwarded together
    	// with its centre extras.
    	if (resultCode >= 10) {
    		setResult(resultCode, data);
        	finish();
    	}
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(AppResources.getInstance(this).getString("MenuSearchCHMobile"));

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        setContentView(mainLayout);
        
		LayoutParams statusBarParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		statusBarParams.weight = 0.0f;
		statusBarParams.gravity = Gravity.TOP;
		statusBanner = new MessageView(this, this);
		statusBanner.setLayoutParams(statusBarParams);
        mainLayout.addView(statusBanner);
		
		SearchBar bar = new SearchBar(this, this);
		mainLayout.addView(bar);
        
		searchAdapter = new RouteSearchAdapter(this);
        searchAdapter.setOnItemClickListener(this);
        mainLayout.addView(searchAdapter);

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter's cursor for the clicked position supplies the route id from its
		// BaseColumns._ID column.
		Cursor cursor = searchAdapter.getCursor(position);
		Intent intent = new Intent(this, SMTrackActivity.class);
		intent.putExtra("route_id", cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
		startActivityForResult(intent, 1);
	}

	private MessageView statusBanner;

	/**
	 * Typing alone does nothing; the search runs only on submit.
	 */
	@Override
	public void onTextChanged(EditText field, String text) {
	}

	@Override
	public void onTextSubmitted(EditText field, String text) {
		searchAdapter.setSearchString(text);
		
		// hide keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(
	      Context.INPUT_METHOD_SERVICE);
	    // HIDE_NOT_ALWAYS hides the keyboard unless it was explicitly forced open.
	    imm.hideSoftInputFromWindow(field.getApplicationWindowToken(),
	      InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		int selectedIndex = PurchaseManager.getInstance().getSelected();

		// Any value outside 1 to 5, such as 0 from a click on SMActivity's first row, is reset
		// through setSelected(1, false) before the banner reads the selection again.
		if (selectedIndex >= 1 && selectedIndex <= 5) {
			// a valid route is selected. good
		} else {
			// no route selected or an item was selected that does not correspond to a route
			PurchaseManager.getInstance().setSelected(1,false);
		}

		
		selectedIndex = PurchaseManager.getInstance().getSelected();
		statusBanner.setMessage(PurchaseManager.getMenuTitle(selectedIndex));
		statusBanner.setIcon(PurchaseManager.getMenuIcon(selectedIndex));
	}

}
