package app.map.data

import android.graphics.PointF
import com.ralsaria.mapslibrary.MapObjects

/**
 * A line of a map-object layer found near a position: its parts (points[0][0] is the line's first
 * point), its type and layer, and the route and stage it belongs to.
 */
class Candidate(
    val points: List<List<PointF>>,
    val lineType: LineType,
    val mapObject: MapObjects,
    val routeId: Int,
    val etappeId: Int
)
