/*
 * Entry activity that runs a license check on start, then opens the 3D map, and imports map files
 * handed to it by intents. onCreate installs the crash handler, sets up AppState, AppResources,
 * ManagerRegistry and FileStorage, then calls checkLicense. LicenseResultHandler's callbacks post
 * StartMapTask or ShowDialogTask to the UI thread. When the map returns result code 99, the task
 * moves to the back and mapReturned makes the next onResume start the map again. onResume and
 * onNewIntent pass intent data to importIntentFile and drop it from the current intent, while
 * onPause, finish, onDestroy and finalize save AppState.
 */
package com.ralsaria.smma;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;
import com.ralsaria.smma.core.services.CrashHandler;
import com.ralsaria.smma.core.services.FileStorage;
import com.ralsaria.smma.core.services.ManagerRegistry;
import com.ralsaria.smma.core.services.importExport.ImportExportManager;
import com.ralsaria.smma.gui.Map3DActivity;
import com.ralsaria.smma.licensing.LicenseCallbackWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Main extends Activity {

	// the first pause after start does not save the state
	boolean skipPauseCleanup = true;

	// Generate 20 random bytes, and put them here.
	private static final byte[] salt = new byte[]{
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0
	};

	/**
	 * Set in checkLicense and handed to licenseChecker.f.
	 */
	private com.android.vending.licensing.e licenseCallback;
	private com.android.vending.licensing.d licenseChecker;

	/**
	 * onCreateDialog ignores the id, so showDialog(0) always yields the license dialog built
	 * there.
	 */
	private class ShowDialogTask implements Runnable {
		@Override
		public void run() {
			showDialog(0);
		}
	}

	/**
	 * Request code 1 is not checked in onActivityResult; only the result code 99 changes
	 * behaviour.
	 */
	private class StartMapTask implements Runnable {
		@Override
		public void run() {
			Intent intent = new Intent(activity, Map3DActivity.class);
			activity.startActivityForResult(intent, 1);
		}
	}

	/**
	 * Each callback returns early once the activity is finishing, so no dialog or map is opened on
	 * a dying activity. runOnUiThread keeps the UI work on the UI thread, whichever thread calls
	 * back.
	 */
	private class LicenseResultHandler implements com.android.vending.licensing.e {
		@Override
		public void c() {
			if (isFinishing()) {
				return;
			}
			runOnUiThread(new StartMapTask());
		}

		@Override
		public void a() {
			if (isFinishing()) {
				return;
			}
			// is this ever needed?
			runOnUiThread(new ShowDialogTask());

			// Should not allow access. In most cases, the app should assume
			// the user has access unless it encounters this. If it does,
			// the app should inform the user of their unlicensed ways
			// and then either shut down the app or limit the user to a
			// restricted set of features.
			// In this example, we show a dialog that takes the user to Market.
		}

		@Override
		public void b(com.android.vending.licensing.e.a_2 errorCode) {
			if (isFinishing()) {
				return;
			}
			runOnUiThread(new StartMapTask());

			// This is a polite way of saying the developer made a mistake
			// while setting up or calling the license checker library.
			// Please examine the error code and fix the error.
		}
	}

	/**
	 * Equals this after onCreate; the inner tasks and onActivityResult use it as the launching
	 * activity.
	 */
	private Activity activity;

	/**
	 * Set by onActivityResult on result 99 and cleared by the next onResume, which then restarts
	 * the map.
	 */
	private boolean mapReturned = false;

	/**
	 * Takes one of three paths, and each ends in runPendingImports. A local file with a known
	 * extension is copied under its own name. A kmz has its first .kml entry written out. Anything
	 * else gets its type from the MIME type or from its first lines and is streamed to an
	 * external_<timestamp>.<type> file.
	 */
	private void importIntentFile(Intent intent) throws IOException {
		Log.v("amma", "*** handle Possible File");
		String path = intent.getData().getPath();
		File extFile = new File(path);
		String extName = extFile.getName();
		// With no dot, lastIndexOf gives -1, so the whole name is used: "track" stays "track" and
		// matches no extension, while "a.GPX" gives "GPX", which matches case-insensitively.
		String extExt = extName.substring(extName.lastIndexOf(".") + 1);
		// isFile fails for content URIs whose path is not a real file, so they fall through to the
		// content resolver below.
		if (extFile.isFile() && (extExt.equalsIgnoreCase("gpx") || extExt.equalsIgnoreCase(
				"xol") || extExt.equalsIgnoreCase("ovl") || extExt.equalsIgnoreCase("kml"))) {
			// known extension - just copy
			FileStorage.copyFile(extFile, new File(FileStorage.getStorageDirectory() + "/" + extName));
			ImportExportManager.getInstance(this).runPendingImports();
			return;
		}

		// getType may return null; the equals calls below put the constant first, so null simply
		// matches no type.
		String mimeType = getContentResolver().getType(intent.getData());
		String gpxType = null;
		String kmlType = null;

		if ("application/gpx+xml".equals(mimeType) || "application/gpx".equals(mimeType)) {
			gpxType = "gpx";
		}
		if ("application/vnd.google-earth.kml+xml".equals(mimeType)) {
			kmlType = "kml";
		}

		// check kmz
		InputStream in = getContentResolver().openInputStream(intent.getData());
		// This stream serves both the zip path and the header sniff below.
		boolean isKmz = "application/vnd.google-earth.kmz".equals(mimeType);
		if (isKmz) {
			Log.v("smma", "kmz detected - lets unzip it");
			ZipInputStream zin = new ZipInputStream (new BufferedInputStream(in));
			try {
				// Reads each entry fully into memory. The loop ends by return, either after the
				// first .kml entry or at the end of the archive; an archive with no .kml imports
				// nothing. The finally block closes both streams either way.
				while (true) {
					ZipEntry ze = zin.getNextEntry();
					if (ze == null)
						return;
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					int i;
					byte[] buffer = new byte[1024];
					while((i = zin.read(buffer)) != -1) {
						bos.write(buffer, 0, i);
					}
					String filename = ze.getName();
					byte[] data = bos.toByteArray();
					Log.v("smma", "filename = " + filename);
					// For example "doc.kml" is written, while "images/icon.png" is read and
					// discarded.
					if (filename.endsWith(".kml")) {
						// OK, we have a new KML
						String resolvedType = "kml";
						Calendar now = Calendar.getInstance();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_-HH_mm_ss");
						String st= sdf.format(now.getTime());
						// The name is "external_" plus the formatted time, so imports in different
						// seconds never share a file.
						File file = new File(FileStorage.getStorageDirectory() + "/" + "external_" + st + "." + resolvedType);
						FileOutputStream fos = new FileOutputStream (file);
						fos.write(data);
						fos.close();
						ImportExportManager.getInstance(this).runPendingImports();
						return;
					}
				}
			}  finally {
				zin.close();
				in.close();
			}

		}
		// END: kmz detection


		BufferedReader br = new BufferedReader(new InputStreamReader(in));
		StringBuilder buffy = new StringBuilder();
		String s;
		int i = 0;
		while ((s = br.readLine()) != null && i++ < 3) {
			buffy.append(s);
		}
		in.close();
		in = getContentResolver().openInputStream(intent.getData());
		String content = buffy.toString();
		String resolvedType;
		// A recognised MIME type wins over the content guess.
		if (gpxType != null) {
			resolvedType = gpxType; // gpx
		} else if (kmlType != null) {
			resolvedType = kmlType; // kml
		} else {
			// guess
			if (content.contains("gpx")) {
				resolvedType = "gpx"; // gpx
			} else if (content.contains("overlay")) {
				resolvedType = "xol";
			} else if (content.contains("kml")) {
				resolvedType = "kml"; // kml unrecognized
			} else if (content.contains("loc")) {
				resolvedType = "loc";
			} else {
				resolvedType = "ovl";
			}
		}
		Log.v("smma", "Main detected " + resolvedType + " file");
		Calendar now = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_-HH_mm_ss");
		String st= sdf.format(now.getTime());
		FileStorage.saveStream(in, new File(FileStorage.getStorageDirectory() + "/" + "external_" + st + "." + resolvedType));
		ImportExportManager.getInstance(this).runPendingImports();
		in.close();
	}

	/**
	 * Makes sure the legacy-mode preference exists, derives a device hash, builds licenseChecker
	 * and passes licenseCallback to its f method.
	 */
	public void checkLicense() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		String legacy = settings.getString("com.ralsaria.amma.legacymodekey", null);
		// test if legacy mode is set, otherwise set it (wont change value if already set)
		if (legacy == null) {
			settings.edit().putString("com.ralsaria.amma.legacymodekey", "").apply();
		}


		// Concatenating with "" turns a null ANDROID_ID into the string "null", so hashCode below
		// cannot throw.
		String android_id = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

		// The int hashCode is sign-extended into the high 64 bits. (0 << 32) is 0, so the low 64
		// bits are just the constant.
		String deviceHash = new UUID(android_id.hashCode(),
				((long) 0 << 32) | 170320750).toString();

		// Construct the LicenseCheckerCallback. The library calls this when done.
		licenseCallback = new LicenseResultHandler();

		//Construct the LicenseChecker with a Policy.
		licenseChecker = new com.android.vending.licensing.d(
				this, new LicenseCallbackWrapper(this,
				new com.android.vending.licensing.a_2(salt, getPackageName(), deviceHash)),
				"BASE64_PUBLIC_KEY_PLACEHOLDER" // Your public licensing key.
		);
		licenseChecker.f(licenseCallback);
	}

	/**
	 * Saves state when the object is collected. Together with finish, onDestroy and onPause, state
	 * may be saved several times.
	 */
	@Override
	protected void finalize() throws Throwable {
		AppState.saveState(this, Map3DActivity.getMapController());
		super.finalize();
	}

	@Override
	public void finish() {
		AppState.saveState(this, Map3DActivity.getMapController());
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result code leaves this activity in front and starts nothing.
		if (resultCode == 99) {
			mapReturned = true;
			// mapReturned makes the next onResume relaunch the map, so returning to the app lands
			// on the map again.
			activity.moveTaskToBack(true); // send the activity to background
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppState.currentActivity = this;

		// Locks the activity to a sensor-independent orientation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		activity = this;
		Log.v("smma", "-------------------------------------------------------\n"
				+ "New start of Android Map Mobile for Android vc:" + AppState.getVersionCode
				(this) + " vn:" + AppState.getVersionName(this));

		Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof check keeps a recreated activity from wrapping the handler a second time.
		if (!(oldHandler instanceof CrashHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(oldHandler));
		}

		AppState.currentActivity = this;
		// These run before checkLicense, so they are set up before a license callback can start
		// the map.
		AppState.init(this);
		AppResources.load(this);
		ManagerRegistry.getInstance().register(this);
		FileStorage.initialize();

		checkLicense();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return new AlertDialog.Builder(this)
				.setTitle("License Check")
				.setCancelable(false)
				.setMessage("This application is not licensed or the grace period has been expired. " +
						"Please connect to the internet and try again. If the problem persists, " +
						"please contact the support.")
				.setPositiveButton("Buy App", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + getPackageName()));
						startActivity(marketIntent);
						finish();
					}

				})
				.setNegativeButton("Exit", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(1);
					}

				})
				.create();
	}


	@Override
	protected void onDestroy() {
		// Saves state before super.onDestroy, while Map3DActivity's controller can still be read.
		AppState.saveState(this, Map3DActivity.getMapController());
		FileStorage.initialize();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		try {
			Log.v("amma", "*** On new intent");
			// Failures are only logged, so a bad file does not stop the intent from becoming
			// current.
			importIntentFile(intent);
		} catch (Exception e) {
			Log.v("smma", "Main received data intent, but an exception was thrown: " + e
					.getMessage());
		}
		super.onNewIntent(intent);
		// The new intent becomes current without its file, which is imported above, so that
		// onResume does not import it again
		setIntent(intent.setData(null));
	}

	@Override
	protected void onPause() {
		// The first pause after a create only clears the flag; later pauses save.
		if (!skipPauseCleanup) {
			AppState.saveState(this, Map3DActivity.getMapController());
		} else {
			skipPauseCleanup = false;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Refreshed on every resume, so the storage dialog below and other AppState users get the
		// front activity.
		AppState.currentActivity = this;
		String state = Environment.getExternalStorageState();
		// Without mounted external storage the app shows a fatal dialog whose OK button exits the
		// process.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			if (!AppState.currentActivity.isFinishing()) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(AppState.currentActivity);
				alertDialog.setTitle(AppResources.getInstance().getString("error"));
				alertDialog.setMessage(AppResources.getInstance().getString("sdCardFailed"));
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton(AppResources.getInstance().getString("ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(1);
					}
				});
				AlertDialog dialog = alertDialog.create();
				dialog.show();
			} else {
				new Exception("Wanted to show AlertDialog but activity isFinishing");
			}
		} else {
			// The map is relaunched only when storage is mounted and only once per return with
			// code 99.
			if (mapReturned) {
				mapReturned = false;
				activity.runOnUiThread(new StartMapTask());
			}
		}

		try {
			Log.v("amma", "*** handle Possible File soon");
			Intent intent = getIntent();
			if (intent != null && intent.getData() != null) {
				// The file is imported once: the current intent keeps no file for later resumes
				setIntent(new Intent(intent).setData(null));
				importIntentFile(intent);
			}
		} catch (Exception e) {
			Log.v("smma", "Main received data intent, but an exception was thrown: " + e
                    .getMessage());
		}
		super.onResume();
	}
}
