/*
 * Runs the help list, the settings panel and the profiles in one activity, each step building on
 * the preferences left by the one before. Toggling "set waypoint" in the help list adds its button
 * to the action bar and records the choice in the default profile's string. The mode and speed
 * settings are written to preferences, and loading "hike" replaces the toggled buttons with that
 * profile's own. A later change is then stored under "hike", and resetting that profile removes
 * its stored string. The steps therefore have to run in this order.
 */
package com.ralsaria.amma

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.gpx.ProfileManager
import app.map.data.R
import app.map.ui.HelpFragment
import app.map.ui.ProfileFragment
import app.map.ui.SettingsFragment
import com.google.android.material.navigation.NavigationView
import com.ralsaria.mapslibrary.GeoUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The help list chooses the action-bar buttons, the settings panel, the profiles. */
@RunWith(RobolectricTestRunner::class)
class SettingsHelpTest {
    /**
     * Each test instance starts a map server stub, which is stopped in `stop`.
     */
    private val stub = AppHost.startServer()

    @After
    fun stop() = stub.stop()

    /**
     * Runs the main looper tasks due within 100 ms; it is called after each drawer action so the
     * new panel is attached before it is looked up.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun helpListSettingsAndProfiles() {
        val activity = AppHost.start().get()
        idle()
        val drawer = activity.findViewById<NavigationView>(R.id.navigationView).menu
        val actionBar = activity.findViewById<LinearLayout>(R.id.actionBar)
        // The "setpoi" entry of `actionButtons` provides the view id used below to check whether
        // its button is in the action bar; at the start that lookup returns null.
        val setPoi = activity.actionButtons.first { it.name == "setpoi" }
        assertNull(actionBar.findViewById(setPoi.viewId))

        // Help: every action is listed; the toggle of "set waypoint" puts its button in the action bar.
        drawer.performIdentifierAction(R.id.drawerHelp, 0)
        idle()
        val help = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as HelpFragment
        val helpRows = AppHost.rows(help.requireView().findViewById(R.id.listView))
        // The help rows must show the same titles, in the same order, as `actionButtons`.
        assertEquals(activity.actionButtons.map { activity.getString(it.titleRes) }, helpRows.map { it.findViewById<TextView>(R.id.title).text.toString() })
        // `first` throws if no row carries the "set waypoint" title.
        helpRows.first { it.findViewById<TextView>(R.id.title).text == activity.getString(R.string.setPoi) }
            .findViewById<View>(R.id.toggleButton).performClick()
        assertNotNull(actionBar.findViewById(setPoi.viewId))
        assertTrue(activity.sharedPreferences.getBoolean("isActionFavorite.setpoi", false))
        // The choice is saved in the current profile.
        assertTrue(activity.sharedPreferences.getString("profile_none", "")!!.contains("b-1-t-2-t-3-f-"))

        // Settings: a chosen mode is stored.
        drawer.performIdentifierAction(R.id.drawerSettings, 0)
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) is SettingsFragment)
        // Choosing the second mode radio button stores the string "2" under the mode key.
        activity.findViewById<RadioButton>(R.id.modeRadio2).performClick()
        assertEquals("2", activity.sharedPreferences.getString(activity.getString(R.string.modeKey), null))
        // The speed slider, dragged to 201 %, sets the walking speed of time estimates and the profile's speed.
        val speed = activity.findViewById<SeekBar>(R.id.brightnessSeekBar)
        // The seek bar's listener is called directly with `fromUser` true, which stands for a drag
        // to the position the comment above describes.
        shadowOf(speed).onSeekBarChangeListener.onProgressChanged(speed, 523, true)
        assertEquals(2.0, GeoUtils.scale, 0.01)
        assertTrue(activity.sharedPreferences.getString("profile_none", "")!!.endsWith("speed-201"))

        // Profiles: tapping "hike" loads it, and its action buttons replace the chosen ones.
        ProfileManager.openProfileSettings(activity)
        idle()
        val profiles = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as ProfileFragment
        val profileRows = AppHost.rows(profiles.requireView().findViewById(R.id.profileList))
        // One row per profile name; rows are picked by the name's index in `getProfileNames()`, so
        // the list has to follow that order.
        assertEquals(ProfileManager.getProfileNames().size, profileRows.size)
        profileRows[ProfileManager.getProfileNames().indexOf("hike")].findViewById<View>(R.id.label).performClick()
        idle()
        assertEquals("hike", activity.sharedPreferences.getString("currentProfile", null))
        // After loading "hike" only "search" and "information" are toggled, listed in
        // `actionButtons` order, so "setpoi" is gone from the action bar.
        assertEquals(listOf("search", "information"), activity.actionButtons.filter { it.isToggled }.map { it.name })
        assertNull(actionBar.findViewById(setPoi.viewId))

        // A change is stored in "hike"; tapping the current profile asks to reset it to its defaults.
        drawer.performIdentifierAction(R.id.drawerHelp, 0)
        idle()
        val helpList = (activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as HelpFragment).requireView().findViewById<RecyclerView>(R.id.listView)
        AppHost.rows(helpList).first { it.findViewById<TextView>(R.id.title).text == activity.getString(R.string.setPoi) }
            .findViewById<View>(R.id.toggleButton).performClick()
        // With "hike" current, the toggle is written to "profile_hike", not "profile_none".
        assertTrue(activity.sharedPreferences.getString("profile_hike", "")!!.contains("b-1-t-2-t-"))
        ProfileManager.openProfileSettings(activity)
        idle()
        val again = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as ProfileFragment
        // Tapping the profile that is already current opens a confirmation dialog, and its
        // positive button performs the reset.
        AppHost.rows(again.requireView().findViewById(R.id.profileList))[ProfileManager.getProfileNames().indexOf("hike")].findViewById<View>(R.id.label).performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The reset deletes the "profile_hike" key entirely, and "setpoi" is no longer toggled.
        assertNull(activity.sharedPreferences.getString("profile_hike", null))
        assertFalse(setPoi.isToggled)
    }
}
