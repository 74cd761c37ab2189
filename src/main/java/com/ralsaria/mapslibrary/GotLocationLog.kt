/*
 * Builds a log message from a location's latitude, longitude and bearing, formatting it only when
 * the supplier is invoked.
 */
package com.ralsaria.mapslibrary

import android.location.Location

class GotLocationLog(private val location: Location) : () -> String {
    override fun invoke(): String {
        return "GOT LOCATION: LAT: ${location.latitude} LON: ${location.longitude} BEARING: ${location.bearing}"
    }
}
