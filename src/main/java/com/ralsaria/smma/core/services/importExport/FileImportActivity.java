/*
 * Takes a file path from the data URI of the intent that started or was re-delivered to this
 * activity. If the path names an existing file outside the app's private data directory and its
 * suffix is gpx, xol or ovl, the file is copied under FileStorage's base path and
 * ImportExportManager is asked to run pending imports. Intents without a usable path are only
 * logged.
 */
package com.ralsaria.smma.core.services.importExport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralsaria.smma.core.services.FileStorage;

import java.io.File;
import java.io.IOException;

public class FileImportActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		// Any exception, such as an intent with no data URI, is caught and logged, so
		// super.onCreate below still runs.
		try {
			String filePath = getIntent().getData().getPath();
			importFile(filePath);	
		} catch (Exception e) {
			Log.v("smma", "Main intent but no filePath");
		}
		
		super.onCreate(savedInstanceState);
	}
	
	
	@Override
    protected void onNewIntent(android.content.Intent intent) {
		
		try {
			String filePath = intent.getData().getPath();
			importFile(filePath);
		} catch (Exception e) {				
			Log.v("smma", "Main intent but no filePath");
		}
		
		super.onNewIntent(intent);
    }
	
	
	private void importFile(String filePath) {
		File file = new File(filePath);
		String name = file.getName();
		// The suffix is the text after the last dot, so "track.GPX" gives "GPX", which the
		// case-insensitive test accepts. With no dot, lastIndexOf returns -1 and the whole name is
		// used as the suffix.
		String suffix = name.substring(name.lastIndexOf(".")+1);
	
		if (file.isFile() && !isInAppDataDir(file) &&
				(suffix.equalsIgnoreCase("gpx") || suffix.equalsIgnoreCase("xol") || suffix.equalsIgnoreCase("ovl"))
				)   {					
			// The copy keeps the original file name and lands directly in the base path.
			// runPendingImports is called only after copyFile returns.
			FileStorage.copyFile(file, new File(FileStorage.getBasePath() + "/" + name ));
			ImportExportManager.getInstance(this).runPendingImports();
		} else {
			Log.v("smma", "Main received data intent, but file type is not supported:" + filePath );
		}
	}
	
	
	/**
	 * Canonical paths resolve ".." segments and symlinks before comparing. The added separator
	 * keeps a sibling directory such as ".../app2" from matching ".../app". If canonicalisation
	 * throws, the file is treated as inside the data directory, so it is not imported.
	 */
	private boolean isInAppDataDir(File file) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

}
