package com.ralsaria.amma

import android.view.MenuItem
import androidx.fragment.app.Fragment
import app.map.menu.InfoFragment
import app.map.menu.MenuFragment
import app.map.menu.StoragePickerFragment
import app.map.ui.SettingsFragment
import com.ralsaria.mapslibrary.MapActivity

/**
 * The launcher: MapActivity's map screen plus the app's own drawer entries. The entries are
 * matched by title, like MapActivity's: main menu, storage, settings and about.
 */
class MainActivity : MapActivity() {

    /**
     * Switched by the main menu; the map-object settings open only while it is set.
     */
    var isOnline = true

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
}
