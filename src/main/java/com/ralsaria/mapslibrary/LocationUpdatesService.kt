package com.ralsaria.mapslibrary

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.map.data.LocationPrefs
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task

/**
 * A bound and started service that is promoted to a foreground service when location updates have
 * been requested and all clients unbind.
 */
class LocationUpdatesService : Service() {

    /**
     * The name of the channel for notifications.
     */
    private val CHANNEL_ID = "ralsaria_channel"

    /**
     * Prefix for the action and extra names; senders and receivers must use the same strings.
     */
    private val PACKAGE_NAME = "com.ralsaria.mapslibrary.locationupdatesforegroundservice"

    private val EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification"

    private val ACTION_BROADCAST = PACKAGE_NAME + ".broadcast"

    private val EXTRA_LOCATION = PACKAGE_NAME + ".location"

    /**
     * LocalBinder hands out this instance directly; clients must run in the same process.
     */
    private val binder: IBinder = LocalBinder()

    /**
     * Used to check whether the bound activity has really gone away and not unbound as part of an
     * orientation change. We create a foreground service notification only if the former takes
     * place.
     */
    private var changingConfiguration = false

    private var notificationManager: NotificationManager? = null

    /**
     * Contains parameters used by [com.google.android.gms.location.FusedLocationProviderApi].
     */
    private var locationRequest: LocationRequest? = null

    /**
     * Provides access to the Fused Location Provider API.
     */
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Callback for changes in location.
     */
    private var locationCallback: LocationCallback? = null

    private var serviceHandler: Handler? = null

    /**
     * The current location.
     */
    private var currentLocation: Location? = null

    lateinit var pendingIntent: PendingIntent

    override fun onCreate() {
        Log.i(TAG, "On Create")
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                super.onLocationResult(locationResult)
                // Only non-null fixes are forwarded.
                locationResult.lastLocation?.let { dispatchLocation(it) }
            }
        }
        // Gives locationRequest a low-rate value from creation; requestLocationUpdates replaces
        // it.
        createLocationRequest(false)
        // Seeds the controller with the last known fix before any updates arrive.
        requestLastLocation()

        val handlerThread = HandlerThread(TAG)
        handlerThread.start()
        serviceHandler = Handler(handlerThread.looper)
        // Android O requires a Notification Channel.
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // From Android O a notification needs an existing channel, so the channel is created
        // before any startForeground.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            // Create the channel for the notification
            val mChannel: NotificationChannel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
            // Shows the notification content on the lock screen.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
            // Set the Notification Channel for the Notification Manager.
            notificationManager!!.createNotificationChannel(mChannel)
        }
    }
    private fun dispatchLocation(location: Location) {
        handleNewLocation(location)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "Service started")
        val startedFromNotification = intent?.getBooleanExtra(
            EXTRA_STARTED_FROM_NOTIFICATION,
            false
        )

        // We got here because the user decided to remove location updates from the notification.
        if (startedFromNotification == true) {
            removeLocationUpdates()
            stopSelf()
        }

        // After a notification tap, removeLocationUpdates has set the preference to false, so this
        // does not promote again. If removal failed with SecurityException, the preference is true
        // and promotion can still happen.
        updateForegroundState(true)

        // Tells the system to not try to recreate the service after it has been killed.
        return START_NOT_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Marks the next unbind as part of a configuration change so it does not promote the
        // service.
        changingConfiguration = true
    }

    override fun onBind(intent: Intent): IBinder {
        // On Android 11 and lower, a bound client means no foreground notification is needed, so
        // it is removed.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R) {
            Log.i(TAG, "in onBind()")
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                // The boolean overload with true also removes the notification.
                stopForeground(true)
            }
        }
        changingConfiguration = false
        return binder
    }

    override fun onRebind(intent: Intent) {
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R) {
            Log.i(TAG, "in onRebind()")
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                stopForeground(true)
            }
            super.onRebind(intent)
        }
        changingConfiguration = false
        // On 12+, changingConfiguration was just cleared, so promotion depends only on the
        // preference.
        updateForegroundState(true)
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.i(TAG, "Last client unbound from service")
        // On Android 11 and lower, promotion happens here when the last client leaves, and only if
        // this is no configuration change and updates are requested; on 12+ it goes through
        // updateForegroundState instead.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.R) {
            if (!changingConfiguration && LocationPrefs.isRequestingLocationUpdates(this)) {
                Log.i(TAG, "Starting foreground service")
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    startForeground(
                        NOTIFICATION_ID, createNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                    )
                } else {
                    startForeground(NOTIFICATION_ID, createNotification())
                }
            }
        }
        // Every unbind leaves this set, so updateForegroundState(true) skips promotion until
        // onBind or onRebind clears it again.
        changingConfiguration = true
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true
    }

    /**
     * Makes a service foreground for Android 12+ only when a request was made otherwise stop the foreground
     */
    private fun updateForegroundState(running: Boolean) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (running) {
                if (!changingConfiguration && LocationPrefs.isRequestingLocationUpdates(this)) {
                    // start in foreground
                    Log.i(TAG, "Starting foreground service for Android 12+")
                    // On Android 12+ startForeground can throw while the app is in the background;
                    // the failure is only logged and the service stays non-foreground.
                    try {
                        startForeground(
                            NOTIFICATION_ID,
                            createNotification(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                        )
                    } catch (e: Exception) {
                        Log.d("Foreground", "failed to start $e")
                    }
                }
            } else {
                stopForeground(STOP_FOREGROUND_REMOVE)
                Log.i(TAG, "Killing foreground service Android 12+")
            }
        }
    }

    /**
     * Makes a request for location updates.
     */
    fun requestLocationUpdates(highAccuracy: Boolean) {
        Log.i(TAG, "Requesting location updates with accuracy: ${if (highAccuracy) "high" else "low"}")
        // Request the start of locationupdates and keep them active on a foreground service
        createLocationRequest(highAccuracy)
        // The preference is set before startService because onStartCommand runs later and reads it
        // to decide on foreground promotion.
        LocationPrefs.setRequestingLocationUpdates(this, true)
        startService(Intent(applicationContext, LocationUpdatesService::class.java))
        try {
            // Callbacks are delivered on the caller's looper, so this must be called from a thread
            // that has one, such as the main thread.
            fusedLocationClient!!.requestLocationUpdates(
                locationRequest!!, locationCallback!!, Looper.myLooper()!!
            )
        } catch (unlikely: SecurityException) {
            // Reverted so no later check promotes the service for updates that never started.
            LocationPrefs.setRequestingLocationUpdates(this, false)
            Log.e(TAG, "Lost location permission. Could not request updates. $unlikely")
        }
    }

    /**
     * Removes location updates.
     */
    fun removeLocationUpdates() {
        Log.i(TAG, "Removing location updates")
        try {
            fusedLocationClient!!.removeLocationUpdates(locationCallback!!)
            // The preference is cleared before updateForegroundState so foreground state and
            // preference agree.
            LocationPrefs.setRequestingLocationUpdates(this, false)
            stopSelf()
            updateForegroundState(false)
        } catch (unlikely: SecurityException) {
            // Removal failed, so the preference goes back to true and updates still count as
            // active.
            LocationPrefs.setRequestingLocationUpdates(this, true)
            Log.e(TAG, "Lost location permission. Could not remove updates. $unlikely")
        }
    }

    /**
     * Returns the [Notification] used as part of the foreground service.
     */
    private fun createNotification(): Notification {
        // The controller hands in an intent that opens its activity when it connects; until then,
        // tapping the notification starts this service with the extra set, which onStartCommand
        // treats as a stop request.
        val intent = Intent(this, LocationUpdatesService::class.java)
        val text = "Position wird im Hintergrund bestimmt."

        // Extra to help us figure out if we arrived in onStartCommand via the notification or not.
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true)

        // The PendingIntent that leads to a call to onStartCommand() in this service.
        if (!::pendingIntent.isInitialized) pendingIntent = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            // Android 12+ requires an explicit mutability flag. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
            PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        } else {
            PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        val builder = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(text)
                .setOngoing(true)
                .setPriority(NotificationManager.IMPORTANCE_HIGH)
        } else {
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(text)
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
        }
        builder.setSmallIcon(R.drawable.notification_icon)
            .setContentText(text)
            .setWhen(System.currentTimeMillis())
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID) // Channel ID
        }
        return builder.build()
    }

    private fun handleNewLocation(location: Location) {
        Log.i(TAG, "New location within LocationUpdateService: $location")
        // Updates that arrive while the controller is not started are removed and not broadcast.
        if (!PlayLocationController.getInstance().isStarted) {
            Log.i(
                TAG,
                "Something is wrong ... not running, still getting updates ... try to remove again"
            )
            removeLocationUpdates()
            return
        }
        currentLocation = location

        // Notify anyone listening for broadcasts about the new location.
        val intent = Intent(ACTION_BROADCAST)
        // Receivers read the fix under EXTRA_LOCATION.
        intent.putExtra(EXTRA_LOCATION, location)
        // Local broadcasts reach only receivers in this process registered for ACTION_BROADCAST.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        isServiceRunning(this)
    }

    /**
     * True only if this class appears among running services as foreground.
     */
    private fun isServiceRunning(context: Context): Boolean {
        val manager = context.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service: ActivityManager.RunningServiceInfo in manager.getRunningServices(Int.MAX_VALUE)) {
            if (LocationUpdatesService::class.java.name == service.service.className) {
                if (service.foreground) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Sets the location request parameters.
     */
    fun createLocationRequest(highAccuracy: Boolean): LocationRequest {
        // Priority is always high accuracy; the flag changes only rate and distance. High: every 1
        // s, min 1 s, 1 m movement on 12+, waits for an accurate fix. Low: every 10 s, at most one
        // per 5 s, only after 6 m. The request is stored in locationRequest, which
        // requestLocationUpdates reads.
        val fastestInterval: Long
        val displacement: Float
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            if (highAccuracy) {
                displacement = 1f
                fastestInterval = 1000L
                locationRequest = LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    1000
                )
                    .setWaitForAccurateLocation(highAccuracy)
                    .setMinUpdateIntervalMillis(1000)
                    .setMinUpdateDistanceMeters(displacement)
                    .build()
            } else {
                displacement = 6f
                fastestInterval = 5000L
                locationRequest = LocationRequest.Builder(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    10000
                )
                    .setWaitForAccurateLocation(highAccuracy)
                    .setMinUpdateIntervalMillis(fastestInterval)
                    .setMinUpdateDistanceMeters(displacement)
                    .build()
            }
        } else {
            locationRequest = LocationRequest.create()
                // Before Android 12, high accuracy sets no minimum displacement.
                if (highAccuracy) {
                    locationRequest!!.interval = 1000
                    locationRequest!!.fastestInterval = 1000
                } else {
                    locationRequest!!.interval = 10000
                    locationRequest!!.fastestInterval = 5000
                    locationRequest!!.smallestDisplacement = 6f
                }
                locationRequest!!.priority = Priority.PRIORITY_HIGH_ACCURACY
        }
        return locationRequest!!
    }

    /**
     * Class used for the client Binder.  Since this service runs in the same process as its
     * clients, we don't need to deal with IPC.
     */
    inner class LocalBinder : Binder() {
        /**
         * Returns this instance of LocationUpdatesService so clients can call public methods.
         */
        fun getService(): LocationUpdatesService = this@LocationUpdatesService
    }

    override fun onDestroy() {
        // Drops any pending messages on the handler thread's queue and ends the thread.
        serviceHandler?.removeCallbacksAndMessages(null)
        serviceHandler?.looper?.quitSafely()
    }

    companion object {
        private val TAG = LocationUpdatesService::class.java.simpleName

        /**
         * The identifier for the notification displayed for the foreground service.
         */
        private const val NOTIFICATION_ID = 1472847

        /**
         * Handles the result of the last known location request.
         */
        private fun onLastLocation(service: LocationUpdatesService, task: Task<Location>) {
            // task.result is read only after success because it throws on a failed task.
            if (task.isSuccessful && task.result != null) {
                service.currentLocation = task.result
                PlayLocationController.getInstance().seedLastLocation(service.currentLocation)
            } else {
                Log.w(TAG, "Failed to get location.")
            }
        }
    }

    private fun requestLastLocation() {
        try {
            // Throws SecurityException without location permission; then currentLocation stays
            // null.
            fusedLocationClient!!.lastLocation
                .addOnCompleteListener { task -> onLastLocation(this, task) }
        } catch (unlikely: SecurityException) {
            Log.e(TAG, "Lost location permission.$unlikely")
        }
    }
}
