/*
 * Shows a slippy map as three stacked children: a square drawing buffer, a fixed crosshair and
 * scale layer, and a message bar. setup must run first; it reads the map definition, picks a
 * projection and a start level, and opens the tile cache. recompute turns the center into
 * fractional tile coordinates, builds a tile grid around it and refreshes the points of interest
 * and map objects. MapBuffer.onDraw then paints everything in pixels computed from those tile
 * coordinates. Gestures move the center, scale the buffer or pick objects, and go back through
 * screenToBuffer and unrotate to undo the buffer's zoom and rotation.
 */
package com.ralsaria.mapslibrary

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import app.gpx.GroundOverlay
import app.gpx.Polygon
import app.gpx.Track
import app.gpx.TrackPoint
import app.gpx.Waypoint
import app.map.data.Candidate
import app.map.data.PointObject
import app.map.data.PointObjectFull
import app.map.data.PointType
import app.map.data.RouteObject
import app.map.data.StoragePaths
import app.map.data.logDebug
import app.map.data.logInfo
import java.util.Timer
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin

/**
 * The map: a tile grid of one zoom level of the map definition `<mapName>.json`, laid out around
 * [center] (WGS84, x = longitude, y = latitude) in the map's projection, with map objects, tracks, waypoints,
 * drawings, route points and the location marker drawn over it in [mapBuffer]. [mapFixedBuffer]
 * (crosshair and scale bar) and [messageBar] sit on top and do not rotate or scale.
 */
class MapView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    enum class Projection { LGL, BEV, SWISS, MERCATOR }

    /**
     * A route point offered in the selection: 1 add goal, 2 set start, 3 insert via, 4 clear
     * route, 10..29 the existing goal with index type - 10.
     */
    data class TouchPoint(val type: Int, val coor: PointF)

    /**
     * Callbacks to the host. The methods below with bodies are defaults that either forward to a
     * required method or do nothing, so a host only needs to implement the abstract ones.
     */
    interface Delegate {
        fun onMovementEnded()
        fun onShowSelection(list: List<Any>, longPress: Boolean)
        fun onMeasuringChanged(measuring: Boolean)
        fun onCenterChanged(center: PointF?, heading: Float?)
        fun onMapIdle()
        fun onLongPress(latLng: PointF)
        fun isOutdoorHidden(): Boolean
        fun getAppMode(): String
        fun onMapClick(lngLat: PointF): Boolean
        fun onMapTouched()
        fun onEditingEnded()
        fun onMapRefreshed()
        fun isEditable(): Boolean
        fun onTrackEdited(track: Track)
        fun onListSelection(selectListElements: Array<Int>, index: Int)
        fun getPois(centerPosition: PointF, range: PointF): List<Any>
        fun onMapLoaded()
        fun onMeasurement(measurementString: String)

        fun onTrackChanged(track: Track) = onTrackEdited(track)
        fun onMeasuringStopped() = onMeasuringChanged(false)
        fun setCenterPos(center: PointF?, scaleFactor: Float) = onCenterChanged(center, null)
        fun isCountedDownloadAllowed(): Boolean = true
        fun onTileDownloadsDone() {}
    }

    // dp -> px; read by CrosshairScaleView's constructor below, so it comes first
    val pixelScale: Float = resources.displayMetrics.density
    /**
     * Uses the same file name as the platform's default shared preferences. MapDownloader reads
     * the mobile-data setting from it through this field.
     */
    val sharedPref: SharedPreferences = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
    val bitmapFactoryOptions = BitmapFactory.Options()
    /**
     * MapDataLoader builds a download address by appending a database file name to this prefix, so
     * the prefix has to end with a slash. MapDownloader may replace its scheme and host with the
     * mapserver.url property.
     */
    val mapServer = "https://tiles.example/"

    /**
     * These are all assigned in setup. Touch handling, drawing and onSizeChanged check
     * level.isInitialized, so nothing happens before setup has run.
     */
    lateinit var activity: Activity
    lateinit var delegate: Delegate
    lateinit var tileHandler: TileCache
    lateinit var level: ZoomLevelDesc
    private lateinit var mapType: MapType
    /**
     * Stays BEV until setup reads the projection name from the map definition.
     */
    var projection = Projection.BEV
        private set
    val levels: Map<String, ZoomLevelDesc> get() = mapType.levels
    val zoomRange: IntArray get() = mapType.range
    val tileURL: String get() = mapType.tileURL
    val isMapCh: Boolean get() = projection == Projection.SWISS

    /**
     * The JvmName keeps the generated setter from clashing with the setCenter(PointF) function
     * below. Every assignment goes through centerMoved, which redraws and may schedule a layout.
     */
    @set:JvmName("assignCenter")
    var center = PointF(16.37f, 48.21f)
        set(value) {
            field = value
            centerMoved()
        }
    /**
     * The JvmName avoids a clash with the setZoomScale function. A pinch only scales the buffer
     * view here; the level changes later, in recompute(zoom = true).
     */
    @set:JvmName("assignZoomScale")
    var zoomScale = 1f
        set(value) {
            field = value
            mapBuffer?.scaleX = value
            mapBuffer?.scaleY = value
        }
    // the zoom scale the level was chosen for; recompute(zoom = true) folds a change into the level
    private var zoomScale0 = 1f
    /**
     * Divides tilePx, so 2 halves the on-screen size of every tile.
     */
    var userZoom = 1f
    var heading: Float? = null
    var lastLocation: PointF? = null
    var lastHAccuracy = 0f
    var lastFix = 0L
    var lastLocationIconType = 0
    var infoFragmentCounter = 0
    var isSwipeDetected = false
    var isRecomputing = false
        private set
    var adjustImagesForPDF = false

    /**
     * Slot 0 is the shown track. startEditingNewTrack and the track panel both act on tracks[0].
     */
    var tracks: MutableList<Track> = ArrayList()
    var start: PointF? = null
    /**
     * touchedObjects offers only the first 20 goals for selection.
     */
    var goals: MutableList<PointF>? = null
    var goalsOld: MutableList<PointF>? = null
    var routeMove = false
    var routeMoveAllowed = false
    var routeMoveCoor = PointF()
    var routeColor = Color.argb(160, 0, 90, 255)
    /**
     * Keyed by database name, which is how MapDataLoader finds a layer to reload. The linked map
     * keeps insertion order, so objects are collected and listed layer by layer in that order.
     */
    val mapObjectsList: MutableMap<String, MapObjects> = LinkedHashMap()

    var trackToEdit: Track? = null
    var selectedTPClicked: TrackPoint? = null
    var selectedTPColored: TrackPoint? = null
    var isMeasuring = false
        private set
    private var measuringPaused = false
    private val measurePoints = ArrayList<PointF>()
    /**
     * Each entry holds a label and a copy of the point list taken before a step. The TrackPoint
     * objects inside it are shared with the track, not duplicated.
     */
    private val undoList = ArrayList<Pair<String, List<TrackPoint>>>()
    private var targetPos: PointF? = null

    /**
     * Added first in init, so the tracks, tiles and markers lie under the crosshair and the
     * message bar.
     */
    val mapBuffer: MapBuffer? = MapBuffer(context)
    val mapFixedBuffer = CrosshairScaleView(this, context)
    val messageBar = MessageBar(context)

    /**
     * x and y are tile indices of the current level.
     */
    private class Tile(val x: Int, val y: Int, val bitmap: Bitmap)
    private var tiles: List<Tile> = emptyList()
    private var pois: List<Any> = emptyList()
    private var mapObjectItems: List<Any> = emptyList()
    /**
     * Buffer pixels panned since the last layout. onScroll compares this against the 300 px margin
     * that recompute adds to the grid.
     */
    private var scrolledPx = 0f
    private var panning = false
    /**
     * Each showMessageBarText cancels the previous timer, so only the latest duration is in
     * effect.
     */
    private var hideTimer: Timer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so removeCallbacks can drop a pending run before a new one is
     * posted.
     */
    private val scheduledRecompute = Runnable { recompute(zoom = false, addMapbar = false, message = "scheduled") }

    // lays the grid out again with the arrived tile; arrivals before that share one layout
    private val tileListener = object : MapDownloader.DownloadListener {
        override fun onDownloadProgress(progress: Long?, total: Long, url: String) {}
        override fun onDownloadFinished(download: MapDownloader.Download) {
            scheduleRecompute()
        }
        override fun onDownloadFailed(download: MapDownloader.Download) {}
    }

    private val scaleDetector = ScaleGestureDetector(context, ScaleGestureHandler(this))
    /**
     * Every gesture below is logged. The actions are: single tap selects, double tap zooms in,
     * long press shows a selection, and scroll pans.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            logDebug(DownLog(e))
            return true
        }

        override fun onShowPress(e: MotionEvent) = logDebug(ShowPressLog(e))

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            logDebug(SingleTapUpLog(e))
            // Returning false here leaves the tap to onSingleTapConfirmed, which fires only once
            // no double tap has followed.
            return false
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            logDebug(SingleTapConfirmedLog(e))
            logDebug(TapCoordinatesLog(e))
            onTap(e.x, e.y)
            return true
        }

        // Centers on the tapped spot and moves one level in. Both steps schedule a layout, and the
        // two requests merge into one.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            logDebug(DoubleTapLog(e))
            center = screenToLonLat(e.x, e.y)
            setScaleOfMap(level.mapScaleIn)
            return true
        }

        override fun onDoubleTapEvent(e: MotionEvent): Boolean {
            logDebug(DoubleTapEventLog(e))
            return false
        }

        // Ignored during a pinch. The pressed position is appended after the objects found there,
        // so it is the last entry in the selection.
        override fun onLongPress(e: MotionEvent) {
            if (scaleDetector.isInProgress) return
            val lonLat = screenToLonLat(e.x, e.y)
            delegate.onLongPress(lonLat)
            val list = touchedObjects(e.x, e.y)
            list += lonLat
            delegate.onShowSelection(list, true)
        }

        // distanceX and distanceY are screen pixels. Dividing by zoomScale and unrotating gives
        // buffer pixels, and dividing by tilePx gives tiles. For example, 30 px at zoomScale 1.5
        // with no rotation is 20 buffer px, or about 0.078 of a 256 px tile. Because panning is
        // set, the center setter only invalidates instead of scheduling a layout.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (scaleDetector.isInProgress || e2.pointerCount > 1) return false
            panning = true
            val d = unrotate(distanceX / zoomScale, distanceY / zoomScale)
            val c = centerTile()
            scrolledPx += hypot(d.x, d.y)
            center = GeoUtils.tileToLonLat(PointF(c.x + d.x / tilePx, c.y + d.y / tilePx), projection, level)
            // Past the 300 px margin the grid could leave a gap, so it is laid out again in the
            // middle of the pan.
            if (scrolledPx > 300) {
                logDebug(ScrollRecomputeLog)
                recompute(redraw = true, zoom = false, addMapbar = false, message = "scroll")
            }
            return true
        }
    })

    /**
     * The buffer is centred because its onMeasure makes it larger than this view. The message bar
     * sits at the bottom at its own height.
     */
    init {
        addView(mapBuffer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(mapFixedBuffer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(messageBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    /**
     * Loads the map definition from the assets, the tile cache under the map folder and the
     * preferences; the delegate hears onMapLoaded once the map is set up.
     */
    fun setup(activity: Activity, configFile: String, delegate: Delegate, exportDirPath: String) {
        this.activity = activity
        this.delegate = delegate
        // Reads the whole map definition from the APK assets.
        val text = context.assets.open(configFile).bufferedReader().use { it.readText() }
        mapType = Json.decodeFromString(MapType.serializer(), text)
        // Gives every level a reference back to its map type.
        for (desc in mapType.levels.values) desc.mapType = mapType
        // Enum.valueOf throws IllegalArgumentException for a name that is not one of the four
        // projections.
        projection = Projection.valueOf(mapType.projection)
        // The first level is the one closest to scale 25000.
        level = mapType.getClosestZoomLevel(25000f)
        tileHandler = TileCache(this, context, StoragePaths.mapDir(activity).absolutePath)
        DhmElevation.mapView = this
        DhmElevation.mapType = projection
        logInfo { "Map $configFile set up, exports go to $exportDirPath" }
        // Posted so that the delegate hears about loading only after setup has returned.
        handler.post { delegate.onMapLoaded() }
    }

    /**
     * The center setter and setScaleOfMap both schedule a layout; scheduleRecompute merges them
     * into a single one.
     */
    fun setCenterAndScale(center: PointF, scale: Int) {
        this.center = center
        setScaleOfMap(scale)
    }

    fun setCenter(center: PointF) {
        this.center = center
    }

    /** Picks the level closest to the map scale (e.g. 25000); the grid is laid out anew. */
    fun setScaleOfMap(scale: Int) {
        // zoomScale is left untouched, so a pinch scale carries over to the new level.
        level = mapType.getClosestZoomLevel(scale.toFloat())
        mapFixedBuffer.showScaleBar()
        scheduleRecompute()
    }

    fun setZoomScale(zoomScale: Float) {
        this.zoomScale = zoomScale
        mapFixedBuffer.showScaleBar()
    }

    /**
     * Setting this equal to zoomScale makes the next recompute(zoom = true) skip the level switch.
     */
    fun setZoomScale0(zoomScale: Float) {
        zoomScale0 = zoomScale
    }

    fun zoomOut() {
        setScaleOfMap(level.mapScaleOut)
    }

    fun setTargetPos(pos: PointF) {
        targetPos = pos
        mapBuffer?.invalidate()
    }

    /**
     * A width of 0 means the view has not been laid out yet.
     */
    fun mapBufferIsReady(): Boolean = mapBuffer != null && mapBuffer.width > 0 && ::level.isInitialized

    // --- grid geometry: tile coordinates as GeoUtils computes them, tilePx pixels per tile

    private val tilePx: Float get() = level.pixelsx / level.scaleCorr / userZoom

    /**
     * The integer tile under the center. inTileX and inTileY are the fractions, from 0 up to but
     * not including 1. For example, a center at tile (12.3, 45.7) gives tileX 12 and inTileX about
     * 0.3.
     */
    val tileX: Int get() = floor(centerTile().x).toInt()
    val tileY: Int get() = floor(centerTile().y).toInt()
    val inTileX: Float get() = centerTile().x - tileX
    val inTileY: Float get() = centerTile().y - tileY

    private fun centerTile(): PointF = GeoUtils.lonLatToTile(center, projection, level)

    /**
     * c is the center in tile coordinates. A point one tile east of c lands tilePx to the right of
     * the view's middle.
     */
    private fun toPx(lonLat: PointF, c: PointF): PointF {
        val t = GeoUtils.lonLatToTile(lonLat, projection, level)
        return PointF(width / 2f + (t.x - c.x) * tilePx, height / 2f + (t.y - c.y) * tilePx)
    }

    /**
     * The inverse of toPx: a buffer pixel back to WGS84, going through tile coordinates.
     */
    private fun bufferToLonLat(p: PointF, c: PointF): PointF =
        GeoUtils.tileToLonLat(PointF(c.x + (p.x - width / 2f) / tilePx, c.y + (p.y - height / 2f) / tilePx), projection, level)

    /** Position of a WGS84 point in the map buffer, in pixels. */
    fun lonLatToPixels(lonLat: PointF): PointF = toPx(lonLat, centerTile())

    // the buffer is scaled by zoomScale and rotated about its middle; this undoes both
    private fun unrotate(dx: Float, dy: Float): PointF {
        // The buffer is turned by rotation degrees, so screen offsets are turned back by the
        // negative angle with the usual rotation matrix.
        val r = Math.toRadians(-(mapBuffer?.rotation ?: 0f).toDouble())
        return PointF((dx * cos(r) - dy * sin(r)).toFloat(), (dx * sin(r) + dy * cos(r)).toFloat())
    }

    /**
     * The buffer scales and turns about its middle, so the offset is taken from the view's middle,
     * shrunk by zoomScale, unrotated, and added back to the middle.
     */
    private fun screenToBuffer(x: Float, y: Float): PointF {
        val d = unrotate((x - width / 2f) / zoomScale, (y - height / 2f) / zoomScale)
        return PointF(width / 2f + d.x, height / 2f + d.y)
    }

    private fun screenToLonLat(x: Float, y: Float): PointF = bufferToLonLat(screenToBuffer(x, y), centerTile())

    // --- layout

    private fun scheduleRecompute() {
        // Several requests within one pass of the main loop end in a single layout.
        handler.removeCallbacks(scheduledRecompute)
        handler.post(scheduledRecompute)
    }

    // a pan lays the grid out again only every 300 px and when it ends; a map that comes to rest at a
    // new place may have its name looked up again (infoFragmentCounter)
    private fun centerMoved() {
        // The redraw always happens. A layout during a pan is left to onScroll and to the end of
        // the pan in onTouchEvent.
        mapBuffer?.invalidate()
        if (!panning) {
            infoFragmentCounter = 0
            scheduleRecompute()
        }
    }

    /**
     * Lays out the map around the center: with [zoom] a pinch zoom beyond 1.5 or below 0.75 moves
     * to the next level in or out, with [redraw] the tiles of the grid are fetched again from the
     * tile cache, the waypoints are asked from the delegate, and with [addMapbar] the message bar
     * shows the measured or drawn length. It needs the view's size, so the first one follows the
     * first layout; the delegate hears the center of each.
     */
    fun recompute(redraw: Boolean = true, zoom: Boolean = true, addMapbar: Boolean = true, message: String = "") {
        // Does nothing before the first layout; onSizeChanged schedules a new attempt once the
        // view has a size.
        if (!mapBufferIsReady()) return
        isRecomputing = true
        logDebug(RecomputeLog(center, level))
        logDebug { "recompute: $message" }
        // This layout covers any run already scheduled, so the scheduled one is dropped.
        handler.removeCallbacks(scheduledRecompute)
        if (zoom && zoomScale != zoomScale0) {
            // Each switch rescales zoomScale by the ratio of metres per pixel, and the loop stops
            // when switchLevel finds no other level. For example, at zoomScale 2 a level with half
            // the tileMeters and the same tilePx brings zoomScale to 1.
            while (zoomScale > 1.5f && !switchLevel(level.mapScaleIn)) { }
            while (zoomScale < 0.75f && !switchLevel(level.mapScaleOut)) { }
        }
        // After this, the next zoom layout switches level only if the pinch has changed zoomScale
        // again.
        zoomScale0 = zoomScale
        val c = centerTile()
        // the grid covers the view at any rotation and 300 px of panning
        val radius = hypot(width.toFloat(), height.toFloat()) / 2f / zoomScale + 300f
        // These are the opposite corners of the square grid, as WGS84 positions.
        val from = bufferToLonLat(PointF(width / 2f - radius, height / 2f - radius), c)
        val to = bufferToLonLat(PointF(width / 2f + radius, height / 2f + radius), c)
        logDebug(PoisLog(from, to))
        // The range is the longitude and latitude span of the grid square.
        pois = delegate.getPois(center, PointF(abs(to.x - from.x), abs(to.y - from.y)))
        // The search radius is half the larger of the two spans, in degrees, around the center.
        mapObjectItems = mapObjectsList.values.flatMap { it.objectsIn(center, max(abs(to.x - from.x), abs(to.y - from.y)) / 2f) }
        if (redraw || tiles.isEmpty()) {
            val list = ArrayList<Tile>()
            // For example, radius 1401 px with tilePx 256 gives n ≈ 5.5, so the grid runs from
            // floor(c − 5.5) to floor(c + 5.5): about 12 × 12 tiles.
            val n = radius / tilePx
            for (x in floor(c.x - n).toInt()..floor(c.x + n).toInt()) {
                for (y in floor(c.y - n).toInt()..floor(c.y + n).toInt()) {
                    // There are no tiles at negative indices.
                    if (x < 0 || y < 0) continue
                    // The bitmap returned now is kept until the next layout. A download finished
                    // through tileListener schedules another layout, which asks the cache again.
                    list += Tile(x, y, tileHandler.getTile(x, y, level, tileListener))
                }
            }
            tiles = list
        }
        scrolledPx = 0f
        if (addMapbar) {
            if (isMeasuring) showMeasurement() else if (trackToEdit != null) showEditTrackLength()
        }
        mapBuffer?.invalidate()
        mapFixedBuffer.showScaleBar()
        isRecomputing = false
        // The delegate hears the center after each layout, including layouts triggered by scroll
        // or by the timer.
        delegate.onCenterChanged(center, heading)
        delegate.onMapRefreshed()
    }

    /** Moves to another level keeping the shown scale; true when there is none to move to. */
    private fun switchLevel(scale: Int): Boolean {
        // The identity check relies on getClosestZoomLevel returning the same object when no other
        // level is closer.
        val next = mapType.getClosestZoomLevel(scale.toFloat())
        if (next === level) return true
        // tilePx is read before and after the assignment, so the two values belong to the old and
        // the new level.
        val metersPerPx = level.tileMeters / tilePx
        level = next
        zoomScale *= (level.tileMeters / tilePx) / metersPerPx
        return false
    }

    /**
     * Setting pos schedules a layout through the center setter, but the recompute below removes
     * that pending run.
     */
    fun redrawMapBuffer(pos: PointF? = null, level: ZoomLevelDesc? = null, redraw: Boolean = true, caller: String = "") {
        if (pos != null) center = pos
        if (level != null) this.level = level
        recompute(redraw = redraw, zoom = false, addMapbar = false, message = caller)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Before setup there is no level, so a resize is ignored.
        if (::level.isInitialized) scheduleRecompute()
    }

    // --- gestures

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Before setup, returning false leaves touches to other views.
        if (!::level.isInitialized) return false
        if (event.actionMasked == MotionEvent.ACTION_DOWN) delegate.onMapTouched()
        if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN && event.pointerCount == 3) logInfo(ThreeFingerTapLog(event))
        // Both detectors see every event. The pinch handler and onScroll check isInProgress so
        // they do not both move the map.
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Only the end of a pan triggers a full layout and the movement-ended and idle callbacks.
        // A plain tap does not.
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            logDebug(UpDetectedLog)
            if (panning) {
                logDebug(PanningEndedLog)
                panning = false
                infoFragmentCounter = 0
                recompute(zoom = false, addMapbar = false, message = "panning ended")
                delegate.onMovementEnded()
                delegate.onMapIdle()
            }
        }
        return true
    }

    private fun onTap(x: Float, y: Float) {
        val lonLat = screenToLonLat(x, y)
        // If the delegate consumes the click, no measuring, drawing or selection happens.
        if (delegate.onMapClick(lonLat)) return
        if (isMeasuring) {
            // While paused, taps add no point, but they are still consumed, so no selection opens.
            if (!measuringPaused) {
                measurePoints += lonLat
                showMeasurement()
                mapBuffer?.invalidate()
            }
            return
        }
        val track = trackToEdit
        if (track != null && delegate.isEditable()) {
            val p = screenToBuffer(x, y)
            val c = centerTile()
            // Where points overlap, the one last in the list wins; it is the one drawn on top.
            val hit = track.trackpoints.lastOrNull { dist(toPx(it.coor, c), p) < touchRadius }
            if (hit != null) {
                selectedTPClicked = hit
                // Type 2 turns the action button into the delete button for the selected point.
                messageBar.setButtonType(2)
            } else {
                // The snapshot is taken before the point is added, so an undo removes exactly this
                // point.
                addTrackToUndoList("Drawing")
                track.addPoint(lonLat, 0f, false, System.currentTimeMillis())
                selectedTPClicked = null
                showEditTrackLength()
            }
            mapBuffer?.invalidate()
            return
        }
        delegate.onShowSelection(touchedObjects(x, y), false)
    }

    /**
     * 24 dp; on a density-3 screen that is 72 px.
     */
    private val touchRadius: Float get() = 24f * pixelScale

    private fun dist(a: PointF, b: PointF) = hypot(a.x - b.x, a.y - b.y)

    /** Route points, tracks, waypoints and map objects under a touch, nearest kinds first. */
    private fun touchedObjects(x: Float, y: Float): MutableList<Any> {
        val p = screenToBuffer(x, y)
        val c = centerTile()
        val lonLat = bufferToLonLat(p, c)
        // A point one touch radius to the right of the touch. Its offset gives the tolerance in
        // degrees for tracks and in metres for map objects.
        val edge = bufferToLonLat(PointF(p.x + touchRadius, p.y), c)
        val list = ArrayList<Any>()
        start?.let { if (dist(toPx(it, c), p) < touchRadius) list += TouchPoint(4, it) }
        // Goal i becomes type 10 + i, so only indices 0–19 fit the 10..29 range of TouchPoint.
        goals?.forEachIndexed { i, goal -> if (i < 20 && dist(toPx(goal, c), p) < touchRadius) list += TouchPoint(10 + i, goal) }
        val accuracy = max(abs(edge.x - lonLat.x), abs(edge.y - lonLat.y))
        // Covers both loaded tracks and tracks drawn into the buffer.
        for (track in tracks + drawings.filterIsInstance<Track>()) {
            if (track.isNear(lonLat, accuracy)) list += track
        }
        for (waypoint in (pois + drawings).filterIsInstance<Waypoint>()) {
            if (dist(toPx(waypoint.coor, c), p) < touchRadius) list += waypoint
        }
        val meters = GeoUtils.distanceMeters(lonLat, edge)
        for (mapObjects in mapObjectsList.values) {
            for (item in mapObjects.objectsNear(lonLat, meters)) {
                if (item is PointObjectFull) logDebug(ObjectLog(item))
                if (item is RouteObject) logDebug(TouchedObjectLog(item))
                list += item
            }
        }
        return list
    }

    private val drawings: List<Any> get() = mapBuffer?.drawings ?: emptyList()

    // --- measuring and drawing

    fun startMeasuring() {
        // Button type 1 shows the finish button. The bar starts at 0 m and the delegate hears that
        // measuring has begun.
        isMeasuring = true
        measuringPaused = false
        measurePoints.clear()
        messageBar.setButtonType(1)
        showMeasurement()
        delegate.onMeasuringChanged(true)
    }

    /**
     * Only affects taps; the points already measured remain.
     */
    fun pauseResumeMeasuring() {
        measuringPaused = !measuringPaused
    }

    /**
     * Clears the points and the button, hides the bar and reports the end of editing to the
     * delegate.
     */
    fun stopMeasuring() {
        isMeasuring = false
        measurePoints.clear()
        messageBar.setButtonType(0)
        hideMessageBar()
        mapBuffer?.invalidate()
        delegate.onEditingEnded()
    }

    /**
     * With fewer than two points the sum is 0, so the bar shows a zero distance.
     */
    private fun showMeasurement() {
        var meters = 0f
        for (i in 1 until measurePoints.size) meters += GeoUtils.distanceMeters(measurePoints[i - 1], measurePoints[i])
        val text = GeoUtils.formatDistance(meters)
        showMessageBarText(text)
        delegate.onMeasurement(text)
    }

    /** Starts drawing a track by taps: a new one (named when finished) or the shown one. */
    fun startEditingNewTrack(newTrack: Boolean) {
        // Without a shown track a new one is started even when newTrack is false. Otherwise the
        // shown track object itself is edited in place.
        trackToEdit = if (newTrack || tracks.isEmpty()) Track().also { it.name = "SETPLEASE" } else tracks[0]
        undoList.clear()
        selectedTPClicked = null
        messageBar.setButtonType(1)
        showEditTrackLength()
    }

    fun addTrackToUndoList(name: String) {
        val track = trackToEdit ?: return
        undoList.add(name to ArrayList(track.trackpoints))
    }

    /** Back key: takes back the last measured point or the last drawing step. */
    fun drawingUndo() {
        // An undo with no measured points left just shows the measurement again.
        if (isMeasuring) {
            if (measurePoints.isNotEmpty()) measurePoints.removeAt(measurePoints.size - 1)
            showMeasurement()
        } else {
            val track = trackToEdit ?: return
            if (undoList.isEmpty()) return
            // Restores the point list saved before the last step. The list is refilled rather than
            // replaced, so the track keeps the same list object.
            val (name, points) = undoList.removeAt(undoList.size - 1)
            logDebug { "undo $name" }
            track.trackpoints.clear()
            track.trackpoints.addAll(points)
            selectedTPClicked = null
            messageBar.setButtonType(1)
            showEditTrackLength()
        }
        mapBuffer?.invalidate()
    }

    fun showEditTrackLength() {
        // Without a track being edited, nothing is shown.
        showMessageBarText(calculateAndFormatLengthOfTrack(trackToEdit ?: return, false))
    }

    /** The track's length as text, shown in the message bar when [show] is set. */
    fun calculateAndFormatLengthOfTrack(track: Track, show: Boolean): String {
        val text = GeoUtils.formatDistance(GeoUtils.trackLength(track))
        if (show) showMessageBarText(text)
        return text
    }

    /**
     * Removes the selection set by altitude colouring and redraws.
     */
    fun closeAltitudeColoring() {
        selectedTPColored = null
        mapBuffer?.invalidate()
    }

    // --- message bar

    private fun runOnUi(action: () -> Unit) {
        // Called on the main thread it runs at once; from another thread (such as a download or
        // timer thread) it is posted to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
    }

    /**
     * Shows the text in the message bar, hidden again after [durationMs] when given; with
     * [showCancel] its close button also calls [onCancel].
     */
    fun showMessageBarText(text: String, durationMs: Long = 0, showCancel: Boolean = false, onCancel: (() -> Unit)? = null) = runOnUi {
        // Drops the hide timer of an earlier message, so the new text is not hidden early.
        hideTimer?.cancel()
        hideTimer = null
        messageBar.setStatusText(text)
        // A cancel callback from an earlier message does not stay attached to this one.
        messageBar.onCancel = if (showCancel) onCancel else null
        // the action button belongs to measuring and drawing only
        if (!isMeasuring && trackToEdit == null) messageBar.setButtonType(0)
        messageBar.visibility = View.VISIBLE
        if (durationMs > 0) {
            // Timer(true) runs the hide task on a background daemon thread after durationMs.
            hideTimer = Timer(true).also { it.schedule(HideMessageBarTask(this), durationMs) }
        }
    }

    fun hideMessageBar() = runOnUi { HideMessageBarAction(this)() }

    /**
     * The bar at the bottom of the map: status text, an action button for measuring and drawing,
     * and a close button.
     */
    inner class MessageBar(context: Context) : LinearLayout(context) {
        private val statusText = TextView(context)
        private val actionButton = ImageButton(context)
        private val closeButton = ImageButton(context)
        var onCancel: (() -> Unit)? = null
        // 1 = finish drawing or measuring, 2 = delete the selected track point
        var lastButtonType = 0
            private set

        init {
            orientation = HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.argb(220, 255, 255, 255))
            visibility = View.INVISIBLE
            statusText.setTextColor(Color.BLACK)
            statusText.setPadding((12 * pixelScale).toInt(), 0, 0, 0)
            addView(statusText, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(actionButton)
            addView(closeButton)
            actionButton.setOnClickListener { EditTrackClickAction(this@MapView)() }
            closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            // The cancel callback runs at most once, because it is cleared before the bar is
            // cleared.
            closeButton.setOnClickListener {
                onCancel?.let { ActionWrapper(it)() }
                onCancel = null
                ClearMessageBarAction(this@MapView)()
            }
            setButtonType(0)
        }

        fun setStatusText(text: String) {
            statusText.text = text
        }

        /**
         * Type 0 hides the action button, type 2 shows the delete icon, and any other value shows
         * the save icon.
         */
        fun setButtonType(type: Int) {
            lastButtonType = type
            actionButton.visibility = if (type == 0) View.GONE else View.VISIBLE
            actionButton.setImageResource(if (type == 2) android.R.drawable.ic_menu_delete else android.R.drawable.ic_menu_save)
        }
    }

    // --- drawing

    inner class MapBuffer(context: Context) : View(context) {
        /**
         * Holds overlays, polygons, tracks and waypoints to draw. onDraw skips items of any other
         * type, and touchedObjects picks tracks and waypoints from it.
         */
        var drawings: MutableList<Any> = ArrayList()
        var selectedWaypoint: Waypoint? = null
        var selectedWaypointScale = 20f
        var selectedMapObject: PointObjectFull? = null
        var selectedMapObjectScale = 1f
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Decoded overlay images, keyed by file path.
         */
        private val overlayImages = HashMap<String, Bitmap?>()

        // as large as the view's diagonal and centred on it, so that the turned map leaves no blank corners
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // For example, a 1080×1920 view gives a 2203 px square buffer.
            val d = hypot(MeasureSpec.getSize(widthMeasureSpec).toFloat(), MeasureSpec.getSize(heightMeasureSpec).toFloat()).toInt()
            setMeasuredDimension(d, d)
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            // Before setup there is no level, so only the background is drawn.
            if (!::level.isInitialized) return
            // buffer pixels (toPx, screenToBuffer) count from the view's corner
            canvas.translate((width - this@MapView.width) / 2f, (height - this@MapView.height) / 2f)
            val c = centerTile()
            val size = tilePx
            for (tile in tiles) {
                // The same formula as toPx, applied to a tile's integer corner. Each tile is
                // stretched to tilePx on each side.
                val left = this@MapView.width / 2f + (tile.x - c.x) * size
                val top = this@MapView.height / 2f + (tile.y - c.y) * size
                canvas.drawBitmap(tile.bitmap, null, RectF(left, top, left + size, top + size), null)
            }
            // map objects, each only inside its type's scale range
            for (item in mapObjectItems) {
                // Only the first part of a line candidate is drawn. Items of other types are
                // skipped.
                when (item) {
                    is Candidate -> if (level.mapScale in item.lineType.minScale..item.lineType.maxScale) {
                        drawLine(canvas, item.points[0].map { toPx(it, c) }, item.lineType.color, item.lineType.width)
                    }
                    is PointObject -> if (level.mapScale in item.pointType.minScale..item.pointType.maxScale) {
                        drawMapIcon(canvas, item.pointType, toPx(item.coor, c))
                    }
                }
            }
            // Paint order, bottom to top: tiles, map objects, drawings, tracks, points of
            // interest, the track being edited, measurement, route points, rings, and the location
            // last.
            for (item in drawings) {
                when (item) {
                    is GroundOverlay -> drawOverlay(canvas, item, c)
                    is Polygon -> drawPolygon(canvas, item, c)
                    is Track -> drawTrack(canvas, item, c)
                    is Waypoint -> drawPoint(canvas, toPx(item.coor, c), 6f, item.color)
                }
            }
            for (track in tracks) drawTrack(canvas, track, c)
            for (poi in pois) if (poi is Waypoint) drawPoint(canvas, toPx(poi.coor, c), 6f, poi.color)
            trackToEdit?.let { track ->
                drawTrack(canvas, track, c)
                for (tp in track.trackpoints) {
                    // The selected point is drawn larger and red, so the user sees which point the
                    // delete button acts on.
                    drawPoint(canvas, toPx(tp.coor, c), if (tp === selectedTPClicked) 8f else 4f, if (tp === selectedTPClicked) Color.RED else track.color)
                }
            }
            if (measurePoints.isNotEmpty()) {
                drawLine(canvas, measurePoints.map { toPx(it, c) }, Color.BLUE, 3f)
                for (p in measurePoints) drawPoint(canvas, toPx(p, c), 4f, Color.BLUE)
            }
            start?.let { drawPoint(canvas, toPx(it, c), 8f, Color.rgb(0, 160, 0)) }
            goals?.forEach { drawPoint(canvas, toPx(it, c), 8f, Color.RED) }
            targetPos?.let { drawRing(canvas, toPx(it, c), 12f, Color.MAGENTA) }
            selectedWaypoint?.let { drawRing(canvas, toPx(it.coor, c), selectedWaypointScale, Color.rgb(230, 120, 0)) }
            selectedMapObject?.let { drawRing(canvas, toPx(it.coor, c), 20f * selectedMapObjectScale, Color.BLUE) }
            lastLocation?.let { drawLocation(canvas, toPx(it, c), c) }
        }

        private fun drawPoint(canvas: Canvas, p: PointF, radiusDp: Float, color: Int) {
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            // A white disc 1.5 dp wider behind the coloured one gives every point a halo.
            canvas.drawCircle(p.x, p.y, (radiusDp + 1.5f) * pixelScale, paint)
            paint.color = color
            canvas.drawCircle(p.x, p.y, radiusDp * pixelScale, paint)
        }

        // the type's map icon fills its edges, in dp from the point
        private fun drawMapIcon(canvas: Canvas, type: PointType, p: PointF) {
            val icon = type.mapIcon ?: return
            // The edges are dp offsets from the point, so the icon keeps its size at any level.
            canvas.drawBitmap(icon, null, RectF(p.x + type.left * pixelScale, p.y + type.top * pixelScale,
                p.x + type.right * pixelScale, p.y + type.bottom * pixelScale), null)
        }

        private fun drawRing(canvas: Canvas, p: PointF, radiusDp: Float, color: Int) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f * pixelScale
            paint.color = color
            canvas.drawCircle(p.x, p.y, radiusDp * pixelScale, paint)
        }

        private fun drawLine(canvas: Canvas, points: List<PointF>, color: Int, widthDp: Float, breaks: List<Boolean>? = null) {
            val path = Path()
            // A point with isNewPart starts a new subpath, so separate parts are not joined by a
            // line.
            points.forEachIndexed { i, p -> if (i == 0 || breaks?.get(i) == true) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y) }
            paint.style = Paint.Style.STROKE
            paint.strokeJoin = Paint.Join.ROUND
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeWidth = widthDp * pixelScale
            paint.color = color
            canvas.drawPath(path, paint)
        }

        private fun drawTrack(canvas: Canvas, track: Track, c: PointF) {
            val points = track.trackpoints
            // The track's lineWidth is halved and used in dp.
            drawLine(canvas, points.map { toPx(it.coor, c) }, track.color, track.lineWidth / 2f, points.map { it.isNewPart })
        }

        private fun drawPolygon(canvas: Canvas, polygon: Polygon, c: PointF) {
            val path = Path()
            // Every point joins a single closed outline. The fill is drawn first, then the border
            // over it.
            polygon.polypoints.forEachIndexed { i, point ->
                val p = toPx(point.coor, c)
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            path.close()
            paint.style = Paint.Style.FILL
            paint.color = polygon.fillColor
            canvas.drawPath(path, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = polygon.lineWidth * pixelScale
            paint.color = polygon.color
            canvas.drawPath(path, paint)
        }

        private fun drawOverlay(canvas: Canvas, overlay: GroundOverlay, c: PointF) {
            val image = overlayImages.getOrPut(overlay.imagePath) { BitmapFactory.decodeFile(overlay.imagePath) } ?: return
            val nw = toPx(PointF(overlay.west, overlay.north), c)
            val se = toPx(PointF(overlay.east, overlay.south), c)
            canvas.save()
            // KML rotation turns counter-clockwise
            canvas.rotate(-overlay.rotation, (nw.x + se.x) / 2f, (nw.y + se.y) / 2f)
            canvas.drawBitmap(image, null, RectF(nw.x, nw.y, se.x, se.y), null)
            canvas.restore()
        }

        private fun drawLocation(canvas: Canvas, p: PointF, c: PointF) {
            // Metres per buffer pixel, from the ground distance of one tile width east of the
            // center. For example, a 256 px tile spanning 500 m gives about 1.95 m/px, so a 20 m
            // accuracy circle has a radius of about 10 px.
            val metersPerPx = GeoUtils.distanceMeters(center, bufferToLonLat(PointF(this@MapView.width / 2f + tilePx, this@MapView.height / 2f), c)) / tilePx
            paint.style = Paint.Style.FILL
            paint.color = Color.argb(50, 0, 90, 255)
            canvas.drawCircle(p.x, p.y, lastHAccuracy / metersPerPx, paint)
            heading?.let {
                // sin and cos take the heading in radians. A heading of 0 points straight up in
                // the buffer, drawn as a 30 dp line.
                drawLine(canvas, listOf(p, PointF(p.x + sin(it) * 30f * pixelScale, p.y - cos(it) * 30f * pixelScale)), Color.rgb(0, 90, 255), 4f)
            }
            // The dot is drawn last, above the accuracy circle and the heading line.
            drawPoint(canvas, p, 7f, Color.rgb(0, 90, 255))
        }
    }
}
