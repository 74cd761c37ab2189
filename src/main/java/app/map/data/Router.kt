/*
 * Finds a route between two map points by running a best-first search, in the style of A*, over
 * the vertices of lines held in the visible routing layer databases. It returns the vertex
 * positions from the start to the goal, or null. findRoute first picks which layers take part and
 * the type filter for each. It may load the points of closed ways into corridorPoints. It then
 * snaps the start and the goal to the nearest line vertex found near each point. The search keeps
 * its working state in the fields openNodes, nodeByKey, steps, visits, aborted and corridorPoints,
 * so two calls running at once on one Router would share it. The cost of a step is its straight
 * distance, scaled by a line-type factor, an optional climb weighting from elevation data and an
 * optional discount near POIs; the path is then rebuilt by following parent links.
 */
package app.map.data

import android.graphics.PointF
import android.util.Log
import app.map.data.R.string as AppStrings
import com.ralsaria.mapslibrary.DhmElevation
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapObjects
import com.ralsaria.mapslibrary.MapView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The coroutine context comes from a scope on Dispatchers.IO, so coroutines launched on a Router
 * run on the IO pool, while findRoute itself runs on the thread that calls it.
 */
class Router(private val mapView: MapView) : CoroutineScope {
    private val scope = CoroutineScope(Dispatchers.IO)

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Keys of nodes waiting to be expanded. A key is added again each time its node's cost
     * improves, so the list can hold duplicates, and all of them are removed together when the
     * node is closed.
     */
    private var openNodes: MutableList<NodeKey> = ArrayList()
    private var steps = 0
    /**
     * Counts accepted cost improvements, for log messages only, and is set back to 0 whenever the
     * node maps are cleared.
     */
    private var visits = 0
    /**
     * One Node per (type, position), created the first time a neighbour query returns it. It keeps
     * cost, closed flag and parent for the whole search, so the path can be rebuilt from it.
     */
    private var nodeByKey: MutableMap<NodeKey, Node> = LinkedHashMap()
    var maxSteps = 500000
    /**
     * Set by the cancel button of the progress message and checked once per search step. It is
     * cleared at the start of each call.
     */
    private var aborted = false
    /**
     * Closed-way points inside a padded box around the start and goal, or null when no closed-ways
     * layer qualifies. If several layers qualify, the last one handled wins.
     */
    private var corridorPoints: List<PointF>? = null

    /**
     * Inside this method the maxSteps parameter, not the property, caps the search.
     * weightedMinClimb 0 turns elevation lookups off, a nonzero noNodeType turns on the POI
     * discount, and addNodeBonus also requires GeoUtils.lateralDrop to return 0 for a step. The
     * result is null when the start or goal can't be snapped, when no open node can be chosen, on
     * abort, or when the step cap is reached first.
     */
    fun findRoute(
        from: PointF,
        to: PointF,
        maxSteps: Int = 500000,
        noTypeFilter: Boolean = false,
        weightedMinClimb: Double = 0.0,
        noNodeType: Int = 0,
        addNodeBonus: Boolean = false
    ): List<PointF>? {
        Log.d("smma", "Routing (find) from ${from.x} ${from.y} to ${to.x} ${to.y}")
        aborted = false
        steps = 0
        corridorPoints = null
        // mapObjects, typeFilters and checkClimbs are filled in step, so index i of each one
        // describes the same layer.
        val mapObjects: MutableList<MapObjects> = ArrayList<MapObjects>()
        val nodeDbs: MutableList<MapObjects> = ArrayList<MapObjects>()
        val typeFilters: MutableList<String> = ArrayList<String>()
        val checkClimbs: MutableList<Boolean> = ArrayList<Boolean>()
        var startCandidate: Candidate? = null
        var goalCandidate: Candidate? = null
        // Ids found by findPoiIdsNear accumulate here and are passed to each later call.
        val poiIds: MutableList<Any> = ArrayList()
        var closestLength: Float

        val closedWaysRegion =
            mapView.context.getString(AppStrings.closedWaysRegion)

        // A layer takes part when it is a bike or ways layer, is visible and covers `from`. A
        // closed-ways layer can also be added by the branches below.
        for (mapObj in mapView.mapObjectsList.values) {
            if (mapObj.isBikeOrWays && mapObj.isVisible && mapObj.isInCoverage(from)) {
                val typeFilter = mapObj.buildTypeFilter()
                val checkClimb =
                    (mapObj.isWaysDb && (typeFilter == "and type in (5,6)" || typeFilter == "and type in (6)"))
                            || (mapObj.isMtbDb && mapObj.lineTypes[0].isShow)

                // With noTypeFilter the empty filter is used, so findLineNear and findPathPoints
                // get no type restriction for this layer.
                val tf =
                    if (noTypeFilter)
                        ""
                    else
                        mapObj.buildTypeFilter()

                checkClimbs.add(checkClimb)
                mapObjects.add(mapObj)
                typeFilters.add(tf)
            }
            // Only the closed-ways database named for the region string is considered. The three
            // branches are tried in order, so the first one whose conditions hold decides the type
            // codes passed in and the filter used when routing on that layer.
            if (mapObj.dbName == "closedways_" + closedWaysRegion + ".db"
                && mapView.mapObjectsList.containsKey("osm_mtb.db")
                && mapObj.isVisible
                && mapView.sharedPref.getBoolean("show." + "osm_mtb.db", false)
                && mapView.sharedPref.getBoolean("show." + "osm_mtb.db" + ".l.2", false)
            ) {
                val minX = min(from.x, to.x)
                val maxX = max(from.x, to.x)
                val minY = min(from.y, to.y)
                val maxY = max(from.y, to.y)
                // The box is the bounding box of the two points grown by its larger side on every
                // edge. For example, from (8.0, 47.0) to (8.2, 47.1) gives pad 0.2 and a box of x
                // 7.8..8.4, y 46.8..47.3.
                val pad = max(maxX - minX, maxY - minY)
                corridorPoints = mapObj.findClosedWayCoords(
                    "4,7", minX - pad, maxX + pad,
                    minY - pad, maxY + pad
                )
                mapObjects.add(mapObj)
                checkClimbs.add(false)
                typeFilters.add("and type in (6,9) ")
            } else if (mapObj.dbName == "closedways_" + closedWaysRegion + ".db"
                && mapView.mapObjectsList.containsKey("osm_mtb.db")
                && mapObj.isVisible && mapView.sharedPref.getBoolean("show." + "osm_mtb.db", false)
            ) {
                val minX = min(from.x, to.x)
                val maxX = max(from.x, to.x)
                val minY = min(from.y, to.y)
                val maxY = max(from.y, to.y)
                val pad = max(maxX - minX, maxY - minY)
                corridorPoints = mapObj.findClosedWayCoords(
                    "4", minX - pad, maxX + pad,
                    minY - pad, maxY + pad
                )
                mapObjects.add(mapObj)
                checkClimbs.add(false)
                typeFilters.add("and type in (6) ")
            } else if (mapObj.dbName == "closedways_" + closedWaysRegion + ".db"
                && mapView.mapObjectsList.containsKey("ch_ways.db")
                && mapObj.isVisible && mapView.sharedPref.getBoolean("show." + "ch_ways.db", false)
            ) {
                val minX = min(from.x, to.x)
                val maxX = max(from.x, to.x)
                val minY = min(from.y, to.y)
                val maxY = max(from.y, to.y)
                val pad = max(maxX - minX, maxY - minY)
                corridorPoints = mapObj.findClosedWayCoords(
                    "1", minX - pad, maxX + pad,
                    minY - pad, maxY + pad
                )
                mapObjects.add(mapObj)
                checkClimbs.add(false)
                typeFilters.add("and type=3 ")
            }
            if (noNodeType != 0 && mapObj.isOsmPois) {
                nodeDbs.add(mapObj)
            }
        }
        // The large starting value lets any line found win. Each layer is asked for a line near
        // `from` with tolerance 0.005, and the candidate whose first point is fewest metres from
        // `from` is kept; on a tie the earlier layer stays.
        closestLength = 9999999f
        for (i in mapObjects.indices) {
            val lineCandidate =
                mapObjects[i].findLineNear(from, typeFilters[i], 0.005f)
            if (lineCandidate != null) {
                val startLength = GeoUtils.distanceMeters(lineCandidate.points[0][0], from)
                if (startLength < closestLength) {
                    closestLength = startLength
                    startCandidate = lineCandidate
                }
            }
        }
        // Nothing has been added to the node maps yet, so returning here leaves no state behind.
        if (startCandidate == null) {
            LazyLogger.warn(this) { "*** start not found " }
            return null
        }
        // The start node costs 0, while every other node starts at Float.MAX_VALUE, so the first
        // step that reaches a node always sets its cost.
        val startNode = Node(
            startCandidate.points[0][0], startCandidate.lineType.type,
            startCandidate.mapObject
        )
        startNode.cost = 0f
        val nodeKey = NodeKey(startNode.type, startNode.position)
        nodeByKey[nodeKey] = startNode
        openNodes.add(nodeKey)
        // The goal node is the vertex of the goal line nearest to `to`, as the start node is for `from`.
        closestLength = 9999999f
        for (i in mapObjects.indices) {
            val lineCandidate =
                mapObjects[i].findLineNear(to, typeFilters[i], 0.005f)
            if (lineCandidate != null) {
                val goalLen = GeoUtils.distanceMeters(lineCandidate.points[0][0], to)
                if (goalLen < closestLength) {
                    closestLength = goalLen
                    goalCandidate = lineCandidate
                }
            }
        }
        // The start node is already stored, so the maps are cleared before returning.
        if (goalCandidate == null) {
            LazyLogger.warn(this) { "*** goal not found " }
            openNodes = ArrayList()
            nodeByKey = LinkedHashMap()
            return null
        }

        LazyLogger.info(this) {
            "Searching route from " + startCandidate.points[0][0] + " " + startCandidate.mapObject.dbName + ":" + startCandidate.lineType.type +
                    " to " + goalCandidate.points[0][0] + " " + goalCandidate.mapObject.dbName + ":" + goalCandidate.lineType.type
        }


        // closestDistance only feeds the progress text, and state toggles the trailing dot so the
        // message visibly changes every 1000 steps.
        var closestDistance = 9999999f
        var state = 0
        var closest: Node? = null
        var newNode: Node? = null



        // Best-first search: each step closes the open node with the lowest cost plus heuristic,
        // then relaxes its neighbours. It ends when the closed node is the goal node
        // (see above), on abort, on an empty open set, or when `steps` reaches `maxSteps`.
        while (steps < maxSteps) {
            steps++
            if (steps % 1000 == 0) {
                LazyLogger.debug(this) {
                    "$steps route finding steps - Closest: $closestDistance"
                }
                // closestDistance is in metres and shown in km. For example, 12345.6 rounds to
                // 12346, shown as 12.346.
                val mindiff = closestDistance.roundToInt().toFloat() / 1000.0f

                // Captured only so the cancel callback has a tag for its log line.
                val mainDispatcher = Dispatchers.Main
                state = (state + 1) % 2
                // The cancel callback sets aborted, and the check just below stops the loop on the
                // next pass.
                mapView.showMessageBarText(
                    mapView.context.getString(AppStrings.routeDistanceLabel) + " " +
                            mindiff + " km  " + (if (state == 1) "." else " "),
                    showCancel = true
                ) {
                    aborted = true
                    LazyLogger.warn(mainDispatcher) { "Break it! " }
                }
            }
            if (aborted) {
                break
            }
            // A linear scan over openNodes. Only a node whose cost plus heuristic is below
            // 999999.9 can be chosen, keys without a node are skipped, and on a tie the first one
            // in list order wins.
            var minTotalCost = 999999.9f
            closest = null
            for (openNodeKey in openNodes) {
                val candidate = nodeByKey[openNodeKey]
                if (candidate != null && candidate.cost + candidate.heuristic < minTotalCost) {
                    minTotalCost = candidate.cost + candidate.heuristic
                    closest = candidate
                }
            }
            // Reached when the open set is empty or no entry is below the limit. State is cleared
            // and null is returned.
            if (closest == null) {
                LazyLogger.warn(this) { "No candidate found" }
                openNodes = ArrayList()
                nodeByKey = LinkedHashMap()
                visits = 0
                return null
            }
            // A closed node is skipped as a neighbour below, so it is never reopened, and newNode
            // keeps the last closed node for rebuilding the path.
            closest.closed = true
            newNode = closest
            // Only the position is compared with the goal vertex, so reaching that point on any
            // line type ends the search.
            if (closest.position == goalCandidate.points[0][0]) {
                break
            }
            // Removes every duplicate key of the node just closed.
            val nodeIterator: MutableIterator<NodeKey> = openNodes.iterator()
            while (nodeIterator.hasNext()) {
                val candidate = nodeIterator.next()
                if (candidate.position == closest.position && candidate.type == closest.type) {
                    nodeIterator.remove()
                }
            }
            // Expansion asks every layer for path points near the closed node. The tolerance is
            // tighter in the node's own layer, so steps into other layers can join at points that
            // don't coincide exactly. Each result gives a position, a line type and a layer.
            for (j in mapObjects.indices) {
                val tolerance: Float
                var cost: Double
                var finalCost: Double
                tolerance =
                        if (mapObjects[j].equals(closest.mapObject)) { // tighter tolerance within the database of the current node
                            0.000002f
                        } else
                            0.0001f
                val nextNewNodes = mapObjects[j].findPathPoints(
                    closest.position, typeFilters[j],
                    tolerance = tolerance
                )
                for (nextNewNode in nextNewNodes) {
                    // The closed-way test runs only when the layer returned fewer than 3 points
                    // and it is a ways or MTB database.
                    if (nextNewNodes.size < 3 && (mapObjects[j].isWaysDb
                                || mapObjects[j].isMtbDb)
                    ) {

                        // skip steps that pass close to a point of a closed way
                        var nearClosedWay = false
                        val corridor = corridorPoints

                        if (corridor != null) {
                            var entry =
                                closest.position
                            var endEntry =
                                PointF(nextNewNode.first.x, nextNewNode.first.y)

                            for (closedWayPoint in corridor) {
                                // t is the projection of the closed-way point onto the segment
                                // from entry to endEntry, and (x2, y2) is its foot. For example,
                                // entry (0,0), end (10,0) and point (5,3) give t = 50/100 = 0.5
                                // and foot (5,0). A zero-length segment gives NaN, which fails the
                                // range test, so it is never blocked.
                                var t =
                                    ((closedWayPoint.x - entry.x) * (endEntry.x - entry.x) + (closedWayPoint.y - entry.y) * (endEntry.y - entry.y)) /
                                            ((endEntry.x - entry.x) * (endEntry.x - entry.x) + (endEntry.y - entry.y) * (endEntry.y - entry.y))
                                var x2 = entry.x + (endEntry.x - entry.x) * t
                                var y2 = entry.y + t * (endEntry.y - entry.y)

                                // Feet slightly past either end still count, and a point within 8
                                // metres blocks the step.
                                if (t > -0.1 && t < 1.1) {
                                    var l = GeoUtils.distanceMetersCoords(
                                        closedWayPoint.x.toDouble(), closedWayPoint.y.toDouble(), x2.toDouble(), y2.toDouble()
                                    )
                                    if (l < 8) {
                                        nearClosedWay = true
                                        break
                                    }
                                }
                            }
                        }

                        if (nearClosedWay) {
                            continue
                        }
                    }
                    // The node is created only the first time it is seen, with the layer from that
                    // query. Later queries that return the same key reuse it.
                    val newNodeKey =
                        NodeKey(nextNewNode.second, nextNewNode.first)
                    if (nodeByKey[newNodeKey] == null) {
                        nodeByKey[newNodeKey] = Node(
                            nextNewNode.first, nextNewNode.second, nextNewNode.third
                        )
                    }
                    val candidate = nodeByKey[newNodeKey]
                    if (candidate!!.closed) {
                        continue
                    }

                    var multiplier = 1.0 // a simple multiplier for the real cost of the segment.
                    var typeFactor =
                        1.0f // cost factor of the line type

                    // The factor is taken from the start layer's line types, not from the
                    // candidate's layer. Hidden types 4 or 5 cost 2.5 times and hidden types 6 or
                    // 7 cost 6 times; shown types keep 1.
                    if (startCandidate.mapObject.isWaysDb) {
                        val lineTypeIndex: Int = candidate.type - 1
                        if (lineTypeIndex >= 0 && lineTypeIndex < startCandidate.mapObject.lineTypes.size
                            && !startCandidate.mapObject.lineTypes[lineTypeIndex].isShow
                        ) {
                            if ((candidate.type == 4 || candidate.type == 5)) {
                                typeFactor = 2.5f
                            } else if ((candidate.type == 6 || candidate.type == 7)) {
                                typeFactor = 6.0f
                            }
                        }
                    }

                    // The MTB layer applies the same rule to other type numbers: hidden types 9 or
                    // 10 cost 6 times and hidden types 7 or 8 cost 2.5 times.
                    if (startCandidate.mapObject.isMtbDb) {
                        val lineTypeIndex: Int = candidate.type - 1
                        if (lineTypeIndex >= 0 && lineTypeIndex < startCandidate.mapObject.lineTypes.size
                            && !startCandidate.mapObject.lineTypes[lineTypeIndex].isShow
                        ) {
                            if ((candidate.type == 9 || candidate.type == 10)) {
                                typeFactor = 6.0f
                            } else if ((candidate.type == 7 || candidate.type == 8)) {
                                typeFactor = 2.5f
                            }
                        }
                    }


                    val physicalPathLength =
                        GeoUtils.distanceMeters(closest.position, candidate.position)


                    // Altitudes are looked up at most until one succeeds and are then kept on the
                    // node. Values below -900 are treated as not found, and the lookup is retried
                    // at later visits.
                    if (weightedMinClimb != 0.0) {
                        if (closest.altitude < -900f) {
                            val a1 = DhmElevation.getAltitude(
                                closest.position, true
                            )
                            if (a1 > -900f) closest.altitude = a1
                        }
                        if (candidate.altitude < -900f) {
                            val a2 = DhmElevation.getAltitude(
                                candidate.position, true
                            )
                            if (a2 > -900f) candidate.altitude = a2
                        }
                        // A step of zero length (the same point on another line type) keeps
                        // the multiplier 1 instead of a grade of 0/0.
                        if (closest.altitude > -900f && candidate.altitude > -900f && physicalPathLength > 0f) {
                            // The grade is rise over distance in metres, and abs makes climbing
                            // and descending count the same.
                            var grade = (candidate.altitude - closest.altitude) / physicalPathLength
                            grade = abs(grade)


                            if (weightedMinClimb > 0.0) {
                                if (grade > 0.333) grade =
                                    0.333f // limit the length to up to 33 percent grades.
                                // With weight w the multiplier falls from about w on flat ground
                                // to 0.1w at the cap. For w = 2, grade 0 gives 2 - 1.8 × 0.001 =
                                // 1.9982, and grade 0.333 gives 2 - 1.8 = 0.2, so steep steps get
                                // cheaper.
                                multiplier = weightedMinClimb - (0.9 * weightedMinClimb * (1.0 - (0.333 - grade) * 3.0))
                                if (grade > 0.150) typeFactor =
                                    1f // steep segments ignore the line type factor
                            } else {
                                // With a negative weight, steps under 10 percent drop the type
                                // factor. The grade is not capped here, and the cost grows
                                // linearly: w = -2 at grade 0.1 gives 2 × 3 × 0.1 + 1 = 1.6.
                                if (grade < 0.100) typeFactor = 1f
                                multiplier = -weightedMinClimb * 3.0 * grade + 1.0
                            }
                        }
                    }

                    cost = typeFactor * multiplier * physicalPathLength

                    finalCost = (cost + closest.cost)
                    // In POI mode a type factor above 2 is replaced by 2. A node with POIs of the
                    // chosen type nearby has its total cost cut: above 1000 it loses 800 (1500
                    // becomes 700), otherwise it is halved (600 becomes 300). The cut applies to
                    // the accumulated cost, including closest.cost.
                    if (noNodeType != 0) {
                        if (typeFactor > 2) {
                            finalCost = (multiplier * 2.0 * physicalPathLength + closest.cost)
                        }
                        var nNodes = 0
                        for (nodeDb in nodeDbs) {
                            var nodeIds =
                                nodeDb.findPoiIdsNear(noNodeType, candidate.position, poiIds)
                            if (nodeIds.isNotEmpty()) {
                                nNodes += nodeIds.size
                                poiIds.addAll(nodeIds)
                            }
                        }
                        if (nNodes > 0) {
                            Log.d(
                                "RoutePathing",
                                "Found $nNodes POIs of type $noNodeType close to (${candidate.position.x},${candidate.position.y})"
                            )
                            if (finalCost > 1000.0) {
                                finalCost -= 800
                            } else {
                                finalCost /= 2
                            }
                        }
                    }



                    // with addNodeBonus, only steps without road offset are accepted
                    if ((!addNodeBonus || GeoUtils.lateralDrop(
                            closest.position,
                            nextNewNode.first,
                            20f,
                            30f,
                            mapView
                        ) == 0.0f) && finalCost < candidate.cost
                    ) {
                        // Only a strictly lower cost updates the node. Its key is appended again
                        // even if it is already open, and the duplicates are removed when it
                        // closes.
                        candidate.cost = finalCost.toFloat()
                        candidate.parent = closest
                        // The heuristic is the straight-line distance in metres to `to`.
                        // closestDistance keeps the smallest seen, for the progress message.
                        candidate.heuristic =
                            GeoUtils.distanceMeters(candidate.position, to)
                        if (candidate.heuristic < closestDistance) {
                            closestDistance = candidate.heuristic
                        }
                        openNodes.add(NodeKey(candidate.type, candidate.position))
                        visits++
                    }
                }
            }
            // An empty open set is only logged here, and the next pass then finds no candidate and
            // returns null.
            if (openNodes.size == 0) {
                LazyLogger.warn(this) {
                    "Stuck at " + (newNode?.position ?: "No node") + " " +
                            (newNode?.mapObject?.dbName ?: "No DB") + " type=" +
                            (newNode?.type ?: "No type") + " after " + visits + " visits"
                }
            }
        }
        // The path is rebuilt only when the last closed node lies on the goal vertex; abort or the
        // step cap give null. The loop prepends positions while following parent links back to
        // startNode, and startNode itself is added after the loop.
        var lastPoint = newNode
        val pointList = if (newNode?.position == goalCandidate.points[0][0]) {
            run {
                val result: MutableList<PointF> = ArrayList()
                while (lastPoint != null && lastPoint != startNode) {
                    result.add(0, lastPoint.position)
                    lastPoint = lastPoint.parent
                }
                if (lastPoint != null) {
                    result.add(0, lastPoint.position)
                }
                // result is not empty here, because newNode matched the goal and so was added.
                Log.d("smma","Route found from ${result[0].x} ${result[0].y} to ${result.last().x} ${result.last().y}")
                LazyLogger.debug(this) {
                    "Found path of length " + result.size + " after " + visits + " visits"
                }
                result
            }
        } else {
            null
        }
        // The maps are cleared on every outcome of the loop, so the next call starts with no
        // nodes.
        openNodes = ArrayList()
        nodeByKey = LinkedHashMap()
        visits = 0
        return pointList
    }
}

/**
 * A routing node: a point of a line of the given type in one layer database. cost is the cost
 * from the start (unreached nodes cost the most), heuristic the straight distance to the goal,
 * altitude below -900 means not looked up yet.
 */
private class Node(val position: PointF, val type: Int, val mapObject: MapObjects) {
    var cost = Float.MAX_VALUE
    var heuristic = 0f
    /**
     * Set once, when the node is picked as the lowest-cost open node, and never cleared during a
     * call.
     */
    var closed = false
    /**
     * Link to the node this one was reached from with its lowest cost so far, followed backwards
     * to rebuild the path.
     */
    var parent: Node? = null
    var altitude = -999f
}

/**
 * Key of a node: the same position on two line types gives two nodes.
 */
private data class NodeKey(val type: Int, val position: PointF)
