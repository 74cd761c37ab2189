/*
 * Starts the app against a local tile server and checks its first screen: the map is drawn with
 * the server's tiles, the action bar holds only the default buttons, and the drawer lists the
 * expected entries, whose last four each open their own panel in the bottom sheet. The server is
 * started inside the test and stopped in the finally block, so a failed assertion does not leave
 * it running.
 */
package com.ralsaria.amma

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.LinearLayout
import app.map.data.R
import app.map.menu.InfoFragment
import app.map.menu.MenuFragment
import app.map.menu.StoragePickerFragment
import app.map.ui.SettingsFragment
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Native graphics mode lets map.draw put real pixels into the bitmap, so the pixel comparison
 * below can work.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    @Test
    fun startsWithTheMapTheActionBarAndTheDrawer() {
        val stub = AppHost.startServer()
        try {
            val activity = AppHost.start().get()
            AppHost.settle()

            // The map shows the stand-in's tiles.
            assertTrue(stub.requests.any { it.endsWith(".png") })
            val map = activity.mapView
            // createBitmap needs a nonzero width and height, so the map must already be laid out
            // here.
            val bitmap = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
            map.draw(Canvas(bitmap))
            assertEquals(stub.tileColor, bitmap.getPixel(map.width / 4, map.height / 3))

            // The action bar holds the buttons shown by default.
            assertEquals(listOf("search", "information"), activity.actionButtons.filter { it.isToggled }.map { it.name })
            // One child for each of the two toggled buttons.
            assertEquals(2, activity.findViewById<LinearLayout>(R.id.actionBar).childCount)

            // The drawer lists MapActivity's entries and MainActivity's, which open their panels.
            val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
            val titles = (0 until menu.size()).map { menu.getItem(it).title.toString() }
            assertEquals(listOf(R.string.help, R.string.waypoints, R.string.measurement, R.string.fromMenu,
                R.string.storage_name, R.string.settings, R.string.about).map { activity.getString(it) }, titles)
            val panels = listOf(MenuFragment::class, StoragePickerFragment::class, SettingsFragment::class, InfoFragment::class)
            for ((index, panel) in panels.withIndex()) {
                // Menu items 3 to 6 pair in order with the four panels: index 0 opens item 3
                // (fromMenu) and expects MenuFragment, and index 3 opens item 6 (about) and
                // expects InfoFragment.
                activity.openMenuFragment(menu.getItem(3 + index))
                // Idling runs the pending fragment transaction on the main looper, so the lookup
                // below sees the new panel.
                ShadowLooper.idleMainLooper()
                assertTrue(panel.isInstance(activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent)))
            }
        } finally {
            stub.stop()
        }
    }
}
