/*
 * Drives the track list of MainActivity under Robolectric. Each test starts a stub map server and
 * the app, stores tracks parsed from a generated GPX string through the activity's DAO, then
 * reaches the list by opening the drawer menu and clicking the menu panel's first row. The helpers
 * lay the RecyclerView out by hand so that its rows exist as child views, then find rows by their
 * name text, filter by typing into the search field and open the options dialog. Each UI step is
 * followed by idle() so that work posted to the main looper has run before anything is asserted.
 * tearDown stops the server and closes and clears the shared TrackDatabase.db reference, which
 * outlives the test instance.
 */
package com.ralsaria.amma

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gpx.TrackDatabase
import app.gpx.TrackImporter
import app.map.data.R
import app.map.menu.MenuFragment
import app.map.ui.TrackEditFragment
import app.map.ui.TrackListFragment
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import stubs.MapServerStub
import java.time.Duration

/** The track list, opened from the main menu. */
@RunWith(RobolectricTestRunner::class)
class TrackListTest {
    /**
     * Set only in openList, so every test must call openList before it ends: tearDown reads stub,
     * and an unset lateinit throws there.
     */
    private lateinit var stub: MapServerStub
    private lateinit var activity: MainActivity

    @After
    fun tearDown() {
        stub.stop()
        // Closed before being nulled, because the reference is the only handle left to close it.
        TrackDatabase.db?.close()
        TrackDatabase.db = null
    }

    /**
     * Robolectric's main looper is paused, so this advances its clock by 500 ms and runs every
     * task due by then, delayed ones included.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /** Starts the app with these tracks stored and opens the track list: main menu, row "on route". */
    private fun openList(vararg names: String): TrackListFragment {
        stub = AppHost.startServer()
        activity = AppHost.start().get()
        idle()
        // All the names go into one <gpx> document, one <trk> each; for example "Alpha", "Beta"
        // gives two tracks. Each track has the same two points, at 47.0/8.0 and 47.01/8.01, with
        // no time or elevation.
        val gpx = names.joinToString("", "<gpx version=\"1.1\">", "</gpx>") { name ->
            "<trk><name>$name</name><trkseg><trkpt lat=\"47.0\" lon=\"8.0\"/><trkpt lat=\"47.01\" lon=\"8.01\"/></trkseg></trk>"
        }
        // The tracks are stored before the list is opened, so the list shows them as soon as it is
        // created.
        TrackImporter().parseGpx(gpx).tracks.forEach { activity.mapDAO.insertTrack(it) }
        onRouteRow().performClick()
        idle()
        return panel() as TrackListFragment
    }

    /** The main menu's row "on route". */
    private fun onRouteRow(): View {
        // Opening the drawer's menu item puts the menu panel into the bottom sheet; after idle it
        // can be read through panel().
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawerMenu, 0)
        idle()
        // Index 0 is the "on route" row, so this depends on the menu's order.
        return rows((panel() as MenuFragment).listView)[0]
    }

    /**
     * The bottom sheet holds one fragment at a time; callers cast the result to the panel they
     * expect, and a ClassCastException means another panel is showing.
     */
    private fun panel() = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent)

    private fun rows(list: RecyclerView): List<View> {
        // The width is fixed at 1080 px and the height is left unspecified, so the measured height
        // covers the laid-out rows instead of being cut off at a screen height.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, list.measuredHeight)
        // Rows come back in layout order; callers sort the names wherever the order is not under
        // test.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(list: TrackListFragment) =
        rows(list.requireView().findViewById(R.id.recyclerView)).map { it.findViewById<TextView>(R.id.name_text_view).text.toString() }

    /**
     * single() throws when no row or more than one row shows the name, so the names in a test must
     * be unique.
     */
    private fun row(list: TrackListFragment, name: String) =
        rows(list.requireView().findViewById(R.id.recyclerView)).single { it.findViewById<TextView>(R.id.name_text_view).text == name }

    /** Drags the row most of the way across the list, as a finger would. */
    private fun swipe(list: TrackListFragment, name: String, toRight: Boolean) {
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        val row = row(list, name)
        // The touch runs through the vertical centre of the row, so the gesture stays on that row.
        val y = (row.top + row.bottom) / 2f
        // The drag covers ten steps of 80 px: to the right it goes from 100 to 900, to the left
        // from 980 to 180, so 800 of the 1080 px either way.
        val from = if (toRight) 100f else 980f
        val step = if (toRight) 80f else -80f
        val t = SystemClock.uptimeMillis()
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0))
        // The moves are 20 ms apart, and the lift comes 20 ms after the last move, at 220 ms.
        for (i in 1..10) recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, MotionEvent.ACTION_MOVE, from + i * step, y, 0))
        recycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 220L, MotionEvent.ACTION_UP, from + 10 * step, y, 0))
        idle()
    }

    private fun search(list: TrackListFragment, text: String) {
        // The filter is applied from the text change; idle lets the list update before its rows
        // are read.
        list.requireView().findViewById<EditText>(R.id.searchEditText).setText(text)
        idle()
    }

    private fun options(list: TrackListFragment): AlertDialog {
        list.requireView().findViewById<View>(R.id.leftButton).performClick()
        idle()
        // The options button opens an AlertDialog, and the latest one shown is that dialog.
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun listSearchShowOnMapAndOpen() {
        val list = openList("Alpha", "Beta", "Alpine Loop")
        assertEquals(listOf("Alpha", "Alpine Loop", "Beta"), names(list).sorted())

        search(list, "ALP")
        assertEquals(listOf("Alpha", "Alpine Loop"), names(list).sorted())

        // Options: this app offers "show on map" (and, with a filter, delete); the found tracks go on the map.
        val options = options(list)
        // The order matters: the later clickOnItem calls pick by index, 0 to show the found tracks
        // on the map and 1 to delete them.
        assertEquals(listOf(activity.getString(R.string.select_delete), activity.getString(R.string.btnDelete)),
            (0 until options.listView.adapter.count).map { options.listView.adapter.getItem(it).toString() })
        shadowOf(options).clickOnItem(0)
        idle()
        // Only the tracks matching "ALP" are on the map; sorted because their order on the map is
        // not under test.
        assertEquals(listOf("Alpha", "Alpine Loop"), activity.mapView.tracks.map { it.name }.sorted())

        // A tap on a row shows that track alone and opens its panel.
        row(list, "Alpha").performClick()
        idle()
        assertEquals(listOf("Alpha"), activity.mapView.tracks.map { it.name })
        assertTrue(panel() is TrackEditFragment)
        assertEquals("Alpha", panel()!!.requireView().findViewById<TextView>(R.id.trackTitle).text.toString())

        // The menu row's switch, on while a track is shown, takes it off the map: the row opens the list again.
        onRouteRow().findViewById<View>(R.id.actionButton).performClick()
        idle()
        assertTrue(activity.mapView.tracks.isEmpty())
        onRouteRow().performClick()
        idle()
        assertTrue(panel() is TrackListFragment)
    }

    /** Swipe right shares one track as GPX; swipe left and the options' delete remove tracks after a confirmation. */
    @Test
    fun shareAndDelete() {
        // "Alpha" and "Alpine Loop" match both "ALP" and "alp", so the filter ignores case, and
        // "Gamma" is the one track that no filter here keeps.
        val list = openList("Alpha", "Beta", "Alpine Loop", "Gamma")

        swipe(list, "Beta", toRight = true)
        // The started activity is the chooser; the ACTION_SEND intent it wraps is in EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared file is read back through the content resolver to check that it holds the
        // track's GPX.
        val gpx = activity.contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
        assertTrue(gpx.contains("<name>Beta</name>"))

        swipe(list, "Beta", toRight = false)
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The confirmation shows just the track's name.
        assertEquals("Beta", shadowOf(confirm).message.toString())
        // In this app the negative button is the one that confirms the deletion, here and below.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("Alpha", "Alpine Loop", "Gamma"), activity.mapDAO.tracks.map { it.name }.sorted())
        assertEquals(listOf("Alpha", "Alpine Loop", "Gamma"), names(list).sorted())

        // With a filter, the options' second entry deletes the tracks found.
        search(list, "alp")
        shadowOf(options(list)).clickOnItem(1)
        idle()
        val delete = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The count at the front is the number of tracks found: 2, Alpha and Alpine Loop.
        assertEquals("2 " + activity.getString(R.string.d_delMsg), shadowOf(delete).message.toString())
        delete.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(listOf("Gamma"), activity.mapDAO.tracks.map { it.name })
        assertEquals(listOf("Gamma"), names(list))
    }
}
