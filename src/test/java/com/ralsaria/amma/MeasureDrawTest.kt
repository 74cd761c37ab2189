/*
 * Drives MainActivity under Robolectric through distance measuring and manual track drawing, using
 * synthetic taps on the MapView. Before the activity starts, the test writes the preferences that
 * make the "measure" and "manualrecord" actions favourites, because `click` can only find buttons
 * that are in the action bar. `tap` sends a down/up pair and then idles past the double-tap time,
 * so that each tap counts as a single one. After the test, the stub server is stopped and the
 * track database is closed and cleared.
 */
package com.ralsaria.amma

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.gpx.TrackDatabase
import app.map.data.R
import app.map.ui.MeasurementFragment
import app.map.ui.TrackEditFragment
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import com.google.android.material.navigation.NavigationView

@RunWith(RobolectricTestRunner::class)
class MeasureDrawTest {
    /**
     * Each test instance starts its own stub server, which is stopped again in `stop`.
     */
    private val stub = AppHost.startServer()

    @After
    fun stop() {
        stub.stop()
        // `TrackDatabase.db` is held outside the activity, so it is closed and set to null here
        // instead of being left open for the next test.
        TrackDatabase.db?.close()
        TrackDatabase.db = null
    }

    private fun tap(map: MapView, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Both events share the down time `down` while each takes a fresh event time, so the
            // pair reads as one gesture at the same (x, y).
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            map.dispatchTouchEvent(event)
            event.recycle()
        }
        // the tap is confirmed once the double-tap time has passed
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    private fun click(activity: MainActivity, name: String) {
        // `first` throws if no action has this name, and `findViewById` only finds the button if
        // the action is shown in the action bar.
        val item = activity.actionButtons.first { it.name == name }
        activity.findViewById<View>(item.viewId).findViewById<ImageButton>(R.id.actionIcon).performClick()
        AppHost.settle(3)
    }

    @Test
    fun measureADistanceAndDrawATrackWithUndo() {
        val app = RuntimeEnvironment.getApplication()
        // `commit` writes synchronously, so both favourites are stored before `AppHost.start` on
        // the next line creates the activity.
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit()
            .putBoolean("isActionFavorite.measure", true).putBoolean("isActionFavorite.manualrecord", true).commit()
        val controller = AppHost.start()
        val activity = controller.get()
        AppHost.settle()
        val map = activity.mapView
        // Taps are placed at fractions of the laid-out size, for example 0.2 of the width and
        // height for the first point.
        val w = map.width.toFloat()
        val h = map.height.toFloat()

        // Measure: the measuring panel from the drawer follows the taps on the map.
        click(activity, "measure")
        assertTrue(map.isMeasuring)
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawerMeasurement, 0)
        AppHost.settle(3)
        val panel = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as MeasurementFragment
        val text = panel.requireView().findViewById<TextView>(R.id.measurement_text)
        tap(map, w * 0.2f, h * 0.2f)
        // With a single point the measured distance is zero, so the text equals
        // `formatDistance(0f)`.
        assertEquals(GeoUtils.formatDistance(0f), text.text.toString())
        tap(map, w * 0.8f, h * 0.2f)
        val measured = text.text.toString()
        assertTrue(measured != GeoUtils.formatDistance(0f))
        // Paused, a tap adds nothing.
        panel.requireView().findViewById<View>(R.id.pause_resume_button).performClick()
        tap(map, w * 0.8f, h * 0.8f)
        assertEquals(measured, text.text.toString())
        panel.requireView().findViewById<View>(R.id.stop_button).performClick()
        AppHost.settle(3)
        assertFalse(map.isMeasuring)

        // Draw: four taps, the back key takes the last one back, the finished track opens in the editor.
        click(activity, "manualrecord")
        // Taps four points on one horizontal line at 0.15, 0.30, 0.45 and 0.60 of the width.
        for (i in 1..4) tap(map, w * 0.15f * i, h * 0.5f)
        assertEquals(4, map.trackToEdit!!.trackpoints.size)
        // The point count is only checked after the second back press, which is the one that goes
        // from 4 to 3.
        activity.onBackPressedDispatcher.onBackPressed() // hides the hint sheet
        AppHost.settle(3)
        activity.onBackPressedDispatcher.onBackPressed() // undoes one step
        AppHost.settle(3)
        assertEquals(3, map.trackToEdit!!.trackpoints.size)
        (map.messageBar.getChildAt(1) as ImageButton).performClick()
        AppHost.settle(5)
        assertEquals(3, map.tracks[0].trackpoints.size)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) is TrackEditFragment)
        assertFalse(activity.isFinishing)

        // The drawn track is stored without renaming it, and shown again at the next start.
        assertEquals(listOf(map.tracks[0].name), activity.mapDAO.tracks.map { it.name })
        // The first activity is torn down through its controller, so the track shown by the new
        // start has to come from the stored data, and `single()` fails unless exactly one track is
        // shown.
        controller.pause().stop().destroy()
        val shown = AppHost.start().get().mapView.tracks.single()
        assertEquals(map.tracks[0].name, shown.name)
        assertEquals(3, shown.trackpoints.size)
    }
}
