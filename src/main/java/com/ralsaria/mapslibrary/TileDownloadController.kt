package com.ralsaria.mapslibrary

import android.graphics.PointF
import app.gpx.Track
import app.map.data.R.string as AppStrings
import app.map.data.LazyLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.math.floor

/**
 * Counts queued tiles across every zoom level of one request and shows progress in the map's
 * message bar as the MapDownloader callbacks arrive.
 */
class TileDownloadController(val mapView: MapView) : MapDownloader.DownloadListener {

    private val zoomRange = mapView.zoomRange
    private val levels = mapView.levels
    private val tileHandler = mapView.tileHandler
    private val projection = mapView.projection
    /**
     * Loops run on the main thread, so the message bar can be updated directly; SupervisorJob
     * keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var tilesToDownload = 0 // this file download is initiated for how many tiles (different zoom are included
    private var tilesDownloaded = 0 // how many tiles have been downloaded since?
    private var pendingTiles = 0 // how many tiles have to be downlaoded for this file
    private var tilesExisting = 0 // files already in cache
    private lateinit var centerPos: PointF // center of the area to download

    private fun zoomAllLevels(circleRadiusMeters: Float) {
        // Do this for all zoom levels that are part of the zoomRange
        for (zoomLevel in zoomRange) {
            // Throws if zoomRange holds a level with no entry in levels.
            val desc = levels[zoomLevel.toString()]!!
            loadZoomLevel(circleRadiusMeters, desc)
        }
    }

    private fun loadZoomLevel(circleRadiusMeters: Float, desc: ZoomLevelDesc) {
        // Get some metrics
        val tilematrix = desc.tilematrix
        val layerName = desc.layerName
        val format = desc.format
        val x0 = desc.x0
        val y0 = desc.y0
        val tileSizeMeters = desc.tileMeters

        // Use the center position as starting point for the downloads
        val centerTile = GeoUtils.lonLatToTile(centerPos, projection, desc)
        val centerTileX = floor(centerTile.x).toInt()
        val centerTileY = floor(centerTile.y).toInt()
        // Tiles per side; radius 500 with tiles of 200 m gives 2, and a radius smaller than one
        // tile gives 0, raised to 1 below.
        var nrOfTilesInEachDirection = floor(circleRadiusMeters / tileSizeMeters).toInt()
        if (nrOfTilesInEachDirection == 0) nrOfTilesInEachDirection = 1 // Always (least) 3x3 tiles around center
        LazyLogger.debug(this) { "${desc.mapScale}: NrOfTilesInEachDirection = $nrOfTilesInEachDirection" }
        // Loop to spread over x,y
        for (xoffset in -nrOfTilesInEachDirection..nrOfTilesInEachDirection) {
            for (yoffset in -nrOfTilesInEachDirection..nrOfTilesInEachDirection) {
                // A true return counts the tile as already cached, false as queued for download.
                if (tileHandler.queueDownload(
                        centerTileX + xoffset,
                        centerTileY + yoffset,
                        tilematrix,
                        x0.toInt(),
                        y0.toInt(),
                        tileSizeMeters.toInt(),
                        layerName,
                        format,
                        projection,
                        desc,
                        desc.time,
                        this
                    )
                ) {
                    tilesExisting++
                } else tilesToDownload++
            }
        }
        // The counter is not reset per level, so this fires only while nothing has been queued
        // since the last reset.
        if (tilesToDownload == 0) {
            // nothing to download: show the message right away
            val msg = mapView.context.getString(AppStrings.downloadsDone)
            mapView.showMessageBarText(msg, 4000)
        }
    }

    fun downloadAround(center: PointF, circleRadiusMeters: Int, allZoomLevels: Boolean = false) {
        if (!MapDownloader.checkNetworkActivated(true)) return

        // Reset some statistic info
        tilesToDownload = 0 // this file download is initiated for how many tiles (different zoom are included
        tilesDownloaded = 0 // how many tiles have been downloaded since?
        pendingTiles = 0 // how many tiles have to be downlaoded for this file
        tilesExisting = 0 // files already in cache

        // Must be set before launching; loadZoomLevel reads it, and reading it before any
        // assignment throws.
        centerPos = center

        if (allZoomLevels) {
            scope.launch {
                zoomAllLevels(circleRadiusMeters.toFloat())
            }
        } else {
            scope.launch {
                loadZoomLevel(circleRadiusMeters.toFloat(), mapView.level)
            }
        }
    }

    fun downloadTrack(track: Track) {

        // Reset some statistic info
        tilesToDownload = 0 // this file download is initiated for how many tiles (different zoom are included
        tilesDownloaded = 0 // how many tiles have been downloaded since?
        pendingTiles = 0 // how many tiles have to be downlaoded for this file
        tilesExisting = 0 // files already in cache

        // Track is a polyline that is 1D
        scope.launch {
            for (tkpt in track.trackpoints) {
                // Each track point becomes a 500 m circle on every zoom level, all adding to the
                // same counters.
                centerPos = tkpt.coor
                zoomAllLevels(500f) // circle with radius 500m
            }
        }
    }

    // ******************************************************** DOWNLOAD CALLBACK

    override fun onDownloadFailed(download: MapDownloader.Download) {
        // Post-decrement: the failed tile leaves the total, while the comparison uses the total
        // before removal.
        val remainingDownloadCount = tilesToDownload--
        if (tilesDownloaded >= remainingDownloadCount - 3) { // we leave some 3 tiles downloaded OK
            val msg = mapView.context.getString(AppStrings.downloadsDone)
            mapView.showMessageBarText(msg, 4000)
        } else {
            // Uses the reduced total; 30 of 40 shows 75%.
            val perc = tilesDownloaded.toDouble() / tilesToDownload * 100.0; val percR = Math.rint(perc)
            mapView.showMessageBarText("${tilesDownloaded} / ${tilesToDownload} (${percR.toInt()}%)")
        }
    }

    override fun onDownloadFinished(download: MapDownloader.Download) {
        tilesDownloaded++
        LazyLogger.info(this) { "Download finished: NrOfTilesDownloaded = $tilesDownloaded NrOfTilesToDownload = $tilesToDownload NrOfTilesExisting = $tilesExisting" }

        // Notifies the delegate per counted download, independent of the progress message below.
        if (download.isMustBeCounted) mapView.delegate.onTileDownloadsDone()

        // Total 50 shows the done message from 48 downloads on.
        if (tilesDownloaded >= tilesToDownload - 2) { // we leave some 2 tiles open
            val msg = mapView.context.getString(AppStrings.downloadsDone)
            mapView.showMessageBarText(msg, 4000)
        } else {  // update our status-line
            val perc = tilesDownloaded.toDouble() / tilesToDownload * 100.0
            val percR = Math.rint(perc)
            mapView.showMessageBarText("$tilesDownloaded / $tilesToDownload (${percR.toInt()}%)")
        }
    }

    override fun onDownloadProgress(progress: Long?, total: Long, url: String) {
        // do nothing
    }
}
