/*
 * Looks up terrain heights from square grid tiles addressed by projected x/y coordinates,
 * interpolating between four stored samples. A lookup whose tile is not in memory returns 0 and
 * calls downloadTile. That either loads the stored tile file on the IO dispatcher or, if there is
 * none and the network is allowed, queues it with MapDownloader. downloadCallback then lets
 * callers repeat the lookup. pendingDownloads links both paths so a tile key has one request open
 * at a time. Points outside the bounds yield -1 or, as fallback, an SRTM height.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF
import app.map.data.R.string as AppStrings
import app.map.data.LazyLogger
import app.map.data.StoragePaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

object DhmElevation : MapDownloader.DownloadListener {

    private var baseUrl : String = "https://dhm-tiles.example/DHM/"
    /**
     * Tile key and file name, built from the tile's west edge x and north edge y.
     */
    private var tileNamePattern = "{mx}_{my}"
    /**
     * Covered area, in the same projected units as lookup coordinates.
     */
    private var minX : Float = 0f
    private var maxX : Float = 700000f
    private var minY : Float = 5100000f
    private var maxY : Float = 5500000f
    /**
     * With one sample every cellSize units, a tile holds 400 by 400 samples of two bytes each.
     */
    private var tileWidth = 10000
    private var tileHeight = 10000
    private var cellSize = 25
    var mapType : MapView.Projection = MapView.Projection.BEV

    // Tiles are stored on the IO dispatcher while lookups run on the main thread and the router's.
    private var tileCache = ConcurrentHashMap<String, CharArray>()
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Invoked after a stored tile is cached (on the main thread) and after a finished download, so
     * lookups that returned 0 can be repeated.
     */
    var downloadCallback : ()->Unit = { }

    private val pendingDownloads = mutableListOf<String>()

    lateinit var mapView : MapView

    /**
     * Dropped tiles are read again from storage by the next lookup that needs them.
     */
    fun clearCache() {
        LazyLogger.info(this) { "DHM: Clear cache" }
        tileCache.clear()
    }

    fun getAltitude(coor : PointF, asFallback : Boolean = false) : Float {
        try {
            if (isOutOfBounds(coor)) {
                return if (!asFallback) -1f else {
                    SrtmTileCache.getAltitude(coor)
                }
            }
            // Example: x=512345.6, y=5234567.8 give offsetX=2345 and offsetY=5433, so mx=510000,
            // my=5240000, ox=93, oy=217.
            var offsetX = (coor.x - minX).toInt() % tileWidth
            var offsetY = tileHeight - (coor.y - minY).toInt() % tileHeight

            val xAdditionalCells = tileWidth / cellSize
            val yAdditionalCells = tileHeight / cellSize

            var mx = coor.x.toInt() - offsetX
            var my = coor.y.toInt() + offsetY
            var ox = offsetX / cellSize
            var oy = offsetY / cellSize

            // When y lies exactly on a tile boundary, offsetY is tileHeight; the point is moved to
            // row 0 of the tile to the south.
            if (oy == yAdditionalCells) {
                my -= offsetY
                offsetY = 0
                oy = 0
            }

            // save fractional parts of offsets: fx from column ox eastward, fy from row oy southward
            val fx = ((coor.x - (mx + ox * cellSize))) / cellSize
            val fy = (1.0 - ((coor.y - (my - (oy + 1) * cellSize))) / cellSize)

            val key=tileNamePattern.replace("{mx}",mx.toString()).replace("{my}",my.toString())
            if (tileCache.containsKey(key)) {
                val chars = tileCache[key]!!
                // Rows run north to south and each sample takes two chars, so the example reads
                // from index 217*800+186=173786.
                val i = oy * 2 * xAdditionalCells + ox * 2
                if (i+2 > chars.size) {
                    LazyLogger.error(this) { "**** Tile overrun for: ${coor.x} ${coor.y}" }
                    return 0f
                }
                val vLL = (chars[i].code.shl(8) + chars[i+1].code)
                // Neighbours east and south fall back to vLL in the last column or row of a tile.
                val vRL = if (ox < (xAdditionalCells-1)) (chars[i + 2].code.shl(8) + chars[i + 3].code) else vLL
                val vLU = if ( oy < (yAdditionalCells-1)) (chars[i + xAdditionalCells * 2].code.shl(8) + chars[i + xAdditionalCells * 2 + 1].code) else vLL
                val vRU = if (ox < (xAdditionalCells-1) && oy < (yAdditionalCells-1)) (chars[i + xAdditionalCells * 2 + 2].code.shl(8) + chars[i + xAdditionalCells * 2 + 3].code) else vLL

                val vR = ((1.0-fx) * (1.0-fy) * vLL.toFloat() + fx * (1.0-fy) * vRL.toFloat() + (1.0-fx) * fy * vLU.toFloat() + fx * fy * vRU.toFloat())
                // Stored values are ten times the returned height.
                return (vR / 10).toFloat()
            } else {
                downloadTile(key)
            }
        } catch (e: Exception) {
            LazyLogger.error(this) { "Exception while retrieving altitude: ${e.message}" }
        }
        return 0f
    }

    fun isOutOfBounds(coor: PointF): Boolean {
        return coor.x < minX || coor.x > maxX || coor.y < minY || coor.y > maxY
    }

    /**
     * Copies the file one byte per char (0 to 255). getAltitude joins these in big-endian pairs.
     * Reading stops at end of stream or when the array is full.
     */
    private fun readFileChars(file: File): CharArray {
        val fis = FileInputStream(file)
        val len = file.length()
        val chars = CharArray(len.toInt())
        var i = 0
        while (true) {
            val v = fis.read()
            if (v <= -1 || i >= len) break
            chars[i] = v.toChar()
            i++
        }
        fis.close()
        return chars
    }

    private fun downloadTile(key: String) {
        // A key stays pending until its load or download ends, so repeated lookups start no
        // duplicates; a failed or disallowed download leaves it to a later lookup.
        if (pendingDownloads.contains(key)) return
        pendingDownloads.add(key)

        val file = File(StoragePaths.getStoragePath(null) + "/dhm/" + key)
        // A zero-length file counts as missing and is downloaded again.
        if (file.exists() && file.length()>0) {
            coroutineScope.launch {
                LazyLogger.info(this) { "Loading DHM: $key" }
                val tileChars = readFileChars(file)
                tileCache[key] = tileChars
                // The key is released and callers notified only after the tile is in the cache, so
                // a repeated lookup finds it.
                withContext(Dispatchers.Main) {
                    pendingDownloads.remove(key)
                    downloadCallback()
                }
            }
        } else if (MapDownloader.checkNetworkAllowed()) {
            LazyLogger.info(this) { "Downloading DHM: $key" }
            // The finished file is not cached here; the next lookup finds it on disk and loads it
            // through the branch above.
            MapDownloader.enqueue(MapDownloader.Download("${baseUrl}${key}", file.absolutePath, this))
        } else {
            pendingDownloads.remove(key)
        }
    }

    override fun onDownloadProgress(downloaded: Long?, total: Long, url: String) {

    }

    /**
     * Used only for the progress message; the default lies above maxY, so no message shows until
     * these are set.
     */
    var minTrackedX = 9999999f
    var minTrackedY = 9999999f

    override fun onDownloadFinished(download: MapDownloader.Download) {
        LazyLogger.debug(this) { "Downloaded: ${download.url}" }
        // The key is recovered by stripping baseUrl from the URL built in downloadTile.
        pendingDownloads.remove(download.url.replace(baseUrl,""))
        downloadCallback()
        if (minTrackedY <= maxY) {
            val max = maxX - minX
            // Example with the default bounds: 70 by 40 tiles, total 2800; minTrackedX=255000,
            // minTrackedY=5305000 give 25+70*20=1425 tiles, shown as 50.9%.
            val xPerc = ((minTrackedX - minX - 0.5*tileWidth) / tileWidth)
            val yPerc = ((minTrackedY - minY - 0.5*tileHeight) / tileHeight)
            val perc = xPerc + max / tileWidth * yPerc
            val ymax = maxY - minY
            val total = max / tileWidth * (ymax / tileHeight)
            val v = ((perc * 1000 / total).roundToInt() / 10.0f)
            mapView.showMessageBarText("${mapView.context.getString(AppStrings.downloadProgress)} $v%")
        }
    }

    override fun onDownloadFailed(download: MapDownloader.Download) {
        // Releasing the key lets a later lookup request the tile again.
        pendingDownloads.remove(download.url.replace(baseUrl,""))
    }
}
