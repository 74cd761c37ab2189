/*
 * Search screen that places a SearchBar above a SearchAdapter. Typed text runs a search, and
 * tapping a hit closes the screen with result 11, identifier 50 and the point's coordinates. The
 * same text listener also recognises special inputs. A trailing newline submits the text. A
 * leading # together with "reset" and "Settings" resets settings. "$<number> <code>" activates a
 * session when the code matches an hourly SHA-256 value. Leading @ commands delete a file, the DHM
 * or tiles directory, or the whole root. Each window-focus gain sets the result back to
 * RESULT_CANCELED, so leaving without a choice reports a cancel.
 */
package com.ralsaria.smma.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;
import com.ralsaria.smma.core.services.FileStorage;
import com.ralsaria.smma.core.services.ResetHelper;
import com.ralsaria.smma.gui.elements.SearchBar;
import com.ralsaria.smma.gui.elements.TextSubmitListener;
import com.ralsaria.smma.model.GeoPoint;
import com.ralsaria.smma.model.session.SessionManager;
import com.google.android.gms.common.util.g;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class NamesdbSearchActivity extends Activity implements TextSubmitListener,AdapterView.OnItemClickListener {

	private SearchAdapter searchAdapter;
	private String lastQuery;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setTitle(AppResources.getInstance(this).getString("MenuSearch"));

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		this.setContentView(layout);
		
		SearchBar sb=new SearchBar(this,this);
		layout.addView(sb);
		
		searchAdapter=new SearchAdapter(this);
		searchAdapter.setOnItemClickListener(this);
		layout.addView(searchAdapter);
		
		this.lastQuery=null;
	}
	
	@Override
	protected void onResume() {
		AppState.currentActivity=this;
		super.onResume();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		if (hasFocus) {
		 	// Every later path that picks a result calls setResult right before finish, so this
		 	// reset affects only plain exits.
		 	setResult(RESULT_CANCELED);
		  }
		super.onWindowFocusChanged(hasFocus);
	}

	
	@Override
	protected void onDestroy() {
		// The adapter is cleared in onPause as well, so a visible screen always starts from an
		// empty list.
		searchAdapter.clear();
		super.onDestroy();
	}

	// Listener for the EditText
	@Override
	public void onTextChanged(EditText editText, String text) {
		
		// remove new line signs if the text ends with a newline
		if (text.length() > 0 && text.endsWith("\n")) {
			
			// For example, "main st \n" becomes "main st", is written back with the cursor at its
			// end, and is submitted. The early return means submitted text is never checked for
			// the #, $ or @ prefixes.
			text = text.replace("\n", "");
			text = text.replace("\r", "");
			text = text.trim();
			
			// set text to be only the search text
			editText.setText(text);	
			editText.setSelection(editText.getText().length());
			onTextSubmitted(editText,text);
			
			return;
		}
		
		// the first character is # (code for resetting settings)
		else if (text.length() > 0 && text.startsWith("#")) {
			// This chain is separate from the one below. "#reset Settings" therefore also falls
			// through to the final else and is searched as ordinary text.
			if (text.contains("reset") && text.contains("Settings")) {
				ResetHelper.reset();
			}
			
		}
		
		// activation code: $<province> <secret>
		if(text.length()>5&&text.charAt(0)=='$'){ 
			if(text.substring(1).contains(" ")){
				// Only the first two space-separated parts are used, and any further words are
				// ignored.
				String [] parts=text.substring(1).split(" ");
				String province=parts[0];
				if(parts.length>1){
					String secret=parts[1].replace("-", "");
					
					Calendar cal = Calendar.getInstance();
					boolean valid=isSecretValid(cal, province, secret);
					
					if(valid) {
						SessionManager.getInstance().activate(Integer.parseInt(province));
						setResult(12, new Intent());
						finish();
					}
					else{
						// accept codes from the previous hour as well
						cal.add(Calendar.HOUR,-1);
						valid=isSecretValid(cal, province, secret);

						if(valid) {
							SessionManager.getInstance().activate(Integer.parseInt(province));
							setResult(12, new Intent());
							finish();
						}
					}
				}
			}
		}
		// check if the string starts with @ (Admin Command)
		else if (text.length() > 0 && text.startsWith("@")) {
			// check for file delete
			if (text.contains(":delete")) {
				// "@notes.txt:delete" becomes "notes.txt" and is resolved under the storage root.
				text = text.split("@")[1];
				text = text.split(":delete")[0];
				File fc = new File(FileStorage.getRootPath()+"/"+text);
				if (fc.exists()) {
					fc.delete();
					AppState.showToast("File deleted!");
				} else {
					AppState.showToast("File not found!");
				}
				this.finish();
			} else if (text.contains("deleteDHM")) {
				File fc = FileStorage.getDhmDirectory();
				FileStorage.deleteDirectory(fc);
				this.finish();
			} else if (text.contains("deleteTiles")) {
				File fc = FileStorage.getTilesDirectory();
				FileStorage.deleteDirectory(fc);
				this.finish();
			} else if (text.contains("deleteAll")) {
					// The finally block finishes the screen and kills the process even if clearing
					// or deleting throws.
					try {
						FileStorage.clearCache();
						FileStorage.deleteDirectory(new File(FileStorage.getRootPath()));
					} finally {
						this.finish();
						android.os.Process.killProcess(android.os.Process.myPid());
					}
			}
		} else {
			searchAdapter.search(text,false);
		}
	}
	
	/**
	 * Builds the text "<UTC hour><province>Sampleton\n", hashes it with SHA-256, passes the digest
	 * to g.a and compares the first 8 characters of the result with the secret. Any exception,
	 * including a result shorter than 8 characters, yields false.
	 */
	private boolean isSecretValid(Calendar cal,String province,String secret){
		try {
			// A fixed locale and time zone make the hour text the same on every device.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH",Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC")); 
			String countString=format.format(cal.getTime())+province+"Sampleton"+"\n";
			
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.reset();
			byte[] input = digest.digest(countString.getBytes());
			String encodedInput= g.a(input).substring(0,8);
			
			if(encodedInput.equals(secret)) return true;
			else return false;
		} catch(Exception e) {
			Log.v("amma","Exception checking secret: "+e.getMessage());
			return false;
		}
	}

	// ------------------------------ ListItemOnClick Listener ---------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// report the selected position
		GeoPoint geo = searchAdapter.getPoint(position);
		// Identifier 50 tells the caller that the extras hold a centre position.
		Intent myIntent = new Intent()
			.putExtra("resultIdentifier",50)
			.putExtra("com.ralsaria.smma.centerpos.x", geo.x)
			.putExtra("com.ralsaria.smma.centerpos.y", geo.y);
		setResult(11, myIntent);
		finish();
	}
	

	// ------------------------------ OnTextSubmit Listener ---------------------------


	@Override
	public void onTextSubmitted(EditText editText, String text) {
		// Hides the soft keyboard, then searches with the flag true, whereas typing searches with
		// false.
		InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		searchAdapter.search(text,true);
	}

	@Override
	protected void onPause() {
		searchAdapter.clear();
		super.onPause();
	}
}
