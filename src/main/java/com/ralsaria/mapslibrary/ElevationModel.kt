package com.ralsaria.mapslibrary

import android.graphics.PointF

/**
 * Elevation in metres at a WGS84 position (x = longitude, y = latitude), from the SRTM tiles.
 * 0 or less means no data.
 */
object ElevationModel {
    fun elevationAt(lonLat: PointF): Float = SrtmTileCache.getAltitude(lonLat)
}
