package com.ralsaria.mapslibrary

import app.map.data.LazyLogger
import app.map.data.R.string as AppStrings
import java.io.File

/**
 * Downloads the offline map data for the map centre: every database the map definition lists
 * under db_downloads whose box holds the centre is fetched from the map server into the import
 * folder, with its progress in the message bar. A map-object layer already open on such a
 * database is reloaded when it arrives.
 */
class MapDataLoader(private val mapView: MapView, private val importDir: File) : MapDownloader.DownloadListener {

    private val entries = HashMap<String, DbDownloadEntry>()

    fun load() {
        val center = mapView.center
        val found = mapView.level.mapType.db_downloads?.values?.flatten()?.filter {
            center.x >= it.minLon && center.x <= it.maxLon && center.y >= it.minLat && center.y <= it.maxLat
        } ?: emptyList()
        if (found.isEmpty()) {
            mapView.showMessageBarText(mapView.context.getString(AppStrings.noOfflineData), 4000L)
            return
        }
        for (entry in found) {
            val url = mapView.mapServer + entry.db
            entries[url] = entry
            LazyLogger.info(this) { "Downloading offline data ${entry.db} (${entry.size})" }
            mapView.showMessageBarText("${entry.title} (${entry.size})")
            MapDownloader.enqueue(MapDownloader.Download(url, File(importDir, entry.db).absolutePath, this))
        }
    }

    override fun onDownloadProgress(progress: Long?, total: Long, url: String) {
        val entry = entries[url] ?: return
        if (progress != null && total > 0) {
            mapView.showMessageBarText("${entry.title} ${progress * 100 / total}%")
        }
    }

    override fun onDownloadFinished(download: MapDownloader.Download) {
        val entry = entries.remove(download.url) ?: return
        mapView.mapObjectsList[entry.db]?.reload()
        if (entries.isEmpty()) {
            mapView.showMessageBarText(entry.msg ?: mapView.context.getString(AppStrings.downloadsDone), 4000L)
        }
    }

    override fun onDownloadFailed(download: MapDownloader.Download) {
        val entry = entries.remove(download.url) ?: return
        LazyLogger.warn(this) { "Offline data ${entry.db} not downloaded" }
        if (entries.isEmpty()) {
            mapView.showMessageBarText(mapView.context.getString(AppStrings.downloadsDone), 4000L)
        }
    }
}
