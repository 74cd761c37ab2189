package app.gpx

import android.graphics.PointF

/**
 * One corner of a Polygon: coor.x is the longitude, coor.y the latitude, elevation in metres.
 * isNewPart marks the first point of a ring.
 */
data class PolygonPoint(
    var isNewPart: Boolean = false,
    var coor: PointF = PointF(),
    var elevation: Float = 0f
)
