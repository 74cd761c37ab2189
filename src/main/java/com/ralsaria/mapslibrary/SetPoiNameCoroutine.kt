/*
 * Names a waypoint after the place at the map centre by reverse geocoding, but only when the
 * mobile-data setting allows it. A name longer than two characters is saved to the database. The
 * points of interest are then reloaded and the fragment's title field is updated.
 */
package com.ralsaria.mapslibrary

import app.map.data.R.string as AppStrings
import app.map.ui.WaypointFragment

suspend fun MapActivity.nameWaypointAfterPlace(id : Long,fragment : WaypointFragment) {
    val mobileDataKey = getString(AppStrings.key_mobile_data)
    val isWifi = (MapDownloader.getNetworkType(this) == MapDownloader.ConnectionType.WIFI)
    val stored = sharedPreferences.getString(mobileDataKey, "0")
    val enabled = if (isWifi) "0" else stored
    // the online lookup runs only when allowed on this connection
    if (enabled != "0")
        return
    val centerPoint = mapView.center
    val placeName = reverseGeocode(centerPoint)
    if (placeName.length > 2) {
        val waypoint = mapDAO.getWaypoint(id.toInt())
        waypoint.name = placeName
        mapDAO.updateWaypoint(waypoint)
        reloadPois()
        // setText touches a view, so it is posted to the UI thread.
        runOnUiThread {
            fragment.titleTextEdit.setText(placeName)
        }
    }
}
