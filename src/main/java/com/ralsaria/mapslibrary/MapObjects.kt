/*
 * Manages one downloadable SQLite layer of map objects, and defines the small Function0<String>
 * message objects it passes to LazyLogger. open leads to openDatabase and loadTypes, which fill
 * the type lists, metadata and icons from the database, with visibility overridden by the
 * preferences. download fetches the versioninfo JSON; onDownloadFinished may then close the
 * database and fetch it again, reopening it and redrawing the map once the file arrives. Every
 * query method reads the open db and returns an empty list, null or "" while it is closed.
 * Visibility lives in showOnMap and the isShow flags; setters change memory only, and
 * applyVisibility writes them back to the preferences.
 */
package com.ralsaria.mapslibrary

import android.app.Activity
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import app.map.data.AreaType
import app.map.data.Candidate
import app.map.data.LazyLogger
import app.map.data.LineType
import app.map.data.MapObjectValue
import app.map.data.PointObject
import app.map.data.PointObjectFull
import app.map.data.PointType
import app.map.data.RouteObject
import org.json.JSONObject
import java.io.File

/**
 * Builds its text from the AreaType's own string form, and only when invoke is called.
 */
class ValueLogMessage(private val area: AreaType) : Function0<String> {
    override fun invoke(): String {
        return "" + area
    }
}

/**
 * Used for failures while reading points, and also for a failing icons query in loadTypes.
 */
class PointLoadErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Exception while loading PointObject: " + exception.message
    }
}

class RouteLoadErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        // Invoking this message also prints the stack trace, so the trace is printed only if the
        // logger calls invoke.
        exception.printStackTrace()
        return "Exception wile loading RouteObject: " + Unit
    }
}

object DownloadFinishedMessage : Function0<String> {
    override fun invoke(): String {
        return "Download of MapObjects-DB finished"
    }
}

// Marks the url as cancelled, resets the map objects' state and hides the message bar
class DownloadCompleteAction(private val url: String, private val mapObjects: MapObjects) :
    Function0<Unit> {
    /**
     * Runs as the message bar's action that open download messages carry, so it can fire while the
     * database is still being fetched.
     */
    override fun invoke() {
        MapDownloader.getCancelledUrls().add(url)

        // Storing false through applyVisibility switches the layer off in the preferences as well
        // as in memory.
        mapObjects.showOnMap = false
        mapObjects.setDownloading(false)
        mapObjects.applyVisibility()

        mapObjects.getMapView().hideMessageBar()
    }
}

class CursorTypeMessage(private val search: String) : Function0<String> {
    override fun invoke(): String {
        return "Cursor Withtype: " + search
    }
}

object ReloadingPointsMessage : Function0<String> {
    override fun invoke(): String {
        return "Reloading points"
    }
}

object VersionFileFallbackMessage : Function0<String> {
    override fun invoke(): String {
        return "Could not load versfile ... no internet? Open existing DB"
    }
}

class ReloadMapObjectsErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Exception while reloading MapObjects: " + exception.message
    }
}

object DatabaseNullMessage : Function0<String> {
    override fun invoke(): String {
        return "Database is null, not drawing"
    }
}

class ShowLineTypeMessage(private val name: String, private val lineType: LineType) :
    Function0<String> {
    override fun invoke(): String {
        return "ShowLineType: " + name + " to " + lineType.isShow
    }
}

class CheckingMessage(private val name: String) : Function0<String> {
    override fun invoke(): String {
        return "Checking: $name"
    }
}

class ShowPointTypeMessage(private val name: String, private val pointType: PointType) :
    Function0<String> {
    override fun invoke(): String {
        return "ShowPointType: " + name + " to " + pointType.isShow
    }
}

class ShowAreaTypeMessage(private val name: String, private val areaType: AreaType) :
    Function0<String> {
    override fun invoke(): String {
        return "ShowAreaType: " + name + " to " + areaType.isShow
    }
}

class AddedColumnMessage(private val column: String, private val mapObjects: MapObjects) :
    Function0<String> {
    override fun invoke(): String {
        return "Added column '" + column + "' to " + mapObjects.dbName
    }
}

class PoiCursorErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Exception while getting cursor for poi: " + exception.message
    }
}

class SearchCursorMessage(private val search: String, private val cursor: Cursor?) :
    Function0<String> {
    override fun invoke(): String {
        // A closed or missing cursor prints as null rather than a count.
        return "SearchString = " + search + " ; Cursor-Length: " + if (cursor == null) {
            null
        } else {
            cursor.count
        }
    }
}

class Fts5CursorMessage(private val search: String, private val cursor: Cursor) :
    Function0<String> {
    override fun invoke(): String {
        return "FTS5 = " + search + " ; Cursor-Length: " + cursor.count
    }
}

class Fts4CursorMessage(private val search: String, private val cursor: Cursor) :
    Function0<String> {
    override fun invoke(): String {
        return "FTS4 = " + search + " ; Cursor-Length: " + cursor.count
    }
}

class Fts5FullCursorMessage(private val search: String, private val cursor: Cursor?) :
    Function0<String> {
    override fun invoke(): String {
        return "FTS5 (full) = " + search + " ; Cursor-Length: " + if (cursor == null) {
            null
        } else {
            cursor.count
        }
    }
}

class Fts4FullCursorMessage(private val search: String, private val cursor: Cursor?) :
    Function0<String> {
    override fun invoke(): String {
        return "FTS4 (full) = " + search + " ; Cursor-Length: " + if (cursor == null) {
            null
        } else {
            cursor.count
        }
    }
}

class Fts5PoiErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Exception while getting cursor for POI (you can ignore FTS5 error!): " + exception.message
    }
}

class CoverageAreaErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "**** Failed to retrieve coverage area: $exception"
    }
}

class PoiNameErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        return "Exception while querying name for poi close to: " + exception.message
    }
}

class RouteParamsErrorMessage(private val exception: Exception) : Function0<String> {
    override fun invoke(): String {
        // Like RouteLoadErrorMessage, the stack trace is printed as a side effect of building the
        // text.
        exception.printStackTrace()
        return "Exception wile loading route's parms1: " + Unit
    }
}

object NoBasePathMessage : Function0<String> {
    override fun invoke(): String {
        return "**** No basePath for MapObject"
    }
}

/**
 * One layer of map objects kept in an SQLite database <importDir>/<dbName>: points (POIs), lines
 * (routes and ways) and their types, with visibility per type. The database comes from the map
 * server (serverUrl, or the map view's server when empty); a versioninfo JSON file
 * <dbName>.json ({"version": n}) beside it tells when a newer one is to be downloaded.
 * Tables: metadata(name, value), icons(name, image), pointtypes(type, name, icon, mapicon, left,
 * right, top, bottom, minscale, maxscale, show), linetypes(type, name, color, icon, width,
 * minscale, maxscale, decoration, show), areatypes(type, name, icon, show), points(id, type, lon,
 * lat, name, description, url, fotourl, parm1..parm10), lines(id, type, routeid, etappeid, name,
 * description, url, fotourl, parm1, parm2, parm3, coords "lon lat,lon lat,...", minlon, minlat,
 * maxlon, maxlat) and the full-text table names (FTS5 or FTS4, rowid = points.id). Per-type
 * visibility is kept in the preferences "show.<dbName>.p|l|a.<type>", the layer's in
 * "show.<dbName>".
 */
class MapObjects(val activity: Activity, val dbName: String, private val displayName: String, private val serverUrl: String) : MapDownloader.DownloadListener {

    /**
     * Wraps a bitmap decoded from the icons table, keyed in icons by its name.
     */
    class Icon(val resource: Bitmap)

    /**
     * Set by open before anything else; every other method that touches mapView needs open to have
     * run first.
     */
    private lateinit var mapView: MapView
    private var projection = MapView.Projection.MERCATOR
    /**
     * Folder that holds both the database file and its versioninfo JSON; it stays null until open
     * receives a folder.
     */
    private var basePath: File? = null
    /**
     * Null while the file is missing, closed or failed to open; isLoaded, isVisible and each query
     * method depend on it.
     */
    private var db: SQLiteDatabase? = null
    /**
     * Set only by downloadDatabase and cleared when the database download ends, so it covers the
     * database transfer but not the versioninfo request.
     */
    private var downloading = false
    /**
     * -1 cannot match any real percentage, so the first progress report, even 0%, always updates
     * the message bar.
     */
    private var lastPercent = -1

    var showOnMap = true
    val poiTypes: MutableList<PointType> = ArrayList()
    val lineTypes: MutableList<LineType> = ArrayList()
    val areaTypes: MutableList<AreaType> = ArrayList()
    val metadata: MutableMap<String, MapObjectValue> = HashMap()
    val icons: MutableMap<String, Icon> = HashMap()

    val isLoaded: Boolean get() = db != null
    /**
     * A layer counts as visible only when the user has it switched on and its database is open.
     */
    val isVisible: Boolean get() = showOnMap && db != null
    val isWaysDb: Boolean get() = dbName == "ch_ways.db"
    val isMtbDb: Boolean get() = dbName == "osm_mtb.db"
    // the app's own layer (MainActivity switches it on) routes along its ways too
    val isBikeOrWays: Boolean get() = isWaysDb || isMtbDb || dbName.contains("bike") || dbName == activity.getString(R.string.mo_layersnworkspaces)
    val isOsmPois: Boolean get() = dbName.startsWith("osm_poi")

    companion object {
        // Registry keyed by dbName, filled by open; a second instance opened with the same dbName
        // replaces the first.
        val instances: MutableMap<String, MapObjects> = HashMap()
    }

    fun getMapView(): MapView = mapView

    fun getDisplayName(): String = displayName

    fun isDownloading(): Boolean = downloading

    fun setDownloading(downloading: Boolean) {
        this.downloading = downloading
    }

    /**
     * Resolves to <basePath>/<dbName>. With basePath still null, File treats the name as a
     * relative path.
     */
    private fun dbFile(): File = File(basePath, dbName)

    /**
     * Its result is joined directly with file names, e.g. server() + "x.db", so the configured
     * server string has to end with its own separator.
     */
    private fun server(): String = serverUrl.ifEmpty { mapView.mapServer }

    /**
     * Takes the map view and the folder of the database and opens the database when it is there
     * already. False when there is no folder.
     */
    fun open(mapView: MapView, projection: MapView.Projection, importDir: File?): Boolean {
        // mapView is assigned before the folder check, so getMapView and refreshView still work
        // after a false return.
        this.mapView = mapView
        this.projection = projection
        if (importDir == null) {
            LazyLogger.error(this, NoBasePathMessage)
            return false
        }
        basePath = importDir
        instances[dbName] = this
        // The layer is shown by default; only a stored false hides it.
        showOnMap = mapView.sharedPref.getBoolean("show.$dbName", true)
        openDatabase()
        return true
    }

    private fun openDatabase() {
        val file = dbFile()
        // Does nothing if a database is already open, which lets callers call it repeatedly; a
        // missing file leaves db null until a download provides it.
        if (db != null || !file.exists()) return
        try {
            db = SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READWRITE)
            // loadTypes runs inside the same try, so a failure while reading types also leaves db
            // null and the layer unloaded.
            loadTypes()
        } catch (e: Exception) {
            LazyLogger.error(this, ReloadMapObjectsErrorMessage(e))
            db = null
        }
    }

    /**
     * An empty or null blob gives null. BitmapFactory also returns null for bytes it cannot
     * decode, so every icon field can be null.
     */
    private fun bitmapOf(blob: ByteArray?): Bitmap? =
        if (blob == null || blob.isEmpty()) null else BitmapFactory.decodeByteArray(blob, 0, blob.size)

    private fun loadTypes() {
        val db = db ?: return
        val prefs = mapView.sharedPref
        // Everything is cleared first, so calling this again after a reopen replaces the lists
        // instead of appending duplicates.
        poiTypes.clear()
        lineTypes.clear()
        areaTypes.clear()
        metadata.clear()
        icons.clear()
        db.rawQuery("select name, value from metadata", null).use { c ->
            while (c.moveToNext()) metadata[c.getString(0)] = MapObjectValue(c.getString(1) ?: "")
        }
        db.rawQuery("select type, name, icon, mapicon, left, right, top, bottom, minscale, maxscale, show from pointtypes order by type", null).use { c ->
            while (c.moveToNext()) {
                val type = c.getInt(0)
                // The preference show.<dbName>.p.<type> wins; the table's show column is only the
                // default, e.g. show=1 in the table but a stored false keeps the type hidden.
                poiTypes += PointType(type, c.getString(1) ?: "", bitmapOf(c.getBlob(2)), bitmapOf(c.getBlob(3)),
                    c.getFloat(4), c.getFloat(5), c.getFloat(6), c.getFloat(7), c.getInt(8), c.getInt(9),
                    prefs.getBoolean("show.$dbName.p.$type", c.getInt(10) != 0))
            }
        }
        db.rawQuery("select type, name, color, icon, width, minscale, maxscale, decoration, show from linetypes order by type", null).use { c ->
            while (c.moveToNext()) {
                val type = c.getInt(0)
                // Columns go in the order of the select: color as an int, width as a float, then
                // minscale, maxscale and decoration.
                lineTypes += LineType(type, c.getString(1) ?: "", c.getInt(2), bitmapOf(c.getBlob(3)), c.getFloat(4),
                    c.getInt(5), c.getInt(6), c.getInt(7), prefs.getBoolean("show.$dbName.l.$type", c.getInt(8) != 0))
            }
        }
        db.rawQuery("select type, name, icon, show from areatypes order by type", null).use { c ->
            while (c.moveToNext()) {
                val type = c.getInt(0)
                areaTypes += AreaType(type, c.getString(1) ?: "", bitmapOf(c.getBlob(2)),
                    prefs.getBoolean("show.$dbName.a.$type", c.getInt(3) != 0))
            }
        }
        // The icons table is read in its own try, so a database without it still keeps the types
        // and metadata loaded above.
        try {
            db.rawQuery("select name, image from icons", null).use { c ->
                while (c.moveToNext()) bitmapOf(c.getBlob(1))?.let { icons[c.getString(0)] = Icon(it) }
            }
        } catch (e: Exception) {
            LazyLogger.error(this, PointLoadErrorMessage(e))
        }
    }

    /**
     * Asks the server for the versioninfo file; a newer version than the one stored, or a missing
     * database, is downloaded. Without the versioninfo the existing database is opened.
     */
    fun download() {
        // Guards only against starting a second transfer while the database itself is downloading.
        if (downloading) return
        // The versioninfo file is saved next to the database; onDownloadFinished tells the two
        // downloads apart by this .json ending.
        val path = File(basePath, "$dbName.json").absolutePath
        MapDownloader.enqueue(MapDownloader.Download(server() + "$dbName.json", path, this))
    }

    private fun downloadDatabase() {
        setDownloading(true)
        // Resetting the value lets the first 0% report of the new transfer show.
        lastPercent = -1
        val url = server() + dbName
        mapView.showMessageBarText(displayName, 0, true, DownloadCompleteAction(url, this))
        MapDownloader.enqueue(MapDownloader.Download(url, dbFile().absolutePath, this))
    }

    override fun onDownloadProgress(progress: Long?, total: Long, url: String) {
        // The versioninfo URL ends in .json, not in dbName, so only the database transfer drives
        // the progress bar; an unknown total (0 or less) is ignored to avoid dividing by zero.
        if (!url.endsWith(dbName) || progress == null || total <= 0) return
        // Multiplying before dividing keeps precision, e.g. progress 512 of total 2048 gives 51200
        // / 2048 = 25.
        val percent = (progress * 100 / total).toInt()
        // The message bar is only redrawn when the whole percentage changes, not on every chunk.
        if (percent != lastPercent) {
            lastPercent = percent
            mapView.showMessageBarText("$displayName $percent%", 0, true, DownloadCompleteAction(url, this))
        }
    }

    override fun onDownloadFinished(download: MapDownloader.Download) {
        if (download.path.endsWith(".json")) {
            val versionKey = "version.$dbName"
            try {
                val version = JSONObject(File(download.path).readText()).getInt("version")
                // The stored version defaults to 0, e.g. a server version 3 over a stored 2
                // triggers a download. A version of 0 downloads only when the file is missing.
                if (version > mapView.sharedPref.getInt(versionKey, 0) || !dbFile().exists()) {
                    // The new version is stored before the database transfer finishes, so a later
                    // check does not request the same version again.
                    mapView.sharedPref.edit().putInt(versionKey, version).apply()
                    // The open database is closed before its file is downloaded over.
                    closeDatabase()
                    downloadDatabase()
                    // Returns early; opening and redrawing happen when the database download
                    // itself finishes.
                    return
                }
            } catch (e: Exception) {
                LazyLogger.error(this, VersionInfoFileErrorLog(download.path, e))
            }
            // Reached when the stored version is current or the JSON could not be read; the
            // existing file, if any, is opened.
            openDatabase()
            refreshView()
        } else {
            LazyLogger.info(this, DownloadFinishedMessage)
            setDownloading(false)
            // Close, then open, so the new file replaces the handle to the old one; openDatabase
            // would do nothing if db were still set.
            closeDatabase()
            openDatabase()
            mapView.hideMessageBar()
            refreshView()
        }
    }

    override fun onDownloadFailed(download: MapDownloader.Download) {
        if (download.path.endsWith(".json")) {
            LazyLogger.warn(this, VersionFileFallbackMessage)
        } else {
            setDownloading(false)
            mapView.hideMessageBar()
        }
        // Both failure cases fall back to whatever database file is already on disk.
        openDatabase()
        refreshView()
    }

    fun closeDatabase() {
        // Safe to call when nothing is open; afterwards every query returns its empty result until
        // openDatabase runs again.
        db?.close()
        db = null
    }

    /** Opens the database anew and reads the types and their visibility again. */
    fun reload() {
        try {
            // Closing first is required because openDatabase skips its work while db is set; types
            // are then read again through loadTypes.
            closeDatabase()
            openDatabase()
            refreshView()
        } catch (e: Exception) {
            LazyLogger.error(this, ReloadMapObjectsErrorMessage(e))
        }
    }

    /** Takes the layer's visibility from the preferences again and redraws the points. */
    fun reloadPois() {
        LazyLogger.debug(this, ReloadingPointsMessage)
        // The current value is the default, so a missing preference keeps the in-memory setting.
        showOnMap = mapView.sharedPref.getBoolean("show.$dbName", showOnMap)
        refreshView()
    }

    fun refreshView() {
        // The caller label names this layer, e.g. "MapObjects osm_mtb.db".
        mapView.redrawMapBuffer(caller = "MapObjects $dbName")
    }

    fun setPoiVisible(type: Int, show: Boolean) {
        // Every entry with that type number is changed; the change stays in memory until
        // applyVisibility stores it.
        poiTypes.filter { it.type == type }.forEach { it.isShow = show }
    }

    fun setLineVisible(type: Int, show: Boolean) {
        lineTypes.filter { it.type == type }.forEach { it.isShow = show }
    }

    fun setAreaVisible(type: Int, show: Boolean) {
        areaTypes.filter { it.type == type }.forEach { it.isShow = show }
    }

    /** Stores the visibility of the layer and of each type in the preferences. */
    fun applyVisibility() {
        // All keys go through one editor and are committed together by the single apply at the
        // end.
        val editor = mapView.sharedPref.edit()
        editor.putBoolean("show.$dbName", showOnMap)
        for (t in poiTypes) {
            LazyLogger.debug(this, ShowPointTypeMessage(dbName, t))
            // These keys are the ones loadTypes reads, so the stored flags override the table
            // defaults on the next load.
            editor.putBoolean("show.$dbName.p.${t.type}", t.isShow)
        }
        for (t in lineTypes) {
            LazyLogger.debug(this, ShowLineTypeMessage(dbName, t))
            editor.putBoolean("show.$dbName.l.${t.type}", t.isShow)
        }
        for (t in areaTypes) {
            LazyLogger.debug(this, ShowAreaTypeMessage(dbName, t))
            editor.putBoolean("show.$dbName.a.${t.type}", t.isShow)
        }
        editor.apply()
    }

    /** The SQL condition for the visible line types, e.g. "and type in (5,6)". */
    fun buildTypeFilter(): String =
        "and type in (" + lineTypes.filter { it.isShow }.joinToString(",") { it.type.toString() } + ")"

    fun isInCoverage(p: PointF): Boolean {
        try {
            // A layer without coverage metadata is treated as covering every point.
            val coverage = metadata["coverage"]?.value ?: return true
            // The coverage value is a polygon written like line coords, e.g. "8 47,9 47,9 48".
            return GeoUtils.isPointInPolygon(parseCoords(coverage), p)
        } catch (e: Exception) {
            LazyLogger.error(this, CoverageAreaErrorMessage(e))
        }
        // Reached after a parse or polygon error, so unreadable coverage also counts as covered.
        return true
    }

    /**
     * Turns "8.5 47.3, 8.6 47.4," into (8.5, 47.3) and (8.6, 47.4). Blank pieces from a trailing
     * comma are dropped, and trim removes the space after each comma.
     */
    private fun parseCoords(coords: String): List<PointF> =
        coords.split(",").filter { it.isNotBlank() }.map {
            val lonLat = it.trim().split(" ")
            PointF(lonLat[0].toFloat(), lonLat[1].toFloat())
        }

    /**
     * A plain Euclidean distance in degrees, used against the degree tolerances of the line
     * searches; it is not a distance in meters.
     */
    private fun dist(a: PointF, b: PointF): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }

    private class Line(val id: Int, val type: Int, val routeId: Int, val etappeId: Int, val coords: List<PointF>)

    // lines whose bounding box comes within d (degrees) of p, and that pass the filter
    private fun linesNear(p: PointF, filter: String, d: Float): List<Line> {
        val db = db ?: return emptyList()
        val result = ArrayList<Line>()
        try {
            // A box-overlap test on each line's stored bounds. For p=(8.5, 47.3) and d=0.01, a
            // line is kept when minlon <= 8.51, maxlon >= 8.49, minlat <= 47.31 and maxlat >=
            // 47.29.
            db.rawQuery("select id, type, routeid, etappeid, coords from lines where minlon <= ? and maxlon >= ? and minlat <= ? and maxlat >= ? $filter",
                arrayOf((p.x + d).toString(), (p.x - d).toString(), (p.y + d).toString(), (p.y - d).toString())).use { c ->
                while (c.moveToNext()) {
                    result += Line(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3), parseCoords(c.getString(4) ?: ""))
                }
            }
        } catch (e: Exception) {
            // On a failing query or unparsable coords the lines read so far are still returned.
            LazyLogger.error(this, RouteParamsErrorMessage(e))
        }
        return result
    }

    /**
     * The line with the vertex nearest to p, not farther than maxDist (degrees). Its points are
     * the line from that vertex onwards and from that vertex backwards, so points[0][0] is the
     * vertex.
     */
    fun findLineNear(p: PointF, typeFilter: String, tolerance: Float): Candidate? {
        var best: Candidate? = null
        // Starting at the tolerance means no vertex farther than that can win.
        var bestDist = tolerance
        for (line in linesNear(p, typeFilter, tolerance)) {
            // Lines whose type is not in lineTypes are skipped.
            val lineType = lineTypes.firstOrNull { it.type == line.type } ?: continue
            for (i in line.coords.indices) {
                val d = dist(line.coords[i], p)
                // Using <= lets a later vertex at equal distance replace an earlier one.
                if (d <= bestDist) {
                    bestDist = d
                    // For coords A B C D with C nearest (i=2), the parts are [C, D] and [C, B, A].
                    // Both are views of the parsed list.
                    best = Candidate(listOf(line.coords.subList(i, line.coords.size), line.coords.subList(0, i + 1).asReversed()),
                        lineType, this, line.routeId, line.etappeId)
                }
            }
        }
        return best
    }

    /** The neighbours, along the lines, of every line vertex within tolerance of p. */
    fun findPathPoints(p: PointF, typeFilter: String, tolerance: Float): List<Triple<PointF, Int, MapObjects>> {
        val result = ArrayList<Triple<PointF, Int, MapObjects>>()
        for (line in linesNear(p, typeFilter, tolerance)) {
            for (i in line.coords.indices) {
                // A vertex within tolerance adds its neighbours: one for an end vertex, two for an
                // inner one. Several close vertices, or shared vertices of several lines, can add
                // the same point more than once.
                if (dist(line.coords[i], p) <= tolerance) {
                    if (i > 0) result += Triple(line.coords[i - 1], line.type, this)
                    if (i < line.coords.size - 1) result += Triple(line.coords[i + 1], line.type, this)
                }
            }
        }
        return result
    }

    /** All vertices inside the box of the lines of the given types ("4,7"). */
    fun findClosedWayCoords(types: String, minX: Float, maxX: Float, minY: Float, maxY: Float): List<PointF>? {
        val db = db ?: return null
        // Each type is bound as its own parameter, e.g. "4, 7" gives ["4", "7"] and "type in
        // (?,?)".
        val typeList = types.split(",").map { it.trim() }
        val result = ArrayList<PointF>()
        db.rawQuery("select coords from lines where type in (" + typeList.joinToString(",") { "?" } + ") and minlon <= ? and maxlon >= ? and minlat <= ? and maxlat >= ?",
            (typeList + listOf(maxX.toString(), minX.toString(), maxY.toString(), minY.toString())).toTypedArray()).use { c ->
            while (c.moveToNext()) {
                // A line passes the box test as a whole, but only its vertices inside the
                // inclusive box are kept.
                result += parseCoords(c.getString(0) ?: "").filter { it.x in minX..maxX && it.y in minY..maxY }
            }
        }
        // Null means no open database, while an empty list means nothing was found.
        return result
    }

    /** Ids of the points of the type within 0.001 degrees of p that are not in exclude. */
    fun findPoiIdsNear(type: Int, p: PointF, exclude: MutableList<Any>): List<Any> {
        val db = db ?: return emptyList()
        // The search area is a square of ±0.001 degrees, not a circle, and its bounds are
        // inclusive.
        val d = 0.001f
        val result = ArrayList<Any>()
        db.rawQuery("select id from points where type = ? and lon between ? and ? and lat between ? and ?",
            arrayOf(type.toString(), (p.x - d).toString(), (p.x + d).toString(), (p.y - d).toString(), (p.y + d).toString())).use { c ->
            while (c.moveToNext()) {
                val id = c.getInt(0)
                // The ids are boxed Ints, so exclude has to hold Ints for the check to match.
                if (!exclude.contains(id)) result += id
            }
        }
        return result
    }

    /** The name of the nearest named point within 0.01 degrees of p, or "". */
    fun nameAt(p: PointF): String {
        val db = db ?: return ""
        val d = 0.01f
        var name = ""
        // Starts at the largest float so the first named point found always becomes the first best
        // match.
        var bestDist = Float.MAX_VALUE
        try {
            db.rawQuery("select name, lon, lat from points where name != '' and lon between ? and ? and lat between ? and ?",
                arrayOf((p.x - d).toString(), (p.x + d).toString(), (p.y - d).toString(), (p.y + d).toString())).use { c ->
                while (c.moveToNext()) {
                    val dd = dist(PointF(c.getFloat(1), c.getFloat(2)), p)
                    // Strict < keeps the earliest row among points at equal distance.
                    if (dd < bestDist) {
                        bestDist = dd
                        name = c.getString(0)
                    }
                }
            }
        } catch (e: Exception) {
            LazyLogger.error(this, PoiNameErrorMessage(e))
        }
        return name
    }

    /**
     * Points whose names match the search (full-text search, by prefix); all named points for an
     * empty search. The cursor has the columns of points (name, parm1, parm2, lon, lat...).
     */
    fun queryNames(search: String): Cursor? {
        val db = db ?: return null
        try {
            if (search.isBlank()) {
                // A blank search returns every named point sorted by name. The caller owns the
                // returned cursor and has to close it.
                val cursor = db.rawQuery("select * from points where name != '' order by name", null)
                LazyLogger.debug(this, SearchCursorMessage(search, cursor))
                return cursor
            }
            // The type of full-text index is taken from the CREATE statement stored for the table
            // names in sqlite_master.
            val fts5 = db.rawQuery("select sql from sqlite_master where name = 'names'", null).use { c ->
                c.moveToFirst() && (c.getString(0) ?: "").contains("fts5", true)
            }
            val cursor = db.rawQuery("select points.* from points join names on points.id = names.rowid where names match ? order by points.name",
                // a prefix phrase: FTS5 writes "abc"*, FTS4 "abc*"
                arrayOf("\"" + search.replace("\"", "") + if (fts5) "\"*" else "*\""))
            LazyLogger.debug(this, if (fts5) Fts5CursorMessage(search, cursor) else Fts4CursorMessage(search, cursor))
            return cursor
        } catch (e: Exception) {
            // Any failure, including a query the full-text engine rejects, ends in a null cursor.
            LazyLogger.error(this, Fts5PoiErrorMessage(e))
        }
        return null
    }

    fun getPoi(id: Int): PointObjectFull? {
        val db = db ?: return null
        try {
            db.rawQuery("select id, type, lon, lat, name, description, url, fotourl, parm1, parm2, parm3, parm4, parm5, parm6, parm7, parm8, parm9, parm10 from points where id = ?",
                arrayOf(id.toString())).use { c ->
                if (c.moveToFirst()) return pointOf(c)
            }
        } catch (e: Exception) {
            LazyLogger.error(this, PoiCursorErrorMessage(e))
        }
        // Null covers no database, no row with that id, an unknown point type and a failed query.
        return null
    }

    /**
     * The cursor must have the column order of getPoi's select (id, type, lon, lat, name,
     * description, url, fotourl, parm1..parm10); objectsNear uses the same list.
     */
    private fun pointOf(c: Cursor): PointObjectFull? {
        val type = c.getInt(1)
        // Points whose type is not in poiTypes give null and are dropped by callers.
        val pointType = poiTypes.firstOrNull { it.type == type } ?: return null
        fun s(i: Int) = c.getString(i) ?: ""
        return PointObjectFull(c.getInt(0), PointF(c.getFloat(2), c.getFloat(3)), pointType, s(4), s(5), s(6), s(7),
            s(8), s(9), s(10), s(11), s(12), s(13), s(14), s(15), s(16), s(17), this)
    }

    /**
     * The shown points (PointObject) and lines (Candidate of one part, the whole line) of a visible
     * layer within d degrees of lonLat, for the map to draw.
     */
    fun objectsIn(lonLat: PointF, d: Float): List<Any> {
        val db = db ?: return emptyList()
        if (!isVisible) return emptyList()
        val found = ArrayList<Any>()
        try {
            db.rawQuery("select id, type, lon, lat from points where lon between ? and ? and lat between ? and ?",
                arrayOf((lonLat.x - d).toString(), (lonLat.x + d).toString(), (lonLat.y - d).toString(), (lonLat.y + d).toString())).use { c ->
                while (c.moveToNext()) {
                    // Rows of unknown or hidden types are skipped.
                    val pointType = poiTypes.firstOrNull { it.type == c.getInt(1) && it.isShow } ?: continue
                    found += PointObject(c.getInt(0), PointF(c.getFloat(2), c.getFloat(3)), pointType, null, this)
                }
            }
        } catch (e: Exception) {
            LazyLogger.error(this, PointLoadErrorMessage(e))
        }
        // The empty filter lets every line type through the query; hidden types are dropped below.
        // Lines are matched only by their bounding box, with no check on vertex distance.
        for (line in linesNear(lonLat, "", d)) {
            val lineType = lineTypes.firstOrNull { it.type == line.type && it.isShow } ?: continue
            // The whole line is a single part here, unlike the two parts findLineNear builds
            // around a vertex.
            found += Candidate(listOf(line.coords), lineType, this, line.routeId, line.etappeId)
        }
        return found
    }

    /**
     * The shown points and lines of a visible layer within maxDistMeters of lonLat, nearest
     * first: PointObjectFull for points, RouteObject (at the nearest vertex) for lines.
     */
    fun objectsNear(lonLat: PointF, maxDistMeters: Float): List<Any> {
        val db = db ?: return emptyList()
        if (!isVisible) return emptyList()
        val found = ArrayList<Pair<Float, Any>>()
        // about 111 km per degree of latitude; longitude degrees are shorter, so the box is wide enough
        val d = maxDistMeters / 111000f / kotlin.math.cos(Math.toRadians(lonLat.y.toDouble())).toFloat()
        try {
            db.rawQuery("select id, type, lon, lat, name, description, url, fotourl, parm1, parm2, parm3, parm4, parm5, parm6, parm7, parm8, parm9, parm10 from points where lon between ? and ? and lat between ? and ?",
                arrayOf((lonLat.x - d).toString(), (lonLat.x + d).toString(), (lonLat.y - d).toString(), (lonLat.y + d).toString())).use { c ->
                while (c.moveToNext()) {
                    val point = pointOf(c) ?: continue
                    // pointOf already skips unknown types; this skips known types that are hidden.
                    if (!point.pointType.isShow) continue
                    val meters = GeoUtils.distanceMeters(point.coor, lonLat)
                    // The square box is narrowed to a real circle in meters.
                    if (meters <= maxDistMeters) found += meters to point
                }
            }
        } catch (e: Exception) {
            LazyLogger.error(this, PointLoadErrorMessage(e))
        }
        for (line in linesNear(lonLat, "", d)) {
            val lineType = lineTypes.firstOrNull { it.type == line.type } ?: continue
            if (!lineType.isShow) continue
            // The line is placed at its vertex nearest in meters; segments between vertices are
            // not measured.
            val nearest = line.coords.minByOrNull { GeoUtils.distanceMeters(it, lonLat) } ?: continue
            val meters = GeoUtils.distanceMeters(nearest, lonLat)
            if (meters > maxDistMeters) continue
            try {
                // Text fields come from a second query per line, since linesNear reads only ids,
                // types and coords.
                db.rawQuery("select name, description, url, fotourl, parm1, parm2, parm3 from lines where id = ?", arrayOf(line.id.toString())).use { c ->
                    if (c.moveToFirst()) {
                        fun s(i: Int) = c.getString(i) ?: ""
                        found += meters to RouteObject(line.id, line.type, nearest, lineType, s(0), s(1), lineType.icon, s(2), s(3), s(4), s(5), s(6), this)
                    }
                }
            } catch (e: Exception) {
                LazyLogger.error(this, RouteLoadErrorMessage(e))
            }
        }
        // Sorting by meters puts points and lines in one nearest-first list; the distances are
        // then dropped.
        return found.sortedBy { it.first }.map { it.second }
    }
}
