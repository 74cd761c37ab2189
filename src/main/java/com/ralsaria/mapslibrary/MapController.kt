package com.ralsaria.mapslibrary

/**
 * The host's handle on the map. Attaching keeps the MapView only as an opaque MapViewRef.
 */
class MapController {
    var mapViewRef: MapViewRef? = null
        private set

    fun attach(mapView: MapView) {
        mapViewRef = MapViewRef(mapView)
    }
}
