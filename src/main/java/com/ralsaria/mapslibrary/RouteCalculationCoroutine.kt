/*
 * Turns a computed route into a track that is shown on the map and stored in the database. A null
 * route only triggers a recompute and a not-found message. Otherwise the bottom sheet is hidden
 * and a track is built from the points. The track is named from nearby objects, or by reverse
 * geocoding when that is allowed, and placed at index 0 of the map's track list. The first track's
 * id decides whether the database row is updated or a new one is inserted. The map then redraws
 * and, unless the route is being moved, the track editor opens.
 */
package com.ralsaria.mapslibrary

import android.graphics.Color
import android.graphics.PointF
import app.gpx.Track
import app.gpx.TrackPoint
import app.map.data.R.string as AppStrings
import app.map.ui.TrackEditFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.Date

suspend fun MapActivity.addRouteTrack(route : List<PointF?>?) {
    if (route == null) {
        mapView.recompute(redraw = true, message = "routing")
        mapView.showMessageBarText(getString(AppStrings.route_not_found), 2000L)
        return
    }
    bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    val track = Track()
    if (getAppMode() == "other" || getAppMode() == "BWM") {
        track.color = Color.parseColor("#FF0000F2")
    }
    val time = System.currentTimeMillis()
    track.timestamp = time
    // The first and last points must be non-null, or the `!!` throws.
    var startName = nameObjects.nameAt(route[0]!!)
    var endName = nameObjects.nameAt(route.last()!!)
    val isWifi = MapDownloader.getNetworkType(this) == MapDownloader.ConnectionType.WIFI
    val stored = sharedPreferences.getString(getString(AppStrings.key_mobile_data), "0")
    // On Wi-Fi the stored setting is ignored and treated as "0", which is the value that allows
    // lookups.
    val enabled = if (isWifi) "0" else stored
    // fill in missing names by reverse geocoding when allowed on this connection
    if (!mapView.isMapCh && (startName.isEmpty() || endName.isEmpty()) && enabled == "0") {
        try {
            if (startName.length < 2) {
                startName = reverseGeocode(route.first()!!)
            }
            if (endName.length < 2) {
                endName = reverseGeocode(route.last()!!)
            }
        } catch (e: Exception) {
        }
    }
    // For example, "" and "Bern" give "Bern", "Zug" and "Bern" give "Zug - Bern", and "Zurich"
    // with "" stays "Zurich". A "POI" name, or two names both shorter than 2 characters, gets a
    // dated name instead.
    if (startName != "POI" && endName != "POI" && (startName.length >= 2 || endName.length >= 2)) {
        if (startName == "" && endName.length > 2) {
            startName = endName
        } else if (endName != "" || startName.length <= 2) {
            startName = "$startName - $endName"
        }
    } else {
        startName = "Route " + GeoUtils.formatDate(Date(time))
    }
    track.name = startName
    for (i in route.indices) {
        track.addTrackpoint(TrackPoint(0, false, route[i]!!, 0.0f, 0L))
    }
    // the new route replaces the first track and keeps its id
    val id: Int
    if (mapView.tracks.isNotEmpty()) {
        id = mapView.tracks[0].id
        mapView.tracks[0] = track
    } else {
        mapView.tracks.add(0, track)
        id = 0
    }
    mapView.tracks[0].id = id
    // An id of 0 means the track is not stored yet, so it is inserted rather than updated, and the
    // new row id becomes the track id.
    if (mapView.tracks[0].id != 0) {
        mapDAO.updateTrack(mapView.tracks[0])
    } else {
        val prepared = uniqueTrackName(track)
        mapView.tracks[0].id = mapDAO.insertTrack(prepared).toInt()
    }
    mapView.hideMessageBar()
    mapView.recompute(redraw = true, message = "routing")
    if (!mapView.routeMove) {
        showFragment(TrackEditFragment())
    }
}
