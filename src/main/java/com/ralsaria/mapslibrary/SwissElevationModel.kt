package com.ralsaria.mapslibrary

import android.graphics.PointF

/**
 * Elevation in metres at a Swiss LV03 position, from the DHM tiles when they are in the Swiss
 * grid. Below 1 means no data.
 */
object SwissElevationModel {
    fun elevationAt(swissLV03: PointF): Float =
        if (DhmElevation.mapType == MapView.Projection.SWISS) DhmElevation.getAltitude(swissLV03) else 0f
}
