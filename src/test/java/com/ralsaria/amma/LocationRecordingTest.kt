package com.ralsaria.amma

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import app.gpx.TrackDatabase
import app.map.data.LocationPrefs
import app.map.data.R
import app.map.ui.TrackEditFragment
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.ralsaria.mapslibrary.LocationUpdatesService
import com.ralsaria.mapslibrary.PlayLocationController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationRecordingTest {
    private val stub = AppHost.startServer()
    private val app = RuntimeEnvironment.getApplication()
    private var time = 1_000_000L

    @Before
    fun fresh() {
        PlayLocationController.setInstance(null)
        TrackDatabase.db = null
    }

    @After
    fun stop() {
        stub.stop()
        PlayLocationController.setInstance(null)
        TrackDatabase.db?.close()
        TrackDatabase.db = null
    }

    private val controller get() = PlayLocationController.getOrCreateInstance()
    private val service get() = PlayLocationController.getService(controller)

    /** A fix as the fused provider hands it to the location service's callback. */
    private fun fix(lon: Double, lat: Double) {
        val location = Location("fused").apply { longitude = lon; latitude = lat; accuracy = 5f; time = this@LocationRecordingTest.time }
        time += 5000
        val callback = LocationUpdatesService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        (callback.get(service) as LocationCallback).onLocationResult(LocationResult.create(listOf(location)))
        AppHost.settle(3)
    }

    private fun click(activity: MainActivity, name: String) {
        val item = activity.actionButtons.first { it.name == name }
        activity.findViewById<View>(item.viewId).findViewById<ImageButton>(R.id.actionIcon).performClick()
        AppHost.settle(3)
    }

    @Test
    fun locationCompassRecordingAndVoiceNavigation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS)
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit()
            .putBoolean("isActionFavorite.record", true).putBoolean("isActionFavorite.navi", true).commit()
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        sensors.addSensor(rotation)
        val activity = AppHost.start().get()
        AppHost.settle()
        val map = activity.mapView
        // The host has no Play services, so the location-settings check cannot succeed here; the
        // controller is marked as its success callback marks it.
        PlayLocationController.setSettingsResolved(controller, true)

        // Location mode: the map follows the fixes.
        activity.locationButton.performClick()
        AppHost.settle(3)
        fix(16.30, 48.10)
        assertEquals(PointF(16.30f, 48.10f), map.center)

        // Compass mode: the map turns toward the heading.
        activity.locationButton.performClick()
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0.5f, 0.5f, 0.5f, 0.5f)).setTimestamp(1).build())
        val heading = map.heading!!
        assertEquals(-(heading / Math.PI * 180.0).toFloat() * 0.33f, map.mapBuffer!!.rotation, 0.01f)
        assertTrue(map.mapBuffer!!.rotation != 0f)

        // Off: updates stop, north is up again, fixes no longer move the map.
        activity.locationButton.performClick()
        AppHost.settle(3)
        assertNull(map.heading)
        assertEquals(0f, map.mapBuffer!!.rotation)
        assertFalse(controller.isStarted)

        // Recording runs in the foreground service.
        val tracksBefore = activity.mapDAO.tracks.size
        click(activity, "record")
        assertTrue(activity.recording)
        val started = shadowOf(app).nextStartedService
        assertEquals(LocationUpdatesService::class.java.name, started.component!!.className)
        service.onStartCommand(started, 0, 1)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        for (i in 0..2) fix(16.370 + i * 0.001, 48.2)
        assertEquals(3, map.tracks[0].trackpoints.size)

        // Pause: fixes are not recorded; resume: they are again.
        click(activity, "record")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.settle(1)
        assertTrue(activity.recordingPaused)
        fix(16.5, 48.5)
        click(activity, "record")
        fix(16.373, 48.2)
        assertEquals(4, map.tracks[0].trackpoints.size)

        // Stop: the track is stored and opened.
        click(activity, "record")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHost.settle(1)
        AppHost.settle(3)
        assertFalse(activity.recording)
        assertEquals(tracksBefore + 1, activity.mapDAO.tracks.size)
        assertEquals(4, activity.mapDAO.getTrack(map.tracks[0].id).trackpoints.size)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) is TrackEditFragment)

        // Voice navigation along the shown track: a fix near it is announced.
        val clips = ArrayList<DataSource>()
        ShadowMediaPlayer.setMediaInfoProvider { clips += it; ShadowMediaPlayer.MediaInfo(200, 0) }
        // A clip is known by its place in the app's assets.
        DataSource.setFileDescriptorTransform { _, offset -> "asset at $offset" }
        fun clip(name: String) = DataSource.toDataSource("asset at ${app.assets.openFd("voice/$name.wav").startOffset}")
        click(activity, "navi")
        assertTrue(activity.navigationActive)
        fix(16.3705, 48.2001)
        assertTrue(clips.isNotEmpty())
        // Once that is played out, a fix 1 km off the track is announced as "off".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        fix(16.3715, 48.209)
        assertEquals(clip("off"), clips.last())
        // A fix 7 m before the track's end is announced as "now", then "reached".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val played = clips.size
        fix(16.3729, 48.2)
        assertEquals(clip("now"), clips[played])
    }

    @Test
    fun recordingAsksForPermissionsDropsATrackOfOneFixAndOutlivesTheActivity() {
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit()
            .putBoolean("isActionFavorite.record", true).commit()
        val host = AppHost.start()
        val activity = host.get()
        AppHost.settle()
        PlayLocationController.setSettingsResolved(controller, true)
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        // First the location permission, then the notification permission, each answered by the user.
        click(activity, "record")
        assertEquals(location.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*location)
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, location, intArrayOf(0, 0))
        assertFalse(activity.recording)
        val notifications = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), notifications.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(notifications.requestCode, notifications.requestedPermissions, intArrayOf(0))
        assertTrue(activity.recording)

        // A recording of a single fix is not stored.
        val tracksBefore = activity.mapDAO.tracks.size
        fix(16.37, 48.2)
        click(activity, "record")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHost.settle(1)
        assertFalse(activity.recording)
        assertEquals(tracksBefore, activity.mapDAO.tracks.size)

        // A recording goes on while the activity is recreated; the new one takes it over and stores it.
        click(activity, "record")
        fix(16.37, 48.2)
        host.recreate()
        AppHost.settle()
        val again = host.get()
        assertTrue(again.recording)
        fix(16.371, 48.2)
        assertEquals(2, again.mapView.tracks[0].trackpoints.size)
        click(again, "record")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHost.settle(1)
        assertEquals(tracksBefore + 1, again.mapDAO.tracks.size)
    }

    @Test
    fun aStartedServiceBeforeAnyClientAndADelegateThatRemovesItself() {
        // Started with updates requested before a client connected, the service still shows its notification.
        val lone = Robolectric.buildService(LocationUpdatesService::class.java).create().get()
        LocationPrefs.setRequestingLocationUpdates(app, true)
        lone.onStartCommand(Intent(app, LocationUpdatesService::class.java), 0, 1)
        assertNotNull(shadowOf(lone).lastForegroundNotification)

        // A delegate that takes one fix and removes itself leaves the fix to the others.
        val got = ArrayList<String>()
        controller.addDelegate(object : PlayLocationController.LocationDelegate {
            override fun onLocation(location: Location) { got += "once"; controller.removeDelegate(this) }
        })
        controller.addDelegate { got += "map" }
        controller.onLocationChanged(Location("fused"))
        assertEquals(listOf("once", "map"), got)
    }
}
