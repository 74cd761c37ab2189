package com.ralsaria.amma

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.PointF
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import app.map.data.R
import app.map.data.StoragePaths
import app.map.menu.InfoFragment
import app.map.menu.MenuFragment
import app.map.menu.StoragePickerFragment
import app.gpx.Track
import app.map.ui.MapObjectsFragment
import app.map.ui.TrackEditFragment
import app.map.ui.WaypointFragment2
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowProcess
import stubs.MapServerStub
import java.io.File
import java.nio.file.Files
import java.time.Duration

/** The main menu, About, and the storage panel's tile and offline-map downloads. */
@RunWith(RobolectricTestRunner::class)
class MenuStorageTest {
    private val served = Files.createTempDirectory("mapserver").toFile()
    private val stub = MapServerStub.start(served)

    @After
    fun stop() = stub.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun mainMenuAboutAndDownloads() {
        val activity = AppHost.start().get()
        idle()
        val drawer = activity.findViewById<NavigationView>(R.id.navigationView).menu
        fun panel() = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent)

        // Main menu: "Map objects" opens the layer's settings, "On route" the shown track; the switch of "Interactive" turns map touches off; the row opens the waypoint list.
        drawer.performIdentifierAction(R.id.drawerMenu, 0)
        idle()
        val menu = panel() as MenuFragment
        assertEquals(listOf(R.string.menuopt_onroute, R.string.menuopt_interactive, R.string.menuopt_mapobjects).map { activity.getString(it) },
            AppHost.rows(menu.listView).map { it.findViewById<TextView>(R.id.menuItemTitleView).text.toString() })
        AppHost.rows(menu.listView)[2].performClick()
        idle()
        assertTrue(panel() is MapObjectsFragment)
        activity.supportFragmentManager.popBackStackImmediate()
        // "On route" with a track shown edits it, centred on its start.
        val track = Track()
        track.addPoint(PointF(16.0f, 48.0f), 0f, false, 0L)
        track.addPoint(PointF(16.1f, 48.1f), 0f, false, 0L)
        activity.mapView.tracks.add(track)
        AppHost.rows(menu.listView)[0].performClick()
        idle()
        assertTrue(panel() is TrackEditFragment)
        assertEquals(PointF(16.0f, 48.0f), activity.mapView.center)
        activity.supportFragmentManager.popBackStackImmediate()
        AppHost.rows(menu.listView)[1].findViewById<View>(R.id.actionButton).performClick()
        assertFalse(activity.touchEnabled)
        AppHost.rows(menu.listView)[1].performClick()
        idle()
        assertTrue(panel() is WaypointFragment2)

        // About: the version; the copyright opens the surveying office's site.
        drawer.performIdentifierAction(R.id.drawerInfo, 0)
        idle()
        val about = texts((panel() as InfoFragment).requireView())
        assertTrue(about.contains("Version 41 - 2.1.4"))
        // The panel scrolls down to the version line.
        val aboutView = (panel() as InfoFragment).requireView() as NestedScrollView
        aboutView.scrollTo(0, aboutView.getChildAt(0).height)
        idle()
        val version = (aboutView.getChildAt(0) as ViewGroup).let { layout -> layout.getChildAt(layout.childCount - 1) }
        assertTrue(AppHost.inWindow(version))
        val copyright = (panel() as InfoFragment).requireView().findViewById<TextView>(204)
        copyright.performClick()
        assertEquals("http://lgl-bw.de", shadowOf(activity).nextStartedActivity.dataString)

        // Storage: one volume, so no "move data" row. Row 0 downloads the tiles within 5 km of the centre
        // (at the start scale, 1:100000, with tiles of 7168 m).
        drawer.performIdentifierAction(R.id.drawerStorage, 0)
        idle()
        val picker = panel() as StoragePickerFragment
        val storageRows = AppHost.rows(picker.requireView().findViewById(R.id.listview))
        assertEquals(5, storageRows.size)
        storageRows[0].performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.confirm_download_2, 4), shadowOf(confirm).message.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle()
        val tiles = StoragePaths.mapDir(activity).walk().filter { it.isFile && it.name.endsWith(".png") }.count()
        assertTrue("tiles on disk: $tiles", tiles >= 16)
        assertTrue(texts(activity.mapView.messageBar).contains(activity.getString(R.string.downloadsDone)))

        // Row 4 downloads the offline map data of the area from the map server.
        File(served, "at_offline.db").writeText("offline data")
        drawer.performIdentifierAction(R.id.drawerStorage, 0)
        idle()
        AppHost.rows((panel() as StoragePickerFragment).requireView().findViewById(R.id.listview))[4].performClick()
        AppHost.settle()
        assertEquals("offline data", File(StoragePaths.getImportDir(activity), "at_offline.db").readText())
        assertTrue(texts(activity.mapView.messageBar).contains(activity.getString(R.string.downloadsDone)))
    }

    /** A device with an SD card beside the internal storage (the host offers one volume only). */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    class TwoVolumes : ShadowContextImpl() {
        @Implementation
        override fun getExternalFilesDirs(type: String?): Array<File> = arrayOf(getExternalFilesDir(type), sdCard)
    }

    @Test
    @Config(shadows = [TwoVolumes::class])
    fun storageMovesToTheSdCard() {
        val activity = AppHost.start().get()
        // the start's tile downloads end first: a file that a download renames away can't be copied
        AppHost.settle()
        val old = File(StoragePaths.getExportDir(activity), "hike.gpx")
        old.writeText("<gpx/>")

        // With two volumes "move data" is offered; it copies the data over, switches the path and restarts.
        moveData(activity)
        assertEquals(sdCard.absolutePath, StoragePaths.getStoragePath(activity))
        assertEquals("<gpx/>", File(StoragePaths.getExportDir(activity), "hike.gpx").readText())
        assertFalse(old.exists())
        assertTrue(shadowOf(activity.getSystemService(android.app.AlarmManager::class.java)).scheduledAlarms.isNotEmpty())
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
    }

    @Test
    @Config(shadows = [TwoVolumes::class])
    fun aFileThatFailsToCopyKeepsTheDataOnTheOldPath() {
        val activity = AppHost.start().get()
        idle()
        val path = StoragePaths.getStoragePath(activity)
        val old = File(StoragePaths.getExportDir(activity), "hike.gpx")
        old.writeText("<gpx/>")
        // a link whose file is gone can't be copied
        Files.createSymbolicLink(File(old.parentFile, "gone.gpx").toPath(), File(old.parentFile, "missing.gpx").toPath())
        moveData(activity)
        assertEquals(path, StoragePaths.getStoragePath(activity))
        assertEquals("<gpx/>", old.readText())
        assertTrue(texts(activity.mapView.messageBar).contains(activity.getString(R.string.move_data_failed)))
    }

    private fun moveData(activity: MainActivity) {
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawerStorage, 0)
        idle()
        val storageRows = AppHost.rows((activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as StoragePickerFragment).requireView().findViewById(R.id.listview))
        assertEquals(6, storageRows.size)
        storageRows[5].performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.settle()
    }

    companion object {
        val sdCard: File = Files.createTempDirectory("sdcard").toFile()
    }
}
