/*
 * Receives fused-location result broadcasts and passes the batch's last location to LifecycleHub;
 * intents without a LocationResult are ignored.
 */
package com.ralsaria.smma.core.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.LocationResult;

public class LocationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (LocationResult.hasResult(intent)) {
			LocationResult locationResult = LocationResult.extractResult(intent);
			// A result can carry several fixes; only the most recent one is forwarded.
			Location location = locationResult.getLastLocation();
			Log.v("smma", "Location changed:" + location.toString());
			LifecycleHub.getInstance().updateLocation(location);
		}
	}
}
