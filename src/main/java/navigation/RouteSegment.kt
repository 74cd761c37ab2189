package navigation

import android.graphics.PointF
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * The straight segment from a to b (x longitude, y latitude), measured in a local flat
 * projection in metres.
 */
class RouteSegment(private val a: PointF, private val b: PointF) {
    private val mPerDegLat = 111195.0
    private val mPerDegLon = mPerDegLat * cos(Math.toRadians(((a.y + b.y) / 2f).toDouble()))

    /** Where the projection of p falls: 0 at a, 1 at b, outside 0..1 beyond the ends. */
    fun positionOf(p: PointF): Double {
        val dx = (b.x - a.x) * mPerDegLon
        val dy = (b.y - a.y) * mPerDegLat
        val len2 = dx * dx + dy * dy
        if (len2 == 0.0) return 0.0
        return ((p.x - a.x) * mPerDegLon * dx + (p.y - a.y) * mPerDegLat * dy) / len2
    }

    /** Distance in metres from p to the nearest point of the segment. */
    fun distanceTo(p: PointF): Double {
        val t = positionOf(p).coerceIn(0.0, 1.0)
        val ex = ((p.x - a.x) - t * (b.x - a.x)) * mPerDegLon
        val ey = ((p.y - a.y) - t * (b.y - a.y)) * mPerDegLat
        return sqrt(ex * ex + ey * ey)
    }
}
