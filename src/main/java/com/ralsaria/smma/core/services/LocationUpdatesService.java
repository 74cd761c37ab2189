/*
 * Service that requests fused location updates, republishes each fix as a local broadcast and
 * keeps running as a foreground service with a notification while updates are requested and no
 * client is bound. requestLocationUpdates rebuilds locationRequest, sets the ForegroundState flag,
 * starts the service so it outlives its bindings, then registers locationCallback. Binding or
 * rebinding drops foreground mode, and onUnbind re-enters it unless a configuration change is
 * underway. The notification's cancel action restarts the service with an extra that makes
 * onStartCommand remove updates and stop.
 */
package com.ralsaria.smma.core.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralsaria.amma.R;
import com.ralsaria.smma.Main;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocationUpdatesService extends Service {

	private static final String TAG = LocationUpdatesService.class.getSimpleName();
	/**
	 * Backed by its own HandlerThread; onDestroy clears its queue and quits that thread's looper.
	 */
	private Handler serviceHandler;
	/**
	 * Set from the last-known-location lookup and from every accepted update.
	 */
	private Location currentLocation;
	private final IBinder binder = new LocalBinder();


	/**
	 * Lets in-process clients that bind get this service instance directly.
	 */
	public class LocalBinder extends Binder {
		LocationUpdatesService getService() {
			return LocationUpdatesService.this;
		}
	}


	private FusedLocationProviderClient fusedLocationClient;
	private LocationCallback locationCallback;
	private LocationRequest locationRequest;

	/**
	 * The identifier for the notification displayed for the foreground service.
	 */
	private static final int NOTIFICATION_ID = 345678;

	/**
	 * These are the key of the extra that marks starts from the notification's cancel action, the
	 * action of the local broadcast and the key of its location extra.
	 */
	private static final String EXTRA_STARTED_FROM_NOTIFICATION =
			"com.google.android.gms.location.sample.locationupdatesforegroundservice.started_from_notification";
	private static final String ACTION_BROADCAST =
			"com.google.android.gms.location.sample.locationupdatesforegroundservice.broadcast";
	private static final String EXTRA_LOCATION =
			"com.google.android.gms.location.sample.locationupdatesforegroundservice.location";
	
	/**
	 * Set true by onConfigurationChanged and reset by onBind and onRebind; while true, onUnbind
	 * does not go foreground.
	 */
	private boolean changingConfiguration = false;
	private NotificationManager notificationManager;

	/**
	 * High accuracy asks for a fix every 1000 ms. Low accuracy asks for one every 10000 ms,
	 * accepts them as often as every 5000 ms and wants 6 m of movement between fixes. Both use
	 * high-accuracy priority, and the result replaces locationRequest, which
	 * requestLocationUpdates must rebuild before registering.
	 */
	private void createLocationRequest(boolean highAccuracy) {
		locationRequest = new LocationRequest();
		if (highAccuracy) {
			locationRequest.setInterval(1000);
			locationRequest.setFastestInterval(1000);
		} else {
			locationRequest.setInterval(10000);
			locationRequest.setFastestInterval(5000);
			locationRequest.setSmallestDisplacement(6.0f);
		}
		locationRequest.setPriority(Priority.PRIORITY_HIGH_ACCURACY);
	}

	/**
	 * Asynchronous: the last known location is stored and sent to LifecycleHub only when the task
	 * succeeds with a non-null result. A missing permission surfaces as a SecurityException and is
	 * logged.
	 */
	private void requestLastLocation() {
		try {
			fusedLocationClient.getLastLocation()
					.addOnCompleteListener(new OnCompleteListener<Location>() {
						@Override
						public void onComplete(Task<Location> task) {
							if (task.isSuccessful() && task.getResult() != null) {
								currentLocation = task.getResult();
								LifecycleHub.getInstance().setCurrentLocation(currentLocation);
							} else {
								Log.w(TAG, "Failed to get location.");
							}
						}
					});
		} catch (SecurityException unlikely) {
			Log.e(TAG, "Lost location permission." + unlikely);
		}
	}

	private Notification buildNotification() {
		String text = getString(R.string.recording);

		Intent launchIntent = new Intent(this, LocationUpdatesService.class);
		// The extra marks this start as coming from the cancel action, which onStartCommand then
		// treats as a stop request.
		launchIntent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);

		PendingIntent pendingIntent = PendingIntent.getService(this, 0, launchIntent, PendingIntent
				.FLAG_UPDATE_CURRENT);

		PendingIntent activityIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, Main.class), 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_01")
				.addAction(R.drawable.ic_notification, getString(R.string.cancel),
				pendingIntent)
				.setContentText(text)
				.setOngoing(true)
				.setPriority(Notification.PRIORITY_HIGH)
				.setSmallIcon(R.drawable.ic_notification)
				.setTicker(text)
				.setWhen(System.currentTimeMillis());

		// The channel itself is created in onCreate on the same API levels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setChannelId("channel_01");
		}
		return builder.build();
	}

	private void onNewLocation(Location location) {
		Log.i(TAG, "New location: " + location);
		Log.i(TAG, "New Location Timestamp: " + location.getTime());
		// Updates arriving after LifecycleHub stops running are dropped and unregistered instead
		// of being broadcast.
		if (!LifecycleHub.getInstance().running) {
			Log.i(TAG, "Something is wrong ... not running, still getting updates ... try to remove again");
			removeLocationUpdates();
			return;
		}
		currentLocation = location;

		Intent intent = new Intent(ACTION_BROADCAST);
		intent.putExtra(EXTRA_LOCATION, location);
		// LocalBroadcastManager delivers the fix only to receivers inside this app process.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

		isServiceRunningInForeground(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Called when a client comes to the foreground
		// and binds with this service. The service should cease to be a foreground service
		// when that happens.
		Log.i(TAG, "in onBind()");
		// Passing true also removes the foreground notification.
		stopForeground(true);
		changingConfiguration = false;
		return binder;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changingConfiguration = true;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "On Create");
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				onNewLocation(locationResult.getLastLocation());
			}
		};
		createLocationRequest(false);
		requestLastLocation();

		HandlerThread handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		serviceHandler = new Handler(handlerThread.getLooper());
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.app_name);
			NotificationChannel channel = new NotificationChannel("channel_01", name, NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		serviceHandler.removeCallbacksAndMessages(null);
		serviceHandler.getLooper().quit();
	}

	@Override
	public void onRebind(Intent intent) {
		// Called when a client returns to the foreground
		// and binds once again with this service. The service should cease to be a foreground
		// service when that happens.
		Log.i(TAG, "in onRebind()");
		stopForeground(true);
		changingConfiguration = false;
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Service started");
		boolean startedFromNotification = intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION,
				false);

		// We got here because the user decided to remove location updates from the notification.
		if (startedFromNotification) {
			// removeLocationUpdates also calls stopSelf, so the second call finds the service
			// already stopping.
			removeLocationUpdates();
			stopSelf();
		}
		// Tells the system to not try to recreate the service after it has been killed.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "Last client unbound from service");

		// Called when the last client unbinds from this
		// service. If this method is called due to a configuration change in the client, we
		// do nothing. Otherwise, we make this service a foreground service.
		if (!changingConfiguration && ForegroundState.isRequestingUpdates(this)) {
			Log.i(TAG, "Starting foreground service");
			startForeground(NOTIFICATION_ID, buildNotification());
		}
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	/**
	 * On success the flag is cleared and the service stops itself. If removal throws
	 * SecurityException, the flag stays true, so onUnbind still treats updates as active.
	 */
	public void removeLocationUpdates() {
		Log.i(TAG, "Removing location updates");
		try {
			fusedLocationClient.removeLocationUpdates(locationCallback);
			ForegroundState.setRequestingUpdates(this, false);
			stopSelf();
		} catch (SecurityException unlikely) {
			ForegroundState.setRequestingUpdates(this, true);
			Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
		}
	}
	
	/**
	 * Starting the service before registering keeps it alive after all clients unbind, which
	 * onUnbind needs for foreground mode. Updates are delivered on the calling thread's looper,
	 * and a SecurityException resets the flag to false.
	 */
	public void requestLocationUpdates(boolean highAccuracy) {
		Log.i(TAG, "Requesting location updates with accuracy: "+ (highAccuracy ? "high" : "low"));
		createLocationRequest(highAccuracy);
		ForegroundState.setRequestingUpdates(this, true);
		Intent i = new Intent(getApplicationContext(), LocationUpdatesService.class);
		startService(i);
		try {
			fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
		} catch (SecurityException unlikely) {
			ForegroundState.setRequestingUpdates(this, false);
			Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
		}
	}

	/**
	 * Returns true if this is a foreground service.
	 *
	 * @param context The {@link Context}.
	 */
	public boolean isServiceRunningInForeground(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(
				Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer
				.MAX_VALUE)) {
			if (getClass().getName().equals(service.service.getClassName())) {
				if (service.foreground) {
					return true;
				}
			}
		}
		return false;
	}
}
