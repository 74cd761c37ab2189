package com.ralsaria.smma.gui.elements;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Selection;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * When a user clicks on the poi name field this activity is started to edit it.
 * 
 *
 */
public class TextFieldActivity extends Activity implements BackEventListener{
	private String resultIdentifier = null; //identifier which will be sent back over the result intent
	private EditTextWithBackEvent editText;
	private Activity activity;
	
	@Override
	public void onBackKeyPressed(EditTextWithBackEvent editText, String text) {
		// A back press caught in the field takes the same path as the activity's back key, so the
		// text is returned even while the keyboard is open.
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		Intent result = new Intent();
		// Echoed so the caller knows which field this edit belongs to.
		result.putExtra("resultIdentifier",resultIdentifier);
		result.putExtra("text", editText.getText().toString());
		// Code 2 is what WaypointActivity checks; it is below 10, so callers do not close.
		setResult(2, result);
		finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this; //for later use to show the keyboard
		
		/*
		 * get the data and identifier from the intent
		 */
		Intent data = getIntent();
		resultIdentifier = data.getStringExtra("resultIdentifier"); 
		// finish() only schedules closing; the view below is still built.
		if (resultIdentifier == null){
			Log.v("smma", "TextFieldActivity started without ActivityResultCodes.resultIdentifierKey set in the intent. Finish!");
			finish(); //this should never happen, the calling activity has to add the intent key
		}
		String title = data.getStringExtra("title"); 
		if (title == null){
			title = "";
		}
		setTitle(title);

		//get data and display it
		editText = new EditTextWithBackEvent(this);
		editText.setBackgroundColor(Color.BLACK);
		editText.setTextColor(Color.WHITE);
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lParam.weight=1;
		lParam.gravity = Gravity.TOP;
		editText.setLayoutParams(lParam);
		editText.setGravity(Gravity.TOP);
		// Single line, so the text cannot hold line breaks.
		editText.setSingleLine();
		setContentView(editText);
		
		String text = data.getStringExtra("text"); 
		if (text == null){
			text = "";
		}
		editText.setText(text);
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				//used to (re)open the keyboard if it was closed and user touches the field
				if (hasFocus) {
					// Reopens the keyboard each time the field gains focus.
					activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		editText.setEditTextBackEventDelegate(this);
		
		
		//move the cursor to the end of the text
		int pos = editText.length(); 
		Selection.setSelection(editText.getText(), pos);

	}
	

}
