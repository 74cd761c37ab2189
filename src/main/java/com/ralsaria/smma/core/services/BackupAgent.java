/*
 * Backs up the app's backup file through FileBackupHelper under the key "pcf", but only when that
 * file exists at the time the agent is created; onBackup and onRestore just delegate to
 * BackupAgentHelper.
 */
package com.ralsaria.smma.core.services;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class BackupAgent extends BackupAgentHelper {

	@Override
	public void onBackup(ParcelFileDescriptor oldState,
	                     BackupDataOutput data, ParcelFileDescriptor newState)
			throws IOException {
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onCreate() {
		FileBackupHelper helper;
		// If the file is absent, no helper is registered and that pass backs up nothing.
		if (FileStorage.getBackupFile().exists()) {
			helper = new FileBackupHelper(this,
					FileStorage.getBackupFile().getName());
			addHelper("pcf", helper);
		}
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode,
	                      ParcelFileDescriptor newState) throws IOException {
		super.onRestore(data, appVersionCode, newState);
	}
}
