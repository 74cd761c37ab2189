/*
 * Refreshes cached map tiles that are older than published update areas. downloadUpdateFiles
 * queues one CSV per zoom level through MapDownloader. This class listens for both those downloads
 * and the later tile downloads, and tells them apart by whether the target path contains
 * "updates". Once every CSV has finished or failed, loadUpdatesFromCsv parses the files into the
 * refreshments list and starts downloadOutdatedTiles on an IO coroutine, which walks the cached
 * tile folders and queues each tile that lies in a newer area. The counters are shared between
 * that walk and the download callbacks, and they drive the message bar progress.
 */
package com.ralsaria.mapslibrary

import android.util.Log
import app.map.data.R.string as AppStrings
import app.map.data.LazyLogger
import app.map.data.StoragePaths
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Loads refreshment files and performs delta updates on existing tiles
 */
class RefreshmentUpdater(val mapView: MapView, private val basePath: String) : MapDownloader.DownloadListener {

    /**
     * One update area: x runs from x0 to x1 and y from y1 to y0, in the same units as the level's
     * origin and tileMeters. It also holds a date in epoch milliseconds and the zoom level whose
     * CSV it came from. actualizationYear stays 0 when the line has only seven fields.
     */
    data class Refreshment(var x0: Int = 0, var y0: Int = 0, var x1: Int = 0, var y1: Int = 0, var timestamp: Long = 0, var actualizationYear: Int = 0, var zoomLevel: Int = 0)

    /**
     * Counts CSV downloads that have finished or failed. Loading starts when it equals the number
     * of zoom levels, and only downloadUpdateFiles resets it.
     */
    private var updatesDone = 0
    /**
     * Reset at the start of each scan. Tiles that need no update count as downloaded at once, so
     * downloaded plus failed reaches totalTiles only after every queued tile has reported back.
     */
    private var totalTiles = 0
    private var downloadedTiles = 0
    private var failedTiles = 0
    /**
     * The SupervisorJob keeps one failing scan from cancelling the scope for later scans.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val refreshments = ArrayList<Refreshment>()

    /**
     * Returns the exception text instead of throwing, so a bad value only spoils a log line.
     */
    private fun formatDate(millis: Long): String {
        try {
            val sdf = SimpleDateFormat("dd.MM.yyyy - HH:mm")
            return sdf.format(Date(millis))
        } catch (e: Exception) {
            return e.toString()
        }
    }

    private fun loadUpdatesFromCsv() {
        // Cleared first so a reload does not repeat areas from an earlier run.
        refreshments.clear()
        for (zoom in mapView.zoomRange) {
            val level = mapView.levels[zoom.toString()]!!
            val path = "$basePath/updates/" + level.layerName + ".csv"
            val file = File(path)
            // A level whose CSV did not arrive has no file here and is skipped, while the other
            // levels still load.
            if (file.exists()) {
                var reader: BufferedReader? = null
                var stream: FileInputStream? = null
                try {
                    stream = FileInputStream(path)
                    reader = BufferedReader(InputStreamReader(stream))
                    // An empty file yields null here and adds nothing.
                    reader.readLine()?.let { line ->
                        var line = line
                        while (line != null) {
                            // Lines containing "X" and lines shorter than two characters are
                            // skipped without parsing.
                            if (!line.contains("X") && line.length >= 2) {
                                val chunks = line.split(Regex(","))
                                if (chunks.size < 7) {
                                    Log.v("smma", "MapUpdate ignoring invalid line:$line")
                                    line = reader.readLine()
                                    continue
                                }
                                LazyLogger.debug(this) { "Line: $line" }
                                val r = Refreshment()
                                // Format: x0,y0,x1,y1,Tag,Monat,Jahr[,Aktualisierungsjahr]
                                r.x0 = chunks[0].toInt()
                                r.y0 = chunks[1].toInt()
                                r.x1 = chunks[2].toInt()
                                r.y1 = chunks[3].toInt()
                                val day = chunks[4].toInt()
                                // CSV months start at 1, but GregorianCalendar months start at 0.
                                // For example, fields 5,3,2021 give day 5 and month index 2, which
                                // is 5 March 2021 at local midnight.
                                val month = chunks[5].toInt() - 1
                                val year = chunks[6].toInt()
                                r.timestamp = GregorianCalendar(year, month, day).timeInMillis
                                LazyLogger.debug(this) { "Timestamp: ${formatDate(r.timestamp)}" }
                                if (chunks.size == 8) {
                                    r.actualizationYear = chunks[7].toInt()
                                }
                                r.zoomLevel = zoom
                                refreshments.add(r)
                            }
                            line = reader.readLine()
                        }
                    }
                } catch (e: FileNotFoundException) {
                    Log.e("Db", "File not found: $e")
                } catch (e: IOException) {
                    Log.e("Db", "I/O error: $e")
                } catch (e: NumberFormatException) {
                    // A non-numeric field stops reading the rest of this file. Areas already added
                    // from it are kept, and the loop goes on with the next level.
                    Log.e("Db", "Number format error: $e")
                } finally {
                    // Runs in finally, so the file is closed on every error path as well.
                    try {
                        reader?.close()
                        stream?.close()
                    } catch (e: IOException) {
                        Log.d("Db", "failed to close: $e")
                    }
                }
            }
        }

        LazyLogger.debug(this) { "Aktualisierungsbereiche: Added ${refreshments.size} Refreshments" }

        // Re-download outdated tiles in the background
        scope.launch { downloadOutdatedTiles() }
    }

    private fun showProgress(finished: Boolean) {
        // Rounded share of finished tiles: 3 of 8 gives 37.5, which rounds to 38. With totalTiles
        // at 0 the division gives NaN, which converts to 0.
        val percent: Int = Math.rint(downloadedTiles.toDouble() / totalTiles * 100.0).toInt()
        // The completion message needs both the finished flag and every counted tile accounted
        // for. Otherwise the "done / total (percent%)" text is shown, even when finished is true.
        if (finished && downloadedTiles + failedTiles == totalTiles) {
            mapView.showMessageBarText(mapView.context.getString(AppStrings.downloadComplete), 4000L)
            LazyLogger.debug(this) { "Downloaded: $downloadedTiles ; Failed: $failedTiles" }
            return
        }
        mapView.showMessageBarText("${downloadedTiles + failedTiles} / $totalTiles ($percent%)")
    }

    private fun downloadOutdatedTiles() {
        var timestamp: Long
        var outdated: Boolean
        totalTiles = 0
        downloadedTiles = 0
        failedTiles = 0

        for (zoom in mapView.zoomRange) {
            val level = mapView.levels[zoom.toString()]!!
            val rfs = refreshments.filter { it.zoomLevel == zoom }
            if (rfs.isNotEmpty()) {
                LazyLogger.info(this) { "$zoom: ${rfs.size}" }
                // Latest date among this level's areas; it is used only for the log line below.
                timestamp = rfs.maxOf { it.timestamp }
                LazyLogger.info(this) { "Latest Timestamp of refreshments for Zoomlevel: ${formatDate(timestamp)}" }

                // Tiles sit in mapDir/layerName/tilematrix/<row>/<col>.<format>. The row folder
                // name and the column file name are the tile indices.
                val dirname = StoragePaths.mapDir(mapView.activity).absolutePath + "/" + level.layerName + "/" + level.tilematrix
                val dir = File(dirname)

                if (dir.exists() && dir.isDirectory) {
                    LazyLogger.debug(this) { "Directory ${level.layerName} last modified: ${formatDate(dir.lastModified())}" }
                    val row = dir.list()
                    if (row != null) {
                        for (r in row) {
                            val rowdir = File("${dir.absolutePath}/$r")
                            if (rowdir.isDirectory) {
                                val col = rowdir.list()
                                if (col != null) {
                                    for (c in col) {
                                        totalTiles++
                                        val colName = c.replace(".${level.format}", "")
                                        // Position from the indices: with x0 100000, tileMeters
                                        // 500 and row folder "3", deltaX is 101500. Y counts down
                                        // from y0, so with y0 500000 and column "2", deltaY is
                                        // 499000.
                                        val deltaX = level.x0.toInt() + r.toInt() * level.tileMeters.toInt()
                                        val deltaY = level.y0.toInt() - colName.toInt() * level.tileMeters.toInt()

                                        outdated = false
                                        for (refreshment in rfs) {
                                            // The y range runs from y1 up to y0, so a tile can
                                            // match only when y1 is the smaller value. The
                                            // outdated flag queues a tile at most once, even when
                                            // several areas overlap it.
                                            if (!outdated && (deltaX in refreshment.x0..refreshment.x1) && (deltaY in refreshment.y1..refreshment.y0)) {
                                                val path = "${rowdir.absolutePath}/$c"
                                                val f = File(path)
                                                // Queued only if the file was last modified before
                                                // the area's date; a tile refreshed after that date
                                                // is left alone.
                                                if (f.lastModified() < refreshment.timestamp) {
                                                    val url = mapView.tileHandler.buildTileUrl(r.toInt(), colName.toInt(), level.tilematrix, deltaX, deltaY, level.layerName, level.format, level.time)

                                                    // The LGL and BEV projections set isWasm on the
                                                    // download.
                                                    val wasm = (mapView.projection == MapView.Projection.LGL || mapView.projection == MapView.Projection.BEV)
                                                    val download = MapDownloader.Download(url, path, listener = this, isWasm = wasm)
                                                    LazyLogger.debug(this) { "Updating tile: $download" }
                                                    MapDownloader.enqueue(download)
                                                    outdated = true
                                                }
                                            }
                                        }
                                        // A tile that was not queued counts as done at once, so
                                        // the progress total can be reached.
                                        if (!outdated) {
                                            downloadedTiles++
                                        }
                                        showProgress(false)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Shows completion only if no queued tile is still pending; otherwise the last tile
        // callback shows it.
        showProgress(true)
    }

    /**
     * Startet den Download der Refreshment Files
     */
    fun downloadUpdateFiles() {
        val levels = mapView.levels
        val zoomRange = mapView.zoomRange

        // Reset before queuing so the count covers only this round of CSV downloads.
        updatesDone = 0
        val dirPath = "$basePath/updates/"
        File(dirPath).mkdirs()

        for (zoom in zoomRange) {
            val level = levels[zoom.toString()]!!
            // Each level in zoomRange needs a level entry and an updateURL. A missing one throws
            // here and stops queuing the remaining levels.
            val url = level.updateURL!!
            // Saved as <layerName>.csv, the name loadUpdatesFromCsv reads back.
            val path = "$dirPath" + level.layerName + ".csv"
            val d = MapDownloader.Download(url, path, this)
            MapDownloader.enqueue(d)
        }
    }

    override fun onDownloadFailed(download: MapDownloader.Download) {
        // A failed or missing CSV still counts toward updatesDone, so loading goes ahead with
        // whichever files arrived.
        if (download.path.contains("updates")) {
            updatesDone++
            LazyLogger.debug(this) { "Downloaded Aktualisierungsbereich failed or not existing: ${download.url} - $updatesDone/${mapView.zoomRange.size}" }
            if (updatesDone == mapView.zoomRange.size) {
                LazyLogger.info(this) { "Finished downloading Aktualisierungsbereiche" }
                loadUpdatesFromCsv()
            }
        } else {
            // Failed tiles count toward completion, so the complete message can appear despite
            // failures; the log line then shows both counts.
            failedTiles++
            showProgress(true)
        }
    }

    override fun onDownloadProgress(progress: Long?, total: Long, url: String) {
    }

    override fun onDownloadFinished(download: MapDownloader.Download) {
        // Same counting as onDownloadFailed: whichever CSV reports last, finished or failed,
        // starts the load.
        if (download.path.contains("updates")) {
            updatesDone++
            LazyLogger.debug(this) { "Downloaded Aktualisierungsbereich: ${download.url} - $updatesDone/${mapView.zoomRange.size}" }
            if (updatesDone == mapView.zoomRange.size) {
                LazyLogger.info(this) { "Finished downloading Aktualisierungsbereiche" }
                loadUpdatesFromCsv()
            }
        } else {
            // Each refreshed tile moves the progress text forward, and the last one shows the
            // complete message.
            downloadedTiles++
            showProgress(true)
        }
    }

}
