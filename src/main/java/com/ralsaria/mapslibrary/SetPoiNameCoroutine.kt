package com.ralsaria.mapslibrary

import app.map.data.R.string as AppStrings
import app.map.ui.WaypointFragment

/**
 * Names the waypoint after the place at the map centre and shows the name in the fragment.
 */
suspend fun MapActivity.runSuspend(id : Long,query : WaypointFragment) {
    val left = getString(AppStrings.key_mobile_data)
    val isWIfi = (MapDownloader.getNetworkType(this) == MapDownloader.ConnectionType.WIFI)
    val stored = sharedPreferences.getString(left, "0")
    val enabled = if (isWIfi) "0" else stored
    // the online lookup runs only when allowed on this connection
    if (enabled != "0")
        return
    val centerPoint = mapView.center
    val pl = reverseGeocode(centerPoint)
    // Names of two characters or fewer are ignored, so the waypoint keeps its name.
    if (pl.length > 2) {
        val waypoint = mapDAO.getWaypoint(id.toInt())
        waypoint.name = pl
        mapDAO.updateWaypoint(waypoint)
        reloadPois()
        // The text field must be changed on the UI thread.
        runOnUiThread {
            query.titleTextEdit.setText(pl)
        }
    }
}
