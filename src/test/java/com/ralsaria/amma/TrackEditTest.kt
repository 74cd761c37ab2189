package com.ralsaria.amma

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.gpx.TrackDatabase
import app.gpx.TrackImporter
import app.map.data.R
import app.map.menu.MenuFragment
import app.map.ui.TrackEditFragment
import app.map.ui.TrackListFragment
import com.google.android.material.navigation.NavigationView
import com.ralsaria.mapslibrary.gui.TrackGraphView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import com.skydoves.colorpickerview.ColorPickerView
import stubs.MapServerStub
import java.time.Duration

/** The track panel with its elevation graph, opened from the track list. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackEditTest {
    private lateinit var stub: MapServerStub
    private lateinit var activity: MainActivity

    @After
    fun tearDown() {
        stub.stop()
        TrackDatabase.db?.close()
        TrackDatabase.db = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun panel() = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent)

    /** Stores a 5-point track going east and uphill (about 76 m per step, recorded an hour apart) and opens it: main menu, "on route", its row. */
    private fun openTrack(elevations: List<Int> = listOf(500, 510, 530, 560, 600)): View {
        stub = AppHost.startServer()
        activity = AppHost.start().get()
        idle()
        val points = elevations.mapIndexed { i, ele -> "<trkpt lat=\"47.0\" lon=\"8.00$i\"><ele>$ele</ele><time>2024-05-01T1$i:00:00Z</time></trkpt>" }
        val gpx = "<gpx version=\"1.1\"><trk><name>Climb</name><trkseg>${points.joinToString("")}</trkseg></trk></gpx>"
        activity.mapDAO.insertTrack(TrackImporter().parseGpx(gpx).tracks.single())
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawerMenu, 0)
        idle()
        AppHost.rows((panel() as MenuFragment).listView)[0].performClick()
        idle()
        AppHost.rows((panel() as TrackListFragment).requireView().findViewById(R.id.recyclerView))[0].performClick()
        idle()
        return (panel() as TrackEditFragment).requireView()
    }

    /** A finger on the graph at this share of its width. */
    private fun touch(graph: TrackGraphView, share: Float) {
        val t = SystemClock.uptimeMillis()
        val x = graph.width * share
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        graph.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10f, 0))
        AppHost.settle(5)
        idle()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun panelGraphAndRename() {
        val view = openTrack()
        val graph = view.findViewById<TrackGraphView>(R.id.trackGraph)
        assertEquals("Climb", text(view, R.id.trackTitle))
        // From the start, a recorded track shows its recorded time.
        assertTrue(text(view, R.id.trackInfoText).endsWith(" 04:00"))
        // The profile climbs: near the end the fill reaches higher up than near the start.
        val bitmap = Bitmap.createBitmap(graph.width, graph.height, Bitmap.Config.ARGB_8888)
        graph.draw(Canvas(bitmap))
        fun filled(x: Int) = (0 until graph.height).count { bitmap.getPixel(x, it) == activity.getColor(R.color.graphFill) }
        assertTrue(filled(graph.width * 9 / 10) > filled(graph.width / 10) + 10)

        // A touch on the graph at 60 % of the length (182 m) moves the map to the first point beyond it, the 4th;
        // the marker and the details follow to the track point before the map centre.
        touch(graph, 0.6f)
        assertEquals(8.003f, activity.mapView.center.x, 1e-5f)
        assertEquals(47.0f, activity.mapView.center.y, 1e-5f)
        assertEquals(2, graph.targetIndex)
        assertTrue(text(view, R.id.trackDetailsText).contains("530 m"))

        view.findViewById<View>(R.id.renameButton).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText("Steep climb")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Steep climb", text(view, R.id.trackTitle))
        assertEquals(listOf("Steep climb"), activity.mapDAO.tracks.map { it.name })
    }

    /** Cut before and after the graph's marker, stored; the panel's share button shares the track as GPX. */
    @Test
    fun cutAtTheMarkerAndShare() {
        val view = openTrack()
        val graph = view.findViewById<TrackGraphView>(R.id.trackGraph)

        touch(graph, 0.6f)
        view.findViewById<View>(R.id.cutBeforeButton).performClick()
        idle()
        assertEquals(listOf(530f, 560f, 600f), activity.mapDAO.tracks.single().trackpoints.map { it.elevation })

        // now 152 m long: 90 % is beyond the 2nd point, so the map goes to the 3rd and the marker to the 2nd
        touch(graph, 0.9f)
        view.findViewById<View>(R.id.cutAfterButton).performClick()
        idle()
        assertEquals(listOf(530f, 560f), activity.mapDAO.tracks.single().trackpoints.map { it.elevation })
        assertEquals(listOf(530f, 560f), activity.mapView.tracks[0].trackpoints.map { it.elevation })

        // a colour picked in the colour dialog is stored with the track
        view.findViewById<View>(R.id.colorButton).performClick()
        idle()
        val colorDialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        fun picker(v: View): ColorPickerView? = v as? ColorPickerView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { picker(g.getChildAt(it)) } }
        picker(colorDialog.window!!.decorView)!!.selectByHsvColor(Color.BLUE)
        colorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(Color.BLUE, activity.mapDAO.tracks.single().color)

        view.findViewById<View>(R.id.shareTrackButton).performClick()
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val gpx = activity.contentResolver.openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!)!!
            .bufferedReader().use { it.readText() }
        assertTrue(gpx.contains("<name>Climb</name>"))
        assertEquals(2, Regex("<trkpt").findAll(gpx).count())
    }

    /** A track of one point has no profile; a touch on the empty graph leaves the panel as it is. */
    @Test
    fun onePointTrack() {
        val view = openTrack(listOf(500))
        touch(view.findViewById(R.id.trackGraph), 0.5f)
        assertEquals("Climb", text(view, R.id.trackTitle))
    }
}
