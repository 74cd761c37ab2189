/*
 * Lets the user pick a new storage root and move the existing data there. Row 0 shows the pending
 * path and opens TextFieldActivity to edit it, and rows after the four fixed ones offer
 * app-specific external directories. Row 1 calls startCopy, which checks the pending path against
 * FileStorage's root and runs CopyPathTask. The task copies the tree on a background thread, sets
 * the new root and deletes the old tree. On success the result dialog schedules a restart of
 * Map3DActivity and kills the process. On failure the pending path reverts to the stored root.
 */
package com.ralsaria.smma.gui;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralsaria.smma.core.services.AppResources;
import com.ralsaria.smma.core.services.AppState;
import com.ralsaria.smma.core.services.FileStorage;
import com.ralsaria.smma.gui.elements.ListItemView;
import com.ralsaria.smma.gui.elements.TextFieldActivity;
import com.ralsaria.smma.gui.elements.TitleContentView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PathChangeActivity extends ListActivity {
	public PathListAdapter adapter;
	/**
	 * Empty before KitKat. Entries can be null when a storage volume is unavailable, and the code
	 * checks for that before each use.
	 */
	private File[] externalDirs;
	/**
	 * Sent to TextFieldActivity and compared when its answer returns, so only that answer changes
	 * the path.
	 */
	public final String newPathKey="com.ralsaria.smma.newpathidentifier";
	
	
	public String getCurrentPath() {
		return currentPath;
	}

	/**
	 * The chosen path, not yet applied. It becomes the root only through startCopy or
	 * CopyPathTask.
	 */
	public String currentPath;
	
	
	/**
	 * Shows succeeded/failed path change dialog and calls restart command
	 * 
	 * @param succeeded whether the path change succeeded
	 */
	private void showResultDialog(boolean succeeded) {
		
		// create the dialog
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		 
		// set dialog message
		dialog.setMessage(AppResources.getInstance(PathChangeActivity.this).getString("changePathSucceeded"));
	
		// The success message set above stays only on this branch. The failure branch replaces it.
		if (succeeded) {
			// Restart the application with AlarmManager
			dialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					
					// An RTC alarm 1000 ms from now opens Map3DActivity, built from
					// AppState.currentActivity (this screen after onResume). The process is then
					// killed, so the app returns only through that alarm.
					AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,PendingIntent.getActivity(AppState.currentActivity.getBaseContext(), 0,new Intent(AppState.currentActivity, Map3DActivity.class), PendingIntent.FLAG_CANCEL_CURRENT));
				    android.os.Process.killProcess(android.os.Process.myPid());
					
				}
			  });
		} else {
			dialog.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					// Reverts the pending path to the stored root and redraws row 0.
					currentPath = FileStorage.getRootPath();
					adapter.notifyDataSetChanged();
				}
			  });
			dialog.setMessage(AppResources.getInstance(PathChangeActivity.this).getString("changePathFailed"));
		}
		
		// Create and show
		dialog.create().show();
	}
	
	
	/**
	 * Task to copy the current path
	 */
	private class CopyPathTask extends AsyncTask<File, Long, Boolean> {
		private ProgressDialog progressDialog;
		private Context context;
		/**
		 * Counts every file and directory visited and is shown in the progress message.
		 */
		private Long copiedCount;
		
		public CopyPathTask(Context context) {
			this.context = context; 
			this.copiedCount = new Long(0);
		}
		
		/**
		 * Copy files recursively
		 * 
		 * @param sourceFile
		 * @param destFile
		 * @throws IOException
		 */
		public void copyRecursive(File sourceFile, File destFile) throws IOException {
			// Counted before each entry, directories included. A folder holding two files reaches
			// 3.
			copiedCount++;
			publishProgress(copiedCount);
			
			if (!sourceFile.isDirectory()) {
				// Creates missing parent folders before the file itself is written.
				File parent = destFile.getParentFile(); // create parent dir
				if (parent != null && ! parent.exists()) {
				   if (!parent.mkdirs()) {
						  throw new IOException("Cannot create dir "+parent.getAbsolutePath());
				   }
				}
				InputStream in = new FileInputStream(sourceFile);
				OutputStream out = null;
				// Both streams are closed even if reading or writing fails. The input is opened
				// before the try, so a failed open leaves nothing to close.
				try {
					out = new FileOutputStream(destFile);
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} finally {
					in.close();
					if (out != null) {
						out.close();
					}
				}
			} else {
				
				// An existing target must be an empty directory. list() returns null for a plain
				// file, so a file target fails too.
				if (!destFile.exists()) { // create target dir
					if (!destFile.mkdirs()) {
						   throw new IOException("Cannot create dir "+destFile.getAbsolutePath());
					}
				}
				else {
					String [] children = destFile.list(); // null when the target is a file
					if (children == null || children.length > 0) {
						throw new IOException("Target is not an empty dir: "+destFile.getAbsolutePath());
					}					 
				}
				
				String[] children = sourceFile.list();
				for (int i=0; i<children.length; i++) {
					copyRecursive(new File(sourceFile, children[i]), new File(destFile, children[i]));
				}
				
				
			}
		}
		
		
		/**
		 * Delete files recursively
		 * 
		 * @param fileOrDirectory
		 */
		void deleteRecursive(File fileOrDirectory) {
		    // Children are removed before their folder, because a non-empty directory cannot be
		    // deleted. Each delete's success is not checked.
		    if (fileOrDirectory.isDirectory()) {
		        for (File child : fileOrDirectory.listFiles()) {
		            deleteRecursive(child);
		        }
		    }
		    fileOrDirectory.delete();
		}

		
		@Override
		protected Boolean doInBackground(File... files) {
			// The order matches the execute call in startCopy: source first, destination second.
			File sourceFile = files[0];
			File destFile = files[1];
			
			try {
				// copy data
				copyRecursive(sourceFile, destFile);
				
				// set new rootpath
				FileStorage.setRootPath(currentPath);
				
				// delete old data
				deleteRecursive(sourceFile);
			} catch (FileNotFoundException e) {
				// This catch must come before IOException because it is a subclass of it.
				Log.v("smma","FileNotFoundException while copying files:"+e.getMessage());
				return Boolean.FALSE;
			} catch (IOException e) {
				Log.v("smma","IOException while copying files:"+e.getMessage());
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}
		
	     @Override
	     protected void onProgressUpdate(Long... elements) {
	    	 // For example, after 42 entries the message reads the moveData text followed by
	    	 // "...42".
	    	 progressDialog.setMessage(AppResources.getInstance(PathChangeActivity.this).getString("moveData")+"..."+elements[0]);
	     }
		
	     
	     @Override
		protected void onPostExecute(Boolean result) {
			progressDialog.dismiss();
			if (result) {
				showResultDialog(true);
			} else {
				showResultDialog(false);
			}
		}
	     
	     @Override
	     protected void onPreExecute() {
	    	 // Runs on the UI thread before the copy starts and shows an indeterminate dialog that
	    	 // onPostExecute dismisses.
	    	 progressDialog = ProgressDialog.show(context, "",AppResources.getInstance(PathChangeActivity.this).getString("moveData"),true);
	     } 		 
	}
	

	/**
	 * Start copying data from old rootpath to newpath
	 */
	private void startCopy() {
		// With no root yet there is nothing to move, so the path is only stored and reported as a
		// success.
		if (FileStorage.getRootPath() == null) {
			FileStorage.setRootPath(currentPath);
			showResultDialog(true);
			return;
		}
		
		File sourceFile = new File(FileStorage.getRootPath());
		File destFile = new File(currentPath);
				
		// Rejects moves onto the root or into it. For example, root "/sdcard/smma" with pending
		// path "/sdcard/smma/sub" fails the contains test, since copying there would recurse into
		// the copy.
		if (currentPath.equals(FileStorage.getRootPath())) {
			showResultDialog(false);
		}
		else if (currentPath.contains(FileStorage.getRootPath())) {
			showResultDialog(false);
		} else if (sourceFile.equals(destFile)) {
			showResultDialog(false);
		} 
		else {
			new CopyPathTask(PathChangeActivity.this).execute(sourceFile, destFile);
		}
	}
	
	/**
	 * Needed for getExternalFilesDirs, which is only called after the SDK check below.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(AppResources.getInstance(this).getString("changePath"));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			externalDirs = this.getExternalFilesDirs(null);
		} else {
			externalDirs = new File[0];
		}
		
		// Create the list adapter and add the elements
		adapter=new PathListAdapter(this);
		setListAdapter(adapter);
		
		currentPath = FileStorage.getRootPath();
	}

	
	@Override
	protected void onResume() {
		AppState.currentActivity=this;
		super.onResume();
	}

	// --------------------------- Nested Activity OnResult --------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// This is a call getting returned from a sub activity
		
		if (resultCode >= 10) {
			// We hit a menu entry which closes everything and does what it needs to do
			this.setResult(resultCode, data);
			// Codes of 10 or more from any child screen are passed up with their data.
			this.finish();
		}	
		// This is a result from the TextFieldActivity
		else if (resultCode == 2) {
			// check the ID
			String tag  = data.getStringExtra("resultIdentifier");
			// A resultCode of 2 is expected to carry data. Answers with another tag are ignored.
			if (tag == null) {
			Log.v("bwma","ReportActivity: TextFieldActivity returned with no resultIdentifier set. Doing nothing!");
			} else if (tag.equals(newPathKey)) {
				// Only updates the pending path. Nothing moves until row 1 is tapped.
				currentPath = data.getStringExtra("text");
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Adapter
	 *
	 */
	class PathListAdapter extends BaseAdapter {
		private PathChangeActivity activity;
		/**
		 * Keys for the four fixed rows. Rows 0 and 2 use an empty key.
		 */
		private String[] labels = {"","moveData","","suggestions"};
		private AppResources helper;
		
		public PathListAdapter(PathChangeActivity activity) {
			this.activity = activity;
			this.helper = AppResources.getInstance(activity);
		}
		
		@Override
		public String getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			
			// With no external directories only rows 0 and 1 appear. With two directories there
			// are 6 rows, and rows 4 and 5 show externalDirs[0] and [1].
			if (externalDirs.length == 0) return labels.length - 2;
			return labels.length + externalDirs.length;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
	    public int getViewTypeCount() {
	        // One view type per row means a recycled view only returns to the same row, so the
	        // holder cast in getView always matches the view's class.
	        return labels.length + externalDirs.length;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        return position;
	    }

		public Bitmap getIcon(int position) {
			switch (position) {
				case 1:
					// Only row 1 has an icon. Every other row gets null.
					return AppResources.getInstance().getBitmap("IconChangePath");
			}
			return null;
		}
		
		public Bitmap getArrow(int position) {
			return helper.getBitmap("rightarrow");
		}

		public String getSubtitle(int position) {
			switch (position) {
				case 0:
					// Only row 0 has a subtitle, which is the pending path.
					return activity.currentPath;
			}
			return null;
		}
		
		public String getLabel(int position) {
			
			// Fixed rows use translated keys. Later rows show the directory path with the app's
			// data-folder part shortened to "...", or "" for a null entry.
			if (position < labels.length) {
				return helper.getString(labels[position]);
			} else if (externalDirs[position-labels.length] != null) {
				return externalDirs[position-labels.length].getAbsolutePath().replace("Android/data/com.ralsaria.amma/files", "...");
			} else {
				return "";
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {  
			View view=null;
			// Row 0 uses a title/content view with an arrow. All other rows use a list item with
			// the arrow hidden.
			if (position == 0) {
				TitleContentListAdapter.ViewHolder holder = null;
				if (convertView ==null) {
					view =new TitleContentView(activity);
					holder =new TitleContentListAdapter.ViewHolder();
					holder.title =((TitleContentView)view).getTitleText();
					holder.content=((TitleContentView)view).getContentText();
					holder.image =((TitleContentView)view).getImageView1();
					
					view.setTag(holder);
				}else
				{
					holder =(TitleContentListAdapter.ViewHolder)convertView.getTag();
					view=convertView;
				}
				holder.title.setText(getLabel(position));
				holder.content.setText(getSubtitle(position));
				holder.image.setImageBitmap(getArrow(position));
			}
			else if (position >= 1) {
				WaypointDetailAdapter.ViewHolder holder = null;
				if (convertView ==null) {
					view =new ListItemView(activity);
					holder =new WaypointDetailAdapter.ViewHolder();
					holder.label =((ListItemView)view).getTextView0();
					holder.icon =((ListItemView)view).getImageView0();
					holder.arrow =((ListItemView)view).getImageView1();
					
					view.setTag(holder);
				}else
				{
					holder =(WaypointDetailAdapter.ViewHolder)convertView.getTag();
					view=convertView;
				}
				holder.label.setText(getLabel(position));
				holder.icon.setImageBitmap(getIcon(position));
				holder.arrow.setVisibility(View.INVISIBLE);
			}
			return view;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (position == 0) {
			// The edited text comes back to onActivityResult with resultCode 2 and this key.
			Intent myIntent = new Intent(this,TextFieldActivity.class);
			myIntent.putExtra("resultIdentifier", newPathKey);
			myIntent.putExtra("text", PathChangeActivity.this.getCurrentPath());
			myIntent.putExtra("title",AppResources.getInstance().getString("New Path"));
			startActivityForResult(myIntent, 1);
		} else if (position == 1) {
			// Copy Data
			startCopy();	
		} 
		
		// suggested external storage paths
		if (position > 3) {
			// Uses the same offset of 4 as getLabel. Rows 2 and 3 match no branch and do nothing.
			if (externalDirs[position-4] != null) {
				currentPath = externalDirs[position-4].getAbsolutePath();
				adapter.notifyDataSetChanged();
			}
		}
	
	}
}
