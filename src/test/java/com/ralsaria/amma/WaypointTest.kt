/*
 * Tests waypoints in MainActivity under Robolectric. One test sets a waypoint with the setpoi
 * action button, edits and saves it, shares it as a GPX file, finds it in the drawer's waypoint
 * list and deletes it after confirming. The other stores a waypoint straight through the DAO,
 * filters the list down to it and deletes the found waypoints. Each test gets its own stub map
 * server from the field initialiser, stopped in @After together with the shared database.
 * AppHost.settle is called between steps so that pending work has run before the bottom sheet or
 * the DAO is checked.
 */
package com.ralsaria.amma

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gpx.TrackDatabase
import app.gpx.Waypoint
import app.map.data.R
import app.map.data.StoragePaths
import app.map.ui.WaypointFragment
import app.map.ui.WaypointFragment2
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WaypointTest {
    /**
     * JUnit creates a new instance for each test, so each test starts its own server before it
     * runs, and stop() always has one to stop.
     */
    private val stub = AppHost.startServer()

    @After
    fun stop() {
        stub.stop()
        TrackDatabase.db?.close()
        TrackDatabase.db = null
    }

    @Test
    fun setEditShareDeleteAWaypointAndListIt() {
        val app = RuntimeEnvironment.getApplication()
        // This is the default preferences file name. It is written before the activity starts so
        // that the setpoi button exists and can be found by that name below; commit() writes it
        // synchronously.
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit()
            .putBoolean("isActionFavorite.setpoi", true).commit()
        val activity = AppHost.start().get()
        AppHost.settle()
        val dao = activity.mapDAO
        // Counted rather than assumed zero, so the later checks only look at the difference.
        val before = dao.waypoints.size

        // The set-waypoint button stores a waypoint at the map centre and opens it, named by the names database
        // or else by the date.
        val setPoi = activity.actionButtons.first { it.name == "setpoi" }
        // viewId is the button's container view; the click goes to the actionIcon inside it.
        activity.findViewById<android.view.View>(setPoi.viewId).findViewById<ImageButton>(R.id.actionIcon).performClick()
        AppHost.settle(10)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as WaypointFragment
        // Read back by pointId, so the checks below see the stored row, not the fragment's copy.
        val stored = dao.getWaypoint(fragment.waypoint.pointId)
        assertEquals(before + 1, dao.waypoints.size)
        // PointF equality is exact, so the waypoint must hold the centre's very coordinates.
        assertEquals(activity.mapView.center, stored.coor)
        assertTrue(stored.name.isNotEmpty())
        val view = fragment.requireView()
        assertEquals(stored.name, view.findViewById<EditText>(R.id.titleEdit).text.toString())
        // The collapsed sheet shows the panel's top: the name field and the share button.
        assertTrue(listOf(R.id.titleEdit, R.id.shareButton).all { AppHost.inWindow(view.findViewById(it)) })

        // Edit and save.
        view.findViewById<EditText>(R.id.titleEdit).setText("Wien")
        view.findViewById<EditText>(R.id.descriptionEdit).setText("Aussicht")
        view.findViewById<Button>(R.id.saveButton).performClick()
        // No settle before this check, so the save must reach the DAO within the click.
        assertEquals("Wien", dao.getWaypoint(stored.pointId).name)
        assertEquals("Aussicht", dao.getWaypoint(stored.pointId).description)

        // Share: a GPX file in the export folder goes to the chooser.
        view.findViewById<ImageButton>(R.id.shareButton).performClick()
        // The file is named after the saved name, so this also shows that the new name was used.
        val file = File(StoragePaths.getExportDir(activity), "Wien.gpx")
        assertTrue(file.readText().contains("<name>Wien</name>"))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        // The waypoint list from the drawer shows it; tapping the row opens it again.
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawerWaypoints, 0)
        AppHost.settle(5)
        val list = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as WaypointFragment2
        val rows = list.requireView().findViewById<RecyclerView>(R.id.listView)
        // measure(0, 0) asks with unspecified specs of size 0; the layout then gives 1000 x 2000
        // px, room enough for the rows to exist as children.
        rows.measure(0, 0); rows.layout(0, 0, 1000, 2000)
        val row = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.nameText).text == "Wien" }
        row.performClick()
        AppHost.settle(5)
        val opened = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as WaypointFragment
        assertEquals(stored.pointId, opened.waypoint.pointId)

        // Delete after confirming; back to the list.
        opened.requireView().findViewById<Button>(R.id.deleteButton).performClick()
        // As in the track list, the negative button confirms the deletion.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHost.settle(5)
        assertEquals(before, dao.waypoints.size)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) is WaypointFragment2)
    }

    @Test
    fun deletingTheFoundWaypointsTakesThemOffTheMap() {
        val activity = AppHost.start().get()
        AppHost.settle()
        // Stored directly with the DAO; reloadPois puts it among the map's pois, so the last check
        // has something to remove.
        activity.mapDAO.insertWaypoint(Waypoint(coor = activity.mapView.center, name = "Hütte"))
        activity.reloadPois()
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawerWaypoints, 0)
        AppHost.settle(5)
        val list = (activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as WaypointFragment2).requireView()
        list.findViewById<EditText>(R.id.searchEditText).setText("Hütte")
        list.findViewById<Button>(R.id.optionsButton).performClick()
        // the options are export and delete
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        AppHost.settle(5)
        // This test stores nothing else, so after the deletion the table is expected to be empty.
        assertEquals(emptyList<Any>(), activity.mapDAO.waypoints)
        // The cast assumes that every poi here is a Waypoint.
        assertTrue(activity.pois.none { (it as Waypoint).name == "Hütte" })
    }
}
