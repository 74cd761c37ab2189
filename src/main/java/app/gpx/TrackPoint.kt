package app.gpx

import android.graphics.PointF
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * One point of a track: coor.x is the longitude, coor.y the latitude, elevation in metres and
 * timestamp in ms. isNewPart marks the first point of a part. In a drawing, id (pointId) gives
 * the kind of the part (0 line, 1 polygon, 2 pin) and timestamp its RGB colour. sequence and
 * distance are set by Track.getNextTrackPoint for voice guidance.
 */
data class TrackPoint(
    var id: Int = 0,
    var isNewPart: Boolean = false,
    var coor: PointF = PointF(),
    var elevation: Float = 0f,
    var timestamp: Long = 0L
) {
    var sequence: Int = 0
    var distance: Double = 0.0

    val pointId: Int
        get() = id

    /** Initial bearing from this point to other, in degrees (-180..180, 0 north, 90 east). */
    fun bearingTo(other: TrackPoint): Double {
        val lat1 = Math.toRadians(coor.y.toDouble())
        val lat2 = Math.toRadians(other.coor.y.toDouble())
        val dLon = Math.toRadians((other.coor.x - coor.x).toDouble())
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        return Math.toDegrees(atan2(y, x))
    }
}
