/*
 * Geographic helpers for the map library: they convert between longitude/latitude and the tile
 * grids of the supported projections, measure, bound and simplify GPS tracks, and format
 * coordinates, distances and times. Points are PointF values whose x holds longitude or easting
 * and whose y holds latitude or northing. The transverse-Mercator converters share ellipsoid
 * fields that are filled on first use, and scale is a mutable divisor shared by every
 * estimateSpeed call. zoomToTrack drives a MapView directly, stepping its scale and zoom until the
 * track bounds fit the screen, and then saves the result.
 */
package com.ralsaria.mapslibrary

import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.location.Location
import android.util.TypedValue
import app.gpx.Track
import app.gpx.TrackPoint
import app.map.data.LazyLogger
import com.ralsaria.mapslibrary.MapView.Projection
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object GeoUtils {
    /**
     * Global divisor applied to every estimateSpeed result, so changing it rescales all later
     * estimates. The default of 1.0 leaves them unchanged.
     */
    var scale = 1.0  /* scaling factor */
    /**
     * Coefficients c0..c15 of the polynomial sum(c_i * incline^i) that estimateSpeed uses for
     * moderate inclines. The index is the power.
     */
    private val inclineCoefficients = doubleArrayOf(
        14.271, 3.6992, 2.5922, -1.4384, 0.32105, 0.81542, -0.090261, -0.20757, 0.010192, 0.028588, -0.00057466, -0.0021842, 0.000015176, 0.000086894, -0.00000013584, -0.0000014026)
    /**
     * Zero means not yet initialised. utmToWgs and wgsToUtm fill this and the two power fields on
     * their first call and reuse them afterwards.
     */
    private var eccentricity = 0f
    private var eccentricityPow4  = 0f
    private var eccentricityPow6  = 0f
    /**
     * Recomputed from eccentricity at the start of every utmToWgs and wgsToUtm call.
     */
    private var eccentricityPrimeSq = 0f
    private val gridAlphabetIndex: Map<String, Int> = mapOf("2" to 0, "3" to 1, "4" to 2, "5" to 3, "6" to 4, "7" to 5, "8" to 6, "9" to 7, "C" to 8, "F" to 9, "G" to 10, "H" to 11, "J" to 12, "M" to 13, "P" to 14, "Q" to 15, "R" to 16, "V" to 17, "W" to 18, "X" to 19)
    /**
     * Digits of a base-20 code: the position in this array is the digit's value, and toGridLocator
     * indexes it with values from 0 to 19.
     */
    private val GRID_ALPHABET = arrayOf("2", "3", "4", "5", "6", "7", "8", "9", "C", "F", "G", "H", "J", "M", "P", "Q", "R", "V", "W", "X") // base 20

    /**
     * Returns roughDistance * 60 * f(incline) / 1000 / scale, with incline = elevation change * 10
     * / distance. Within (-2.5, 2.5) f is the degree-15 polynomial; outside it f is linear, 17 per
     * unit uphill and 9 per unit downhill. Example: 100 m flat gives incline 0, f = 14.271 and a
     * result of 85.626. A 30 m rise over 100 m gives incline 3, f = 51 and a result of 306. A 30 m
     * fall gives f = 27 and 162.
     */
    fun estimateSpeed(roughDistance: Float, elevation1: Float, elevation2: Float) : Double {
        // Zero or negative distances would divide by zero in the incline, so they yield 0.
        if (roughDistance <= 0)
            return 0.0
        val incline = ((elevation2 - elevation1) * 10.0 / roughDistance)
        var lengthIncline= 0.0

        if (incline > -2.5 && incline < 2.5) {
            val exponents = 0..15
            // 0.0.pow(0) is 1.0, so a flat stretch still picks up the constant coefficient.
            val powers  = exponents.map { incline.pow(it) }
            lengthIncline = powers.mapIndexed { pi, pow ->  inclineCoefficients[pi] *  pow}.sum()
        } else {
            lengthIncline= incline * (if (incline > 0) 17 else -9)
        }

        return roughDistance * 60.0 * lengthIncline / 1000 / scale
    }

    /**
     * Latitude from y comes first, then longitude from x. Each is printed without its sign and
     * followed by the hemisphere letter, chosen as S/W for negative values and N/E otherwise.
     */
    fun formatPosition(point: PointF, mode : String): String {
        val latitude = formatCoordinate(point.y, mode)
        val s = if (point.y < 0) "$latitude S" else "$latitude N"
        val longitude = formatCoordinate(point.x, mode)
        return s + "  " + (if (point.x < 0) "$longitude W" else "$longitude E")
    }

    private fun padTwoDigits(value: Int): String {
        val s = value.toString()
        return if (s.length == 1) "0$s" else s
    }

    /**
     * Returns false when no "ch_ways.db" object set is registered in the map view. Otherwise it
     * reports whether that set has a line matching the given type filter within 0.0002 coordinate
     * units of the point.
     */
    private fun isNearRoad(point: PointF, mapView: MapView): Boolean {
        val ways = mapView.mapObjectsList["ch_ways.db"] as MapObjects?
        return ways?.findLineNear(point," and type in(1,6)", 0.0002f) != null
    }

    /**
     * Converts degrees to absolute arcseconds (value * 3600), then formats by mode. "0" gives
     * degrees and decimal minutes, "1" gives decimal degrees, "2" gives degrees, minutes and
     * seconds, and any other mode gives "?". Example: 47.5 in mode "0" gives 171000 s, which
     * prints as 47° and 30.000 minutes. String.format uses the default locale, so the decimal
     * separator can vary.
     */
    private fun formatCoordinate(value: Float, altModus : String): String {
        var coordinate = value.toDouble() / 100 * 36 * 10000.0
        if (coordinate < 0)
            coordinate = -coordinate

        when (altModus) {
            "0" -> {
                val degree = (coordinate / 3600.0).toInt()
                val minute = (coordinate - degree * 3600.0) / 60.0
                return String.format("%d° %02.3f'", degree, minute)
            }
            "1" -> {
                return String.format("%6f°", coordinate / 3600.0)
            }
            "2" -> {
                val degree = (coordinate / 3600.0).toInt()
                val minute = (coordinate - degree * 3600.0)
                val minuteInt = (minute / 60.0).toInt()
                val second = minute - minuteInt * 60.0
                return String.format("%d° %02d' %2.2f''", degree, minuteInt, second)
            }
            else -> {
                return "?"
            }
        }
    }

    @JvmOverloads
    fun trackLength(track: Track, startIdx : Int = 0, endIdx : Int = track.trackpoints.size) : Float {
        if (track.trackpoints.isEmpty())
            return 0f
        var length = 0f
        val firstIdx = min(startIdx, track.trackpoints.size - 1)
        var lastWP = track.trackpoints[firstIdx].coor
        for (idx in firstIdx+1 until endIdx) {
            val trackpoint = track.trackpoints[idx]
            // A point that starts a new part contributes no distance from the previous point, so
            // gaps between parts are not counted. It still becomes the reference for the next
            // segment.
            if (!trackpoint.isNewPart) {
                length += distanceMeters (lastWP, trackpoint.coor)
            }
            lastWP = trackpoint.coor
        }
        return length
    }

    // distance of p to the infinite line through p1 and p2
    fun pointToLineDistance(p: PointF, p1: PointF, p2: PointF): Double {
        val dx = p2.x.toDouble() - p1.x
        val dy = p2.y.toDouble() - p1.y
        val lenSq = dx * dx + dy * dy
        if (lenSq == 0.0)
            return 0.0
        return abs(p.x * dy - p.y * dx + p2.x.toDouble() * p1.y - p2.y.toDouble() * p1.x) / sqrt(lenSq)
    }

    // Longitude first, as a point holds x and y.
    fun distanceMetersCoords(lon1: Double, lat1: Double, lon2: Double, lat2: Double) : Float {
        val loc1 = Location("")
        loc1.latitude = lat1
        loc1.longitude = lon1

        val loc2 = Location("")
        loc2.latitude = lat2
        loc2.longitude = lon2

        // Location.distanceTo measures on the ellipsoid and returns metres.
        return loc1.distanceTo(loc2)
    }

    /**
     * Same as distanceMetersCoords, but reads longitude from x and latitude from y.
     */
    fun distanceMeters(a: PointF, b: PointF): Float {
        val loc1 = Location("")
        loc1.latitude = a.y.toDouble()
        loc1.longitude = a.x.toDouble()

        val loc2 = Location("")
        loc2.latitude = b.y.toDouble()
        loc2.longitude = b.x.toDouble()

        return loc1.distanceTo(loc2)
    }

    fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()

        activityManager.getMemoryInfo(memoryInfo)

        return memoryInfo
    }

    /**
     * Applies Douglas-Peucker simplification with the first point always kept. The list must
     * contain at least one point. If the first point sits at exactly (0,0), the result is empty.
     */
    fun simplifyTrack(points: List<TrackPoint>, tolerance: Double): List<TrackPoint> {
        val result = ArrayList<TrackPoint>()
        if (points[0].coor.x != 0.0f || points[0].coor.y != 0.0f) {
            result.add(points[0])
            douglasPeucker(points, tolerance, result, 0, points.size - 1)
        }
        return result
    }

    /**
     * Appends the kept points of the range (start, end] to result. The start point is never added
     * here: the caller or the enclosing recursion supplies it, so the split point is added exactly
     * once, by the left half.
     */
    private fun douglasPeucker(points: List<TrackPoint>, tolerance: Double, result: MutableList<TrackPoint>, start: Int, end: Int) {
        if (end <= start)
            return
        var maxDistance = 0.0
        var index = 0
        // Finds the interior point farthest from the chord start-end. The distance is in
        // coordinate degrees, not metres.
        for (i in start + 1 until end) {
            val distance = pointToLineDistance(points[i].coor, points[start].coor, points[end].coor)
            if (distance > maxDistance) {
                maxDistance = distance
                index = i
            }
        }

        val x = points[end].coor.x.toDouble() - points[start].coor.x
        val y = points[end].coor.y.toDouble() - points[start].coor.y
        val distance = distanceMeters(points[end].coor, points[start].coor)
        // The threshold is the chord length in degrees times tolerance, shrunk by 10 for chords
        // over 250 m and by 5 for chords over 120 m. Example: a 0.01° chord of 800 m with
        // tolerance 0.1 gives epsilon 0.0001°.
        val lineLength = sqrt((x * x + y * y)) * tolerance
        var epsilon = lineLength
        if (distance > 250)
            epsilon = lineLength / 10
        else if (distance>120)
            epsilon = lineLength / 5

        if (maxDistance > epsilon && (points[0].coor.x != 0.0f || points[0].coor.y != 0.0f)){
            douglasPeucker(points, tolerance, result, start, index)
            douglasPeucker(points, tolerance, result, index, end)
        } else {
            result.add(points[end])
        }
    }

    /**
     * Returns the lon/lat of a tile corner for the given zoom level. Projections not handled here
     * are logged and return (0,0).
     */
    fun tileToLonLat(tile: PointF, projection: Projection, level: ZoomLevelDesc): PointF {
        when (projection) {
            Projection.LGL, Projection.BEV -> {
                // Tile rows grow downward from y0, and the extra row puts the result at the tile's
                // lower edge. lonLatToTile subtracts the same 1 so that the two functions invert
                // each other.
                return gkToWgs(PointF(level.x0 + tile.x * level.tileMeters,
                        level.y0 - (1 + tile.y) * level.tileMeters), projection)
            }
            Projection.SWISS -> {
                // Swiss tiles use the upper edge of the row, with no row offset.
                return swissToWgs(PointF(level.x0 + tile.x * level.tileMeters, level.y0 - tile.y * level.tileMeters))
            }
            Projection.MERCATOR -> {
                // The world is 2^tilematrix tiles wide and tall. Example: with tilematrix 1, tile
                // (1,1) maps to lon 0, lat 0.
                val n = (1 shl level.tilematrix).toDouble()
                val lon = tile.x / n * 360.0 - 180.0
                val lat = Math.atan(Math.sinh(Math.PI - tile.y / n * 2 * Math.PI)) * (180 / Math.PI)
                return PointF(lon.toFloat(), lat.toFloat())
            }
            else -> {
                LazyLogger.log(this) { "Unsupported projection requested: $projection" }
            }
        }
        return PointF(0f,0f)
    }

    /**
     * Inverse of tileToLonLat. It returns fractional tile coordinates, so the integer part selects
     * the tile and the fraction gives the position inside it.
     */
    fun lonLatToTile(lonLat: PointF, projection: Projection, level: ZoomLevelDesc): PointF {
        when (projection) {
            Projection.LGL, Projection.BEV -> {
                val proj = wgsToProjection(lonLat, projection)
                return PointF((proj.x - level.x0) / level.tileMeters,
                        (level.y0 - proj.y) / level.tileMeters - 1)
            }
            Projection.SWISS -> {
                val swiss = wgsToSwiss(lonLat)
                return PointF((swiss.x - level.x0) / level.tileMeters, (level.y0 - swiss.y) / level.tileMeters)
            }
            Projection.MERCATOR -> {
                val n = (1 shl level.tilematrix).toDouble()
                val latRad = lonLat.y * Math.PI / 180.0
                // Mercator y; latitudes of ±90° make the tangent and secant blow up. Example: lat
                // 0, lon 0 at tilematrix 1 gives (1,1).
                val y = (1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / Math.PI) / 2 * n
                return PointF(((lonLat.x + 180.0) / 360.0 * n).toFloat(), y.toFloat())
            }
            else -> {
                LazyLogger.log(this) { "No projection we know ... $projection" }
            }
        }
        return PointF(0f,0f)
    }

    /**
     * Converts a point given in the projection's own coordinates back to lon/lat. Mercator points
     * are returned unchanged.
     */
    fun toProjectedCoords(pos: PointF, projection: Projection): PointF {
        return when (projection) {
            Projection.LGL, Projection.BEV -> {
                gkToWgs(pos, projection)
            }
            Projection.SWISS -> {
                swissToWgs(pos)
            }
            Projection.MERCATOR -> {
                pos
            }
        }
    }

    /**
     * Returns the absolute area enclosed by the track, treated as a closed loop. It returns 0 for
     * empty tracks, tracks with pauses, and tracks whose start and end are further apart than 1/40
     * of their length. Example: a 4000 m track must close within 100 m.
     */
    fun trackArea( track: Track) : Float{
        if ((!track.hasPauses()) && (!track.trackpoints.isEmpty())) {
            if (distanceMeters(track.trackpoints[0].coor, track.trackpoints[track.trackpoints.size - 1].coor)
                    > trackLength(track) / 40)
                return 0f
            var area = 0.0
            // Each edge adds Δlon * (2 + sin lat0 + sin lat1) in radians. The first iteration
            // wraps to the last point, which closes the polygon. abs below removes the dependence
            // on winding direction.
            for (tpIdx in track.trackpoints.indices) {
                var tpIdx0 = tpIdx - 1
                if (tpIdx0 < 0)
                    tpIdx0 = track.trackpoints.size - 1
                val coor0 = track.trackpoints[tpIdx0].coor
                val coor1 = track.trackpoints[tpIdx].coor
                area += Math.toRadians((coor1.x - coor0.x).toDouble()) *
                        (2 + sin(Math.toRadians(coor0.y.toDouble())) + sin(Math.toRadians(coor1.y.toDouble())))
            }
            // area enclosed by the closed track on the sphere, in km²
            return abs((-(area * 6378137.0 * 6378137.0 / 2) / 1000000).toFloat())
        }
        return 0f
    }

    /**
     * Merges the per-track bounds into one box. An empty list returns the inverted start box (180,
     * 90, -180, -90).
     */
    private fun boundsOfTracks(tracks: List<Track>) : Bounds {
        var minLon = 180f
        var minLat = 90f
        var maxLon = -180f
        var maxLat = -90f
        for (track in tracks) {
            val bounds = boundsOfTrack(track)
            if (bounds.minLon < minLon) {
                minLon = bounds.minLon
            }
            if (bounds.maxLon > maxLon) {
                maxLon = bounds.maxLon
            }
            if (bounds.minLat < minLat) {
                minLat = bounds.minLat
            }
            if (bounds.maxLat > maxLat) {
                maxLat = bounds.maxLat
            }
        }
        return Bounds(minLon, minLat, maxLon, maxLat)
    }

    fun copyToClipboard(context: Context, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", text)
        clipboard.setPrimaryClip(clip)
    }

    /**
     * Location.bearingTo gives the initial bearing from a to b in degrees east of true north.
     */
    fun bearingBetween(a: PointF, b: PointF): Float {
        val startPoint = Location("")
        startPoint.latitude = a.y.toDouble()
        startPoint.longitude = a.x.toDouble()
        val endPoint = Location("")
        endPoint.latitude = b.y.toDouble()
        endPoint.longitude = b.x.toDouble()
        return startPoint.bearingTo(endPoint)
    }

    /**
     * A null date means now. Calendar months are zero-based, hence the +1. The fields use the
     * device's default time zone and are zero-padded to two digits, except the year.
     */
    fun formatTimestamp(date: Date?): String {
        val time = date ?: Date()
        val calendar = Calendar.getInstance()
        calendar.time = time
        return calendar.get(Calendar.YEAR).toString() + "-" + padTwoDigits(calendar.get(Calendar.MONTH) + 1) + "-" +
                padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) + " " + padTwoDigits(calendar.get(Calendar.HOUR_OF_DAY)) +
                ":" + padTwoDigits(calendar.get(Calendar.MINUTE)) + ":" + padTwoDigits(calendar.get(Calendar.SECOND))
    }

    /**
     * The box starts inverted, so any point replaces all four limits. An empty track keeps the
     * inverted box.
     */
    private fun boundsOfTrack (track : Track) : Bounds {
        var minLon = 180f
        var minLat = 90f
        var maxLon = -180f
        var maxLat = -90f
        for (trackpoint in track.trackpoints) {
            if (trackpoint.coor.x < minLon)
                minLon = trackpoint.coor.x
            if (trackpoint.coor.x > maxLon)
                maxLon = trackpoint.coor.x
            if (trackpoint.coor.y < minLat)
                minLat = trackpoint.coor.y
            if (trackpoint.coor.y > maxLat)
                maxLat = trackpoint.coor.y
        }
        return Bounds(minLon,minLat,maxLon,maxLat)
    }

    /**
     * Takes Swiss easting in x and northing in y. It removes the origin offsets and scales to
     * units of 1000 km, then evaluates the polynomial, whose result is in units of 10000
     * arcseconds; multiplying by 10000 and dividing by 3600 turns that into degrees.
     */
    fun swissToWgs(ch: PointF): PointF {
        val y = (ch.y - 200000.0) / 1000000.0
        val x = (ch.x - 600000.0) / 1000000.0
        val lo = ((2.6779094 + 4.728982 * x + 0.791484 * x * y + 0.1306 * x * y * y -
                0.0436 * x * x * x) * 10000.0) / 3600.0
        val la = ((16.9023892
                + 3.238272 * y - 0.270978 * x * x - 0.002528 * y * y -
                0.0447 * x * x * y - 0.0140 * y * y * y
                ) *
                10000.0) / 3600.0
        return PointF(lo.toFloat(), la.toFloat())
    }

    /**
     * Leaves the source untouched and returns a mutable copy. Drawing the copy onto itself through
     * an SRC_IN colour filter gives every pixel the colour while keeping the pixel's own alpha, so
     * transparent areas stay transparent.
     */
    fun tintBitmap(sourceBitmap: Bitmap, color: Int): Bitmap {
        val resultBitmap = sourceBitmap.copy(sourceBitmap.config, true)
        val paint = Paint()
        val filter = PorterDuffColorFilter(color,
                PorterDuff.Mode.SRC_IN)
        paint.colorFilter = filter
        val canvas = Canvas(resultBitmap)
        canvas.drawBitmap(resultBitmap, 0f, 0f, paint)
        return resultBitmap!!
    }

    /**
     * Uses ray casting. An edge counts when its x-span straddles the point's x and the point lies
     * below the edge's y at that x. An odd count means inside. The polygon closes implicitly
     * through last, and an empty list returns false.
     */
    fun isPointInPolygon(poly: List<PointF>, lonLat: PointF): Boolean {
        var intersection = 0
        var last = poly.size - 1
        for (i in poly.indices) {
            if (poly[i].x > lonLat.x != (poly[last].x > lonLat.x))
                // The straddle test above guarantees that the two x values differ, so this
                // division never divides by zero.
                if (lonLat.y < (poly[last].y - poly[i].y) * (lonLat.x - poly[i].x) / (poly[last].x - poly[i].x) + poly[i].y)
                    intersection ++

            last = i
        }
        return  intersection % 2 != 0
    }

    /**
     * Inverse transverse-Mercator series for central meridian cm (degrees) with scale 0.9996 and
     * the 500000 false easting. It returns degrees, with longitude in x.
     */
    private fun utmToWgs(proj: PointF, cm : Float): PointF {
        val cmRad = (cm * Math.PI) / 180
        if (eccentricity == 0f) {
            eccentricity = sqrt(6.6943800042608138E-3).toFloat()
            eccentricityPow4 = eccentricity * eccentricity * eccentricity * eccentricity
            eccentricityPow6 =  eccentricity * eccentricity * eccentricity * eccentricity * eccentricity * eccentricity
        }
        eccentricityPrimeSq =
            eccentricity * eccentricity / (1.0f - eccentricity * eccentricity)
        val M = proj.y / 0.9996
        val mu = (M / (6378137.0 * (1.0 - eccentricity * eccentricity / 4.0 - eccentricityPow4 * 3.0 / 64.0 -
                eccentricityPow6  * 5.0 / 256.0))
                )
        val e1 = (1.0 - sqrt(1.0 - eccentricity * eccentricity)) /
                (1.0 + sqrt(1.0 - eccentricity * eccentricity))
        val j1 = (3 * e1 / 2 - 27 * e1 * e1 * e1 / 32)
        val j2 = (21 * e1 * e1 / 16 - 55 * e1 * e1 * e1 * e1 / 32)
        val j3 = (151 * e1 * e1 * e1 / 96)
        val j4 = (1097 * e1 * e1 * e1 * e1 / 512)
        // fp is the footpoint latitude, the series correction of the rectifying latitude mu.
        val fp = mu + j1 * sin(2 * mu) + j2 * sin(4 * mu) + j3 * sin(6 * mu) + j4 * sin(8 * mu)
        val c1 = eccentricityPrimeSq * cos(fp) * cos(fp)
        val t1 = tan(fp) * tan(fp)
        val r1 = 6378137.0 * (1.0 - eccentricity * eccentricity) / (1 - eccentricity * eccentricity * sin(fp) * sin(fp)).pow(1.5)
        val n1 = 6378137 / sqrt(1 - eccentricity * eccentricity * sin(fp) * sin(fp))
        val d = (proj.x - 500000.0) / (n1 * 0.9996)
        val latitude = fp - (n1 * tan(fp) / r1) * (d * d / 2 - (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9.0 * eccentricityPrimeSq) * d * d * d * d / 24 +
                (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252.0 * eccentricityPrimeSq - 3 * c1 * c1) * d * d * d * d * d * d / 720)
        val longitude = cmRad + (d - (1 + 2 * t1 + c1) * d * d * d / 6 +
                (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8.0 * eccentricityPrimeSq + 24 * t1 * t1) * d * d * d * d * d / 120) / cos(fp)
        return PointF((longitude * 180 / Math.PI).toFloat(), (latitude * 180 / Math.PI).toFloat())
    }

    /**
     * Inverse of swissToWgs, built from its own polynomial. Latitude and longitude become
     * arcsecond offsets in units of 10000, and the result is easting in x and northing in y, in
     * metres. A round trip through both functions is approximate.
     */
    fun wgsToSwiss(wgs: PointF) : PointF {
        val phi  = (wgs.y * 3600.0 - 169028.66) / 10000
        val lambda  =(wgs.x * 3600.0 - 26782.5) / 10000
        return PointF((
                600072.37 + 211455.93 * lambda - 10938.51 * lambda * phi - 0.36 * lambda * phi * phi -
                        44.54 * lambda * lambda * lambda).toFloat(),
                (200147.07 + 308807.95 * phi + 3745.25 * lambda * lambda + 76.63 * phi * phi +
                        119.79 * phi * phi * phi - 194.56 * lambda * lambda * phi).toFloat()
    ) }

    /**
     * Forward transverse-Mercator series for central meridian cm in degrees. x is the easting
     * including the 500000 false easting; y is the northing, scaled by 0.9996 through m and
     * nScaled.
     */
    fun wgsToUtm(cm: Float, wgs: PointF): PointF {
        val longitude = wgs.x
        val latitude = wgs.y
        val longitudeRad = (longitude * Math.PI) / 180
        val cmRad = (cm * Math.PI) / 180
        if (eccentricity == 0f) {
            eccentricity = sqrt(6.6943800042608138E-3).toFloat()
            eccentricityPow4  = eccentricity * eccentricity * eccentricity * eccentricity
            eccentricityPow6  = eccentricity * eccentricity * eccentricity * eccentricity * eccentricity * eccentricity
        }
        eccentricityPrimeSq =
            eccentricity * eccentricity / (1.0f - eccentricity * eccentricity)
        val latitudeRad = (latitude * Math.PI) / 180

        val sinLatitude = Math.sin(latitudeRad).toFloat()
        val cosLatitude = Math.cos(latitudeRad).toFloat()
        val longitudeDiff = longitudeRad - cmRad
        val tanLatitude = Math.tan(latitudeRad)
        val n = 6378137.0 / Math.pow(
            1.0 - eccentricity * eccentricity * sinLatitude * sinLatitude,
            0.5
        )
        // m is the scaled meridian arc length from the equator to the latitude, the base of the
        // northing.
        val m =
            6378137.0 * (
                        (1.0 - eccentricity * eccentricity / 4.0 - eccentricityPow4 * 3.0 / 64.0 -
                                eccentricityPow6  * 5.0 / 256.0) * latitudeRad - (
                                eccentricity * 3.0 * eccentricity / 8.0 + eccentricityPow4 * 3.0 / 32.0 + eccentricityPow6  * 45.0 / 1024.0) * Math.sin(
                            2 * latitudeRad) +
                        (eccentricityPow4 * 15.0 / 256.0 + eccentricityPow6  * 45.0 / 1024.0) * Math.sin(4 * latitudeRad) -
                        (eccentricityPow6  * 35.0 / 3072.0) * Math.sin(6 * latitudeRad)) * 0.9996
        val nScaled = n * 0.9996
        val cosLatitudeSq = cosLatitude * cosLatitude
        val y =    (m + Math.sin(2 * latitudeRad).toFloat() * nScaled / 4.0 * longitudeDiff * longitudeDiff +
                    sinLatitude * nScaled * cosLatitudeSq * cosLatitude / 24.0 *
                    (5.0 - tanLatitude * tanLatitude + eccentricityPrimeSq * 9.0 * cosLatitudeSq +
                            eccentricityPrimeSq * 4.0 * eccentricityPrimeSq * cosLatitudeSq * cosLatitudeSq) *
                    longitudeDiff * longitudeDiff * longitudeDiff * longitudeDiff)
        val x = (nScaled * cosLatitude * longitudeDiff + nScaled * cosLatitudeSq * cosLatitude / 6.0 *
                    (1.0 - tanLatitude * tanLatitude + eccentricityPrimeSq * cosLatitudeSq) *
                    longitudeDiff * longitudeDiff * longitudeDiff + 500000.0)
        return PointF(x.toFloat(), y.toFloat())
    }

    /**
     * LGL uses a central meridian of 9° and BEV one of 15°. Any other projection returns the point
     * unchanged.
     */
    fun gkToWgs(gk: PointF, projection: Projection): PointF {
        val cm = when (projection) {
            Projection.LGL -> 9f
            Projection.BEV -> 15f
            else -> return gk
        }
        return utmToWgs(gk, cm)
    }

    /**
     * LGL and BEV go through wgsToUtm with central meridians of 9° and 15°. Any other projection
     * gets Swiss coordinates.
     */
    fun wgsToProjection(lonLat: PointF, projection: Projection) : PointF {
        val cm = when (projection) {
            Projection.LGL -> 9f
            Projection.BEV -> 15f
            else -> return wgsToSwiss(lonLat)
        }
        return wgsToUtm(cm, lonLat)
    }

    // Function to format the date
    fun formatDate(date: Date): String {
        val dateFormat = SimpleDateFormat("d. MMM yyyy HH:mm", Locale.getDefault())
        return dateFormat.format(date)
    }

    // Function to check if dark mode is enabled
    fun isDarkMode(context: Context): Boolean {
        // A missing resources or configuration object gives null, which compares unequal and
        // yields false.
        val currentNightMode = context.resources?.configuration?.uiMode?.and(
                Configuration.UI_MODE_NIGHT_MASK)
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * Uses the current display density.
     */
    fun dpToPx(dp: Float, context: Context): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        )
    }

    // Elevation drop perpendicular to the direction c -> cnext, looked up at the given
    // offset on both sides; negative for the left side, 0 when below the threshold or near a road.
    fun lateralDrop(c: PointF, cnext: PointF, offset: Float, threshold: Float, mapView: MapView): Float {
        // The Swiss model is tried first. Values below 1 count as missing and fall back to the
        // general model. A non-positive result means no data, and the function gives 0.
        var elevation = SwissElevationModel.elevationAt(wgsToSwiss(c))
        if (elevation < 1f)
            elevation = ElevationModel.elevationAt(c)
        if (elevation <= 0f)
            return 0f
        val dx = cnext.x - c.x
        val dy = -(cnext.y - c.y)
        val length = sqrt(dy * dy + dx * dx)
        if (length == 0f)
            return 0f
        // The normal (dy, dx) of the direction, with y negated, is scaled to offset * 1e-5 degrees
        // of length. left and right lie that far on either side of c.
        val factor = offset * 1e-05f / length
        val normalX = dy * factor
        val normalY = dx * factor
        val left = PointF(c.x + normalX, c.y + normalY)
        val right = PointF(c.x - normalX, c.y - normalY)
        var elevationLeft = SwissElevationModel.elevationAt(wgsToSwiss(left))
        if (elevationLeft < 1f)
            elevationLeft = ElevationModel.elevationAt(left)
        if (elevationLeft <= 0f)
            return 0f
        // The left side is checked first, and a large enough drop returns immediately as a
        // negative value. Example: 500 m here, 480 m on the left and a threshold of 10 returns
        // -20, unless the point is near a road.
        if (elevation - elevationLeft > threshold) {
            if (isNearRoad(c, mapView))
                return 0f
            return elevationLeft - elevation
        }
        var elevationRight = SwissElevationModel.elevationAt(wgsToSwiss(right))
        if (elevationRight < 1f)
            elevationRight = ElevationModel.elevationAt(right)
        if (elevationRight <= 0f)
            return 0f
        val drop = elevation - elevationRight
        if (drop > threshold) {
            if (isNearRoad(c, mapView))
                return 0f
            return drop
        }
        return 0f
    }

    /**
     * tracks must not be empty. The map is centred on the bounds and stepped in six levels. It is
     * then stepped out, up to 100 times, until the bounds fit. Finally the zoom scale is raised in
     * 0.01 steps while the box stays smaller than the screen minus the border. The view is then
     * redrawn and the centre and scale are saved.
     */
    fun zoomToTrack(tracks: List<Track>, mapActivity: MapActivity, isCompletelyIn: Boolean = false) {

        val bounds = if (tracks.size > 1) boundsOfTracks(tracks) else boundsOfTrack(tracks[0])

        val center = PointF(((bounds.minLon + bounds.maxLon)) / 2f,
            (bounds.minLat + bounds.maxLat) / 2f)
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels
        // The margin is 10% of the shorter screen side; for example, 108 px on a 1080 px wide
        // screen.
        var border = 0.10.times(min(screenHeight, screenWidth)).toInt()

        mapActivity.mapView.setCenter(center)
        for (i in 0 until 6) {
            mapActivity.mapView.setScaleOfMap(mapActivity.mapView.level.mapScaleIn)
        }
        mapActivity.mapView.setZoomScale(1f)
        mapActivity.mapView.setZoomScale0(1f)

        for (i in 0 until 100) {
            val topleft = mapActivity.mapView.lonLatToPixels(PointF(bounds.minLon, bounds.maxLat))
            val bottomright = mapActivity.mapView.lonLatToPixels(PointF(bounds.maxLon, bounds.minLat))
            // In isCompletelyIn mode both extents must fit within the shorter screen side.
            // Otherwise width and height are checked against their own screen dimensions.
            if (if (isCompletelyIn)
                    (bottomright.x - topleft.x) <  min(screenWidth, screenHeight)&&
                            (bottomright.y - topleft.y) < min(screenWidth, screenHeight)
                else (bottomright.x - topleft.x) <  screenWidth &&
                    ( bottomright.y - topleft.y) < screenHeight)
                break
            mapActivity.mapView.setScaleOfMap(mapActivity.mapView.level.mapScaleOut)
        }


        var zoomScale = 1f
        val userZoom = mapActivity.mapView.userZoom
        // userZoom is forced to 1 during the fitting so that the measured pixel sizes stay
        // consistent, and it is restored after the loop.
        mapActivity.mapView.userZoom = 1f
        for (i in 0 until 50) {
             val topleft = mapActivity.mapView.lonLatToPixels(PointF(bounds.minLon, bounds.maxLat))
            val bottomright = mapActivity.mapView.lonLatToPixels(PointF(bounds.maxLon, bounds.minLat))

            var mapWidth = (bottomright.x - topleft.x).toInt()
            var mapHeight = (bottomright.y - topleft.y).toInt()

            if (isCompletelyIn) {
                // Treats the box as a square of its larger side, with no border, so that it fits
                // whatever the orientation.
                mapWidth = max(mapWidth, mapHeight)
                mapHeight = mapWidth
                border = 0
            }
            // Keeps the fine zoom between 0.6 and 1.9.
            if (zoomScale > 1.9 || zoomScale < 0.6)
                break  // don't blow the scale up too much..

            if (mapWidth > screenWidth - border || mapHeight > screenHeight - border)
                break
            if (mapWidth < screenWidth &&
                mapHeight < screenHeight) {
                mapActivity.mapView.userZoom -= 0.01f
                zoomScale += 0.01f
            }
            mapActivity.mapView.setZoomScale(zoomScale)
            mapActivity.mapView.setZoomScale0(zoomScale)
        }
        mapActivity.mapView.userZoom = userZoom
        mapActivity.mapView.redrawMapBuffer(null, mapActivity.mapView.level, caller = "zoom track")
        with(mapActivity.mapView.sharedPref.edit()) {
            putFloat("lat", center.x)
            putFloat("lon", center.y)
            putInt("mapScale", mapActivity.mapView.level.mapScale)
            apply()
        }
    }

    /**
     * Builds an 11-character code. The first pair of characters splits latitude into 9 cells and
     * longitude into 18 cells of 20°. Four further pairs each split the current cell into 20 × 20,
     * and '+' goes in after the eighth character. Example: (0,0) selects latitude cell 4 and
     * longitude cell 9, giving "6F", and its first refinement pair is "G2".
     */
    fun toGridLocator(coor : PointF) : String {
        // first pair in base 20 over cells of 20 degrees
        val latIdx = ((coor.y + 90f) / 180f * 9f).toInt()
        val lonIdx = ((coor.x + 180f) / 360f * 18f).toInt()

        var result = GRID_ALPHABET[latIdx] + GRID_ALPHABET[lonIdx]

        val latCell = 180f / 9f
        var latMin = latIdx * latCell - 90f
        var latMax = latCell + latMin
        val lonCell = 360f / 18f
        var lonMin = lonIdx * lonCell - 180f
        var lonMax = lonCell + lonMin

        // next 8 characters, alternating lat/lon
        for (i in 0 until 4) {
            val latRange = latMax - latMin
            val digitLat = ((coor.y - latMin) / latRange * 20f).toInt()
            val lonRange = lonMax - lonMin
            val digitLon = ((coor.x - lonMin) / lonRange * 20f).toInt()

            result += GRID_ALPHABET[digitLat]
            result += GRID_ALPHABET[digitLon]

            // Inserted after the third refinement pair, that is, after 8 characters.
            if (i == 2)
                result += "+"

            val latStep = latRange / 20f
            latMin += digitLat * latStep
            latMax = latStep + latMin
            val lonStep = lonRange / 20f
            lonMin += digitLon * lonStep
            lonMax = lonStep + lonMin
        }

        return result
    }

    /**
     * Rounds to whole metres, and strictly above 1000 m switches to kilometres with one decimal.
     * Example: 1234.4 becomes 1234, then 12.34 rounds to 12, giving "1.2 km". Exactly 1000 stays
     * "1000 m".
     */
    fun formatDistance(distance : Float)  : String {
        val distInt = distance.roundToInt()
        var distStr = distInt.toString() + " m"
        if (distInt > 1000)
            distStr = ((distInt / 100f).roundToInt() / 10.0f).toString() + " km"
        return distStr
    }

    /**
     * Axis-aligned box in degrees, holding the longitude limits in min/maxLon and the latitude
     * limits in min/maxLat.
     */
    data class Bounds(val minLon: Float, val minLat: Float, val maxLon : Float, val maxLat : Float)

}
