/*
 * Public holder of a MapView that only code inside this module can construct.
 */
package com.ralsaria.mapslibrary

class MapViewRef internal constructor(private val mapView: MapView)
