/*
 * Keeps one shared controller that binds to LocationUpdatesService, checks the device location
 * settings, and passes received locations to registered listeners. A request made before the
 * service is bound is parked and replayed from onServiceConnected. Otherwise the settings are
 * checked once; on success the delegate joins activeDelegates, and startUpdates registers a local
 * broadcast receiver and asks the service for updates. Each broadcast Location reaches
 * onLocationChanged, which drops readings within 500 ms of the last one. The activity must be set
 * before any call that uses getActivity.
 */
package com.ralsaria.mapslibrary;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import com.google.android.gms.common.api.ResolvableApiException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationRequest;

import kotlin.jvm.functions.Function1;

import app.gpx.Track;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.util.ArrayList;

import kotlin.Unit;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;

import app.map.data.LazyLogger;

import com.google.android.gms.tasks.Task;

public final class PlayLocationController implements Cloneable {

    /**
     * Backing field of the shared controller. It is created lazily by
     * Companion.getOrCreateInstance and can also be replaced through setInstance.
     */
    private static PlayLocationController instance;
    public static final Companion Companion = new Companion();

    /**
     * Must be set before settings checks, receiver registration or service connection handling,
     * since getActivity throws while it is null; detach can clear it again.
     */
    public Activity activity;

    /**
     * Holds only one parked request: a second requestLocationUpdates before the service connects
     * replaces the first delegate and its flag.
     */
    private LocationDelegate pendingDelegate;

    /**
     * Background flag of the parked request; isBackgroundRequest reads it back when
     * onServiceConnected replays that request.
     */
    private boolean pendingBackgroundFlag;

    /**
     * Passed to startResolutionForResult, so the settings dialog result returns to the activity
     * under this code; getRequestCode exposes the same value.
     */
    private final int resolutionRequestCode = 38582;

    private LocationUpdatesService service;

    /**
     * Set when the binding is requested and when the service connects. unbindService only
     * unbinds while this is true.
     */
    private  boolean bound;
    /**
     * Becomes true after the first successful settings check and is never reset inside this class,
     * so every later request skips the check.
     */
    private boolean settingsResolved;
    /**
     * Guards startUpdates and stopUpdates so that registering and unregistering the receiver
     * always alternate.
     */
    private boolean started;
    /**
     * Background flag of the latest resolved request; registerReceiver forwards it to the service.
     */
    private boolean requestingUpdates;

    /**
     * Delegates that asked for updates. Duplicates are kept out, and updates stop when
     * removeActiveDelegate leaves this list empty.
     */
    private final ArrayList<LocationDelegate> activeDelegates = new ArrayList<>();

    /**
     * Listeners that only receive locations; adding or removing them never starts or stops
     * updates.
     */
    private final ArrayList<LocationDelegate> delegates = new ArrayList<>();

    private final LocationReceiver locationReceiver = new PlayLocationController.LocationReceiver();

    /**
     * Last accepted location, the baseline for dropping near-duplicate readings; seedLastLocation
     * can preset it.
     */
    private Location lastLocation;
    private final ServiceConnection serviceConnection;
    private Track callback;

      private PlayLocationController() {
          // The same connection object must be passed to both bindService and unbindService, so it
          // is created once per controller.
          serviceConnection = new ServiceConnection() {
              public void onServiceConnected(ComponentName name, IBinder service) {
                  Intrinsics.checkNotNullParameter(name, "name");
                  Intrinsics.checkNotNullParameter(service, "service");
                  // The cast to LocalBinder only works when the bound service returns that binder
                  // type from the same process.
                  PlayLocationController.this.service = ((LocationUpdatesService.LocalBinder) service).getService();

                  if (PlayLocationController.this.service != null) {
                      Intent intent = new Intent(PlayLocationController.this.service,PlayLocationController.this.getActivity().getClass());
                      // Reopening the activity class reuses an existing instance.
                      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                      // From Android 12 a PendingIntent must declare its mutability, hence
                      // FLAG_MUTABLE there. FLAG_UPDATE_CURRENT keeps a single intent for request
                      // code 0 and refreshes its contents on each connection.
                      PendingIntent pendingIntent = PendingIntent.getActivity(
                              PlayLocationController.this.getActivity(), 0, intent,
                              Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                                      PendingIntent.FLAG_UPDATE_CURRENT |
                                              PendingIntent.FLAG_MUTABLE :
                                      PendingIntent.FLAG_UPDATE_CURRENT);
                      Intrinsics.checkNotNull(pendingIntent);
                      PlayLocationController.this.service.setPendingIntent(pendingIntent);

                  }
                  bound = true;
                  // A request made before the service was bound is replayed now
                  if(pendingDelegate != null) {
                      LocationDelegate delegate = pendingDelegate;
                      Intrinsics.checkNotNull(delegate);
                      // Now that service is set, this call runs the settings check instead of
                      // parking the delegate again.
                      requestLocationUpdates(delegate,isBackgroundRequest());
                      pendingDelegate = null;
                  }
              }


              public void onServiceDisconnected(ComponentName name) {
                  Intrinsics.checkNotNullParameter(name, "name");
                  // With service null, later requests are parked again until the next connection.
                  service = null;
                  bound = false;
              }
          };
      }

    /**
     * Registers the receiver before asking the service for updates, so broadcasts from those
     * updates have a listener. If no service is bound, only the receiver is registered and no
     * updates are requested here.
     */
    protected final void registerReceiver() {
        LazyLogger.log(this, LogUpdatesStarted.INSTANCE);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.registerReceiver(this.locationReceiver, new IntentFilter("com.ralsaria.mapslibrary.locationupdatesforegroundservice.broadcast"));
        LocationUpdatesService locationUpdatesService = this.service;
        if (locationUpdatesService != null) {
            locationUpdatesService.requestLocationUpdates(requestingUpdates);
        }
    }

    /**
     * Removes updates at the service before unregistering the receiver; with no service bound,
     * only the receiver is unregistered.
     */
    protected final void unregisterReceiver() {
        LocationUpdatesService locationUpdatesService = this.service;
        if (locationUpdatesService != null) {
            locationUpdatesService.removeLocationUpdates();
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        localBroadcastManager.unregisterReceiver(this.locationReceiver);
        LazyLogger.log(this, LogUpdatesStopped.INSTANCE);
    }

    /**
     * Two-phase request. Before the settings are resolved, a missing service parks the delegate,
     * while a bound service starts a settings check whose success callback calls this method
     * again. After resolution the delegate joins activeDelegates and updates start. For example, a
     * first call with a bound service passes the check, sets settingsResolved to true, and the
     * second call adds the delegate and registers the receiver.
     */
    public void requestLocationUpdates(final LocationDelegate delegate,final boolean background) {
        Intrinsics.checkNotNullParameter(delegate, "delegate");

        if (!this.settingsResolved) {
            // Without a service no LocationRequest can be built, so the delegate waits and nothing
            // more happens in this call.
            if (this.service == null) {
                this.pendingDelegate = delegate;
                this.pendingBackgroundFlag = background;
            }
            LocationUpdatesService locationUpdatesService = this.service;
            LocationRequest locationRequest = locationUpdatesService != null ? locationUpdatesService.createLocationRequest(background) : null;
            if (locationRequest != null) {
                // Check the device location settings before starting updates
                LocationSettingsRequest.Builder settingsBuilder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
                Intrinsics.checkNotNullExpressionValue(settingsBuilder, "addLocationRequest(...)");
                SettingsClient settingsClient = LocationServices.getSettingsClient(getActivity());
                Intrinsics.checkNotNullExpressionValue(settingsClient, "getSettingsClient(...)");

                Task<LocationSettingsResponse> settingsTask = settingsClient.checkLocationSettings(settingsBuilder.build());
                Intrinsics.checkNotNullExpressionValue(settingsTask, "checkLocationSettings(...)");
                // One-argument function whose success path sets settingsResolved and re-enters
                // requestLocationUpdates with the same arguments, which then takes the resolved
                // branch.
                final class SettingsCallback extends Lambda implements Function1 {
                    public final void onSettingsSuccess(LocationSettingsResponse response) {
                        PlayLocationController.setSettingsResolved(PlayLocationController.this, true);
                        PlayLocationController.this.requestLocationUpdates(delegate,background);
                    }

                    @Override
                    public Object invoke(Object obj) {
                        onSettingsSuccess((LocationSettingsResponse) obj);
                        return Unit.INSTANCE;
                    }

                    SettingsCallback() {
                        super(1);
                    }
                }
                Function1 successCallback = new SettingsCallback();
                // Both listeners are attached to the same task, and only one fires, depending on
                // whether the settings satisfy the request.
                settingsTask.addOnSuccessListener(result -> invokeSuccessCallback(successCallback, result));
                settingsTask.addOnFailureListener(exception -> handleResolutionFailure(this, exception));
            }
        } else {
            if (!this.activeDelegates.contains(delegate)) {
                this.activeDelegates.add(delegate);
            }

            // Because startUpdates returns at once when already started, a changed flag here only
            // reaches the service at the next registerReceiver.
            this.requestingUpdates = background;
            startUpdates();
        }
    }

    /**
     * Returns the flag stored with the parked request, not requestingUpdates.
     */
    public final boolean isBackgroundRequest() {
        return this.pendingBackgroundFlag;
    }

    public interface LocationDelegate {
        public void onLocation(Location location);

    }


    /**
     * Receives the service's local broadcasts and forwards the Location extra to
     * onLocationChanged.
     */
    private final class LocationReceiver extends BroadcastReceiver {

        public LocationReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(intent, "intent");


            // Android 13 added the typed getParcelableExtra; older versions only offer the untyped
            // call.
            Location location = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                    intent.getParcelableExtra("com.ralsaria.mapslibrary.locationupdatesforegroundservice.location",
                            Location.class)
                    : intent.getParcelableExtra(
                            "com.ralsaria.mapslibrary.locationupdatesforegroundservice.location");
            // A broadcast without a location extra is ignored.
            if (location != null) {
                PlayLocationController.this.onLocationChanged(location);
            }
        }
    }
    public void setCallback(Track track) {
        this.callback = track;
    }
    /**
     * A second call while started does nothing, so the receiver is never registered twice in a
     * row.
     */
    private void startUpdates() {
        if(this.started == true) return;
        this.registerReceiver();
        this.started = true;
    }

    /**
     * Counterpart of startUpdates, and likewise does nothing unless started.
     */
    private void stopUpdates() {
        if(this.started == false) return;
        PlayLocationController.this.unregisterReceiver();
        this.started = false;
    }

    /**
     * Duplicates are ignored, so a delegate gets each location only once from this list.
     */
    public void addDelegate(LocationDelegate delegate) {
        Intrinsics.checkNotNullParameter(delegate, "delegate");

        if (!this.delegates.contains(delegate)) {
            this.delegates.add(delegate);
        }
    }

    /**
     * Stops updates whenever the list ends up empty, even if the delegate was not in it. Plain
     * delegates stay registered but receive nothing further once the receiver is unregistered.
     */
    public void removeActiveDelegate(LocationDelegate delegate) {
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        this.activeDelegates.remove(delegate);
        if(this.activeDelegates.size() == 0) {
            this.stopUpdates();
        }
    }

    public void removeDelegate(LocationDelegate delegate) {
        Intrinsics.checkNotNullParameter(delegate, "delegate");
        this.delegates.remove(delegate);
    }



    /**
     * BIND_AUTO_CREATE creates the service if needed. bound becomes true once the binding is
     * requested, so an unbind before the service connects still releases it.
     */
    public void bindService(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intent intent = new Intent(ctx, LocationUpdatesService.class);
        this.bound = ctx.bindService(intent,PlayLocationController.this.serviceConnection,Context.BIND_AUTO_CREATE );
    }

    /**
     * Repeated calls unbind at most once, since bound is cleared after the first. service keeps
     * its reference here, because onServiceDisconnected runs only when the connection is lost, not
     * on an explicit unbind.
     */
    public void unbindService(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        if(this.bound == true) {
            ctx.unbindService(serviceConnection);
            this.bound = false;
        }
    }

    /**
     * Adapts the Task success listener to the Function1 callback.
     */
    private static final void invokeSuccessCallback(Function1 action,Object result) {
        action.invoke(result);
    }

    /**
     * Failures that are not resolvable are dropped, so settingsResolved stays false and no
     * delegate is added until a later request succeeds.
     */
    private static final void handleResolutionFailure(PlayLocationController controller, Exception exception) {
        Intrinsics.checkNotNullParameter(controller, "controller");
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Let the user fix the location settings if the failure is resolvable
        if (exception instanceof ResolvableApiException) {
            try {
                ((ResolvableApiException) exception).startResolutionForResult(controller.getActivity(), controller.resolutionRequestCode);

            } catch (IntentSender.SendIntentException e) {

            }
        }
    }

    /**
     * Accepts a reading only if its time differs from the last accepted one by at least 500 ms, in
     * either direction. For example, with the last reading at 10,000 ms, one at 10,300 (difference
     * 300) is dropped, and one at 10,600 (difference 600) is stored and sent. Plain delegates are
     * called first, then active ones; a delegate in both lists is called once for each list.
     */
    public void onLocationChanged(Location location) {
        Intrinsics.checkNotNullParameter(location, "location");
        LazyLogger.log(this, LogLocationChanged.INSTANCE);

        if (this.lastLocation != null) {
            Location location2 = this.lastLocation;
            Intrinsics.checkNotNull(location2);
            if (Math.abs(location2.getTime() - location.getTime()) < 500) {
                LazyLogger.log(this, LogSameTimeIgnored.INSTANCE);
                return;
            }
        }
        this.lastLocation = location;

        // Each loop runs over a copy taken before it, so delegates added during dispatch wait for
        // the next location, and one that removes itself does not cut the loop short.
        ArrayList<LocationDelegate> delegates = new ArrayList<>(this.delegates);
        int size = delegates.size();
        for (int i = 0; i < size; i++) {
            LocationDelegate locationDelegate = delegates.get(i);
            locationDelegate.onLocation(this.lastLocation);
        }
        ArrayList<LocationDelegate> activeDelegates = new ArrayList<>(this.activeDelegates);
        int activeSize = activeDelegates.size();
        for (int i = 0; i < activeSize; i++) {
            LocationDelegate locationDelegate = activeDelegates.get(i);
            locationDelegate.onLocation(this.lastLocation);
        }
    }

    /**
     * Throws UninitializedPropertyAccessException while no activity is set; otherwise returns the
     * current one.
     */
    public final Activity getActivity() {
        Activity activity = this.activity;
        if (activity != null) {
            return activity;
        }
        Intrinsics.throwUninitializedPropertyAccessException("activity");
        return null;
    }

    /**
     * Drops the reference to a stopped activity, unless another one has taken its place meanwhile.
     */
    public final void detach(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    /**
     * Replaces any earlier activity without detaching it.
     */
    public final void setActivity(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "<set-?>");
        this.activity = activity;
    }

    /** Kotlin reaches the shared controller here; the nested Companion class hides the field. */
    public static PlayLocationController getOrCreateInstance() {
        return Companion.getOrCreateInstance();
    }

    public static PlayLocationController withActivity(Activity activity) {
        return Companion.withActivity(activity);
    }

    public static final PlayLocationController getInstance() {
        return PlayLocationController.instance;
    }

    public static final void setInstance(PlayLocationController playLocationController) {
        PlayLocationController.instance = playLocationController;
    }

    public final int getRequestCode() {
        return this.resolutionRequestCode;
    }

    public final Track getCallback() {
        return this.callback;
    }

    /**
     * Only fills an empty slot, so a seeded value never overwrites a real reading, and it becomes
     * the baseline for the 500 ms check.
     */
    public final void seedLastLocation(Location location) {
        if (this.lastLocation == null) {
            this.lastLocation = location;
        }
    }

    public final boolean isStarted() {
        return this.started;
    }

    /**
     * These static accessors reach private fields from code that holds only a controller
     * reference.
     */
    public static final LocationUpdatesService getService(PlayLocationController playLocationController) {
        return playLocationController.service;
    }

    public static final void setBound(PlayLocationController playLocationController, boolean isBound) {
        playLocationController.bound = isBound;
    }

    public static final void setService(PlayLocationController playLocationController, LocationUpdatesService locationUpdatesService) {
        playLocationController.service = locationUpdatesService;
    }

    /**
     * Called by the settings success callback. Setting false makes the next request repeat the
     * settings check.
     */
    public static final void setSettingsResolved(PlayLocationController playLocationController, boolean resolved) {
        playLocationController.settingsResolved = resolved;
    }

    public final LocationDelegate getPendingDelegate() {
        return this.pendingDelegate;
    }

    public final void setPendingDelegate(LocationDelegate locationDelegate) {
        this.pendingDelegate = locationDelegate;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Creates and logs a controller when none is stored; otherwise returns the stored one
         * unchanged.
         */
        public final PlayLocationController getOrCreateInstance() {
            if (PlayLocationController.getInstance() == null) {
                PlayLocationController.setInstance(new PlayLocationController());
                LazyLogger.log(this, LogNewInstance.INSTANCE);
            }
            PlayLocationController instance = PlayLocationController.getInstance();
            if (instance == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                return null;
            }
            return instance;
        }


        /**
         * Gets or creates the shared controller and points it at this activity, replacing any
         * earlier one.
         */
        public final PlayLocationController withActivity(Activity activity) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            PlayLocationController.setInstance(getOrCreateInstance());
            PlayLocationController instance = PlayLocationController.getInstance();
            if (instance == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                instance = null;
            }
            instance.setActivity(activity);
            PlayLocationController instance2 = PlayLocationController.getInstance();
            if (instance2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("instance");
                return null;
            }
            return instance2;
        }
    }

    /**
     * Cloning always throws, so Cloneable never yields a second controller.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
