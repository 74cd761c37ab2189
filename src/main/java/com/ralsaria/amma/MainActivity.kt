package com.ralsaria.amma

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import app.gpx.Track
import app.map.data.StoragePaths
import app.map.menu.InfoFragment
import app.map.menu.MenuFragment
import app.map.menu.StoragePickerFragment
import app.map.ui.SettingsFragment
import app.map.ui.TrackEditFragment
import com.ralsaria.mapslibrary.MapActivity
import java.io.File

/**
 * The launcher: MapActivity's map screen plus the app's own drawer entries. The entries are
 * matched by title, like MapActivity's: main menu, storage, settings and about. Files are shared
 * through the app's FileProvider.
 */
class MainActivity : MapActivity() {

    /**
     * Switched by the main menu; the map-object settings open only while it is set.
     */
    var isOnline = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app's map-object layer, whose settings the main menu opens.
        toggleMapObject(getString(R.string.mo_layersnworkspaces), getString(R.string.menuopt_mapobjects), true)
    }

    override fun openMenuFragment(menuItem: MenuItem) {
        val fragment: Fragment = when (menuItem.title) {
            getString(R.string.fromMenu) -> MenuFragment()
            getString(R.string.storage_name) -> StoragePickerFragment()
            getString(R.string.settings) -> SettingsFragment()
            getString(R.string.about) -> InfoFragment()
            else -> return super.openMenuFragment(menuItem)
        }
        showFragment(fragment)
        setFragmentFromMenu(true)
    }

    /**
     * The selection's "'<track>' Route planen" row (the track's id): the track's first point is the start, its
     * later points the goals, and the route is planned along the ways.
     */
    override fun onObjectSelected(touchedObject: Any) {
        if (touchedObject !is Int) return super.onObjectSelected(touchedObject)
        val points = mapView.tracks.firstOrNull { it.id == touchedObject }?.trackpoints?.map { it.coor } ?: return
        mapView.start = points[0]
        mapView.goals = points.drop(1).toMutableList()
        startRoutePlanning()
    }

    /**
     * Offers the file to other apps; the receiver gets read access to it through the FileProvider.
     */
    override fun shareFile(file: File, subject: String) {
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType(contentResolver.getType(uri))
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, subject)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, subject))
    }

    /**
     * Shares the track as a GPX file in the export folder.
     */
    override fun onShareTrack(sharePDF: Button, track: Track, trackFragment: TrackEditFragment) {
        val file = File(StoragePaths.getExportDir(this), StoragePaths.sanitizeFileName(track.name) + ".gpx")
        track.exportGpx(file, this)?.let { shareFile(it, getString(R.string.share)) }
    }
}
