package com.ralsaria.amma

import android.graphics.PointF
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import app.gpx.Track
import app.gpx.Waypoint
import app.map.data.R
import app.map.ui.WaypointFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class MapTapTest {
    private val stub = AppHost.startServer()
    private val activity = AppHost.start().get()
    private val map = activity.mapView
    private val hut = Waypoint(name = "Hut")

    @After
    fun stop() {
        activity.mapDAO.deleteWaypoint(hut)
        stub.stop()
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun press(p: PointF, holdMs: Long = 50) = AppHost.press(activity, p, holdMs)

    private fun rows(dialog: AlertDialog) = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    @Test
    fun aTapOffersTheObjectsUnderItALongPressTheCoordinateAndADoubleTapZoomsIn() {
        AppHost.settle()
        val center = PointF(map.center.x, map.center.y)
        // a stored waypoint on a track, both at the crosshair
        hut.coor = center
        activity.mapDAO.insertWaypoint(hut)
        activity.reloadPois()
        val track = Track()
        track.name = "Ridge"
        track.addPoint(PointF(center.x, center.y - 0.05f), 0f, false, 0L)
        track.addPoint(PointF(center.x, center.y + 0.05f), 0f, false, 0L)
        map.tracks.add(track)
        map.recompute()

        // a tap on both gives the selection dialog; the waypoint's row opens its panel
        press(map.lonLatToPixels(center))
        idle(500)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // (the database is the process's: waypoints other tests stored at the centre may be listed too)
        val tapped = rows(dialog)
        assertEquals("Ridge", tapped[0])
        assertTrue(tapped[1].contains("'Ridge'") && tapped[1].contains(activity.getString(R.string.planRoute)))
        val row = tapped.indexOf("Hut")
        assertTrue(row > 1)
        dialog.listView.performItemClick(null, row, row.toLong())
        idle(500)
        val panel = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent)
        assertTrue(panel is WaypointFragment && panel.waypoint?.name == "Hut")

        // a long press beside them, above the collapsed panel, offers the bare coordinate for route planning;
        // "start" sets it
        val east = map.lonLatToPixels(center).apply { x += 100f; y -= 100f }
        press(east, 1000)
        idle(500)
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(listOf(R.string.setStart, R.string.setGoal).map { activity.getString(it) }, rows(dialog))
        dialog.listView.performItemClick(null, 0, 0)
        idle(500)
        val start = map.lonLatToPixels(map.start!!)
        assertTrue(abs(start.x - east.x) < 1f && abs(start.y - east.y) < 1f)

        // a double tap on that point zooms in one step, from 1:200 000 to 1:100 000, and centres it
        assertEquals(200000, map.level.mapScale)
        press(east)
        idle(100)
        press(east)
        idle(500)
        assertEquals(100000, map.level.mapScale)
        assertEquals(map.start!!.x, map.center.x, 1e-5f)
        assertEquals(map.start!!.y, map.center.y, 1e-5f)
    }
}
