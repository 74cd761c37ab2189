/*
 * Tests the search panel: place names come from a names database that `MapObjectsDb` writes into
 * the served folder before the activity starts, and typed coordinates are matched as well.
 * `search` opens a new search panel through the action-bar button, optionally types a query, and
 * returns the result list. `rows` renders each visible result as "title | subtitle". The tests
 * check the listed results, the map centre after a result is tapped, that each new query closes
 * the previous cursor, and that a replaced search panel shuts down its executor.
 */
package com.ralsaria.amma

import android.database.Cursor
import android.graphics.PointF
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.map.ui.SearchFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MapServerStub
import java.io.File
import java.nio.file.Files
import java.util.concurrent.ExecutorService

/** The search button finds places in the names DB and typed coordinates, and a tap centres the map there. */
@RunWith(RobolectricTestRunner::class)
class SearchTest {
    /**
     * A fresh temporary folder per test instance is served by the stub, so each test sees only the
     * database it writes itself.
     */
    private val folder: File = Files.createTempDirectory("mapserver").toFile()
    private val stub = MapServerStub.start(folder)

    @After
    fun tearDown() = stub.stop()

    /**
     * Each call clicks the search button again, which puts a new `SearchFragment` in the bottom
     * sheet; an empty `text` leaves the field untouched, so the unfiltered list is returned.
     */
    private fun search(activity: MainActivity, text: String): RecyclerView {
        val search = activity.actionButtons.first { it.name == "search" }
        activity.findViewById<LinearLayout>(R.id.actionBar).findViewById<View>(search.viewId)
            .findViewById<ImageButton>(R.id.actionIcon).performClick()
        AppHost.settle(5)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as SearchFragment
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.searchResults)
        if (text.isNotEmpty()) fragment.requireView().findViewById<EditText>(R.id.searchEditText).setText(text)
        AppHost.settle(5)
        return list
    }
    /**
     * A `RecyclerView` reports only its attached children, so this lists the rows currently laid
     * out, not the whole adapter.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map {
        list.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() + " | " + list.getChildAt(it).findViewById<TextView>(R.id.subtitle).text
    }

    @Test
    fun searchFindsPlacesAndCoordinates() {
        // The subtitle is shown as parm2, then parm1, for example "Wien; Park". Prater is listed
        // first even though it is inserted second.
        MapObjectsDb(folder, "amap_geonames_de.db").pointType(1, "Ort")
            .point(1, 1, 16.373, 48.208, "Stephansplatz", parm1 = "Platz", parm2 = "Wien")
            .point(2, 1, 16.396, 48.216, "Prater", parm1 = "Park", parm2 = "Wien").close()
        val activity = AppHost.start().get()
        AppHost.settle()

        // Before anything is typed every place is listed.
        assertEquals(listOf("Prater | Wien; Park", "Stephansplatz | Wien; Platz"), rows(search(activity, "")))

        val places = search(activity, "Pra")
        assertEquals(listOf("Prater | Wien; Park"), rows(places))
        places.getChildAt(0).performClick()
        AppHost.settle(5)
        // The point's longitude becomes the centre's x and its latitude the centre's y.
        assertEquals(PointF(16.396f, 48.216f), activity.mapView.center)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheetBehavior.state)

        // "16.5, 48.1" reads longitude first and gives exactly one row, with no place list.
        val coordinates = search(activity, "16.5, 48.1")
        assertEquals(1, coordinates.childCount)
        coordinates.getChildAt(0).performClick()
        assertEquals(PointF(16.5f, 48.1f), activity.mapView.center)
    }

    @Test
    fun eachQueryClosesTheLastCursorAndAClosedSearchItsThread() {
        MapObjectsDb(folder, "amap_geonames_de.db").pointType(1, "Ort").point(1, 1, 16.396, 48.216, "Prater").close()
        val activity = AppHost.start().get()
        AppHost.settle()
        search(activity, "Pra")
        val first = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as SearchFragment
        // Reads the private `cursor` field of `first` by reflection; each call returns whatever
        // cursor the field holds at that moment.
        fun cursor() = SearchFragment::class.java.getDeclaredField("cursor").apply { isAccessible = true }.get(first) as Cursor
        val pra = cursor()
        first.requireView().findViewById<EditText>(R.id.searchEditText).setText("Prat")
        AppHost.settle(5)
        // Typing "Prat" runs a new query, and the cursor of the "Pra" query must be closed by
        // then.
        assertTrue(pra.isClosed)
        // a new search takes the place of this one
        search(activity, "")
        assertTrue(cursor().isClosed)
        // The replaced panel's executor must be shut down once the new search has taken its place.
        assertTrue((first.dispatcher.executor as ExecutorService).isShutdown)
    }

    @Test
    fun coordinatesInEitherOrderAndUtm() {
        val activity = AppHost.start().get()
        AppHost.settle()
        fun goTo(text: String): PointF {
            val list = search(activity, text)
            // The query text is the failure message, so a failed assertion shows which input was
            // not parsed.
            assertEquals(text, 1, list.childCount)
            list.getChildAt(0).performClick()
            return activity.mapView.center
        }
        // latitude first, decimal commas
        assertEquals(PointF(16.5f, 48.1f), goTo("48,1, 16,5"))
        // UTM as the information panel shows it (zone 33, the BEV grid): Stephansplatz
        val p = goTo("602066 5340350")
        // The easting 602066 and northing 5340350 must come back as about 16.3738 east and 48.2082
        // north, within 1e-4 degrees.
        assertEquals(16.3738, p.x.toDouble(), 1e-4)
        assertEquals(48.2082, p.y.toDouble(), 1e-4)
        // outside the boxes it is no coordinate: a name search that finds nothing
        assertEquals(0, search(activity, "60.0 10.0").childCount)
    }
}
