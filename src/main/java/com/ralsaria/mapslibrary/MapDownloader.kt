package com.ralsaria.mapslibrary

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import app.map.data.LazyLogger
import app.map.data.R.string as AppStrings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.Executors

/**
 * The download queue of the map: every file the map fetches (tiles, DHM and SRTM tiles, sheet
 * lists, refreshment lists, map-object databases) goes through here. A download is written to a
 * temporary file beside its path and renamed when complete; its listener is called on the main
 * thread. The system property "mapserver.url" (e.g. "http://127.0.0.1:8089/"), when set, replaces
 * the scheme and host of every address, so one server stands in for all map servers; unset, the
 * addresses are used as they are.
 */
object MapDownloader {

    enum class ConnectionType { WIFI, MOBILE, NONE }

    interface DownloadListener {
        fun onDownloadProgress(progress: Long?, total: Long, url: String)
        fun onDownloadFinished(download: Download)
        fun onDownloadFailed(download: Download)
    }

    /**
     * isWasm marks LGL/BEV tiles in a non-png format, which the map server sends encoded; every
     * download is stored as it comes.
     */
    class Download @JvmOverloads constructor(
        val url: String,
        val path: String,
        val listener: DownloadListener?,
        val isWasm: Boolean = false
    ) {
        // counted downloads are the ones the delegate allows and is told about when done
        var isMustBeCounted = false

        override fun toString(): String {
            return "Download(url=$url, path=$path, isWasm=$isWasm, isMustBeCounted=$isMustBeCounted)"
        }
    }

    lateinit var mapView: MapView

    private val queued = Collections.synchronizedMap(LinkedHashMap<String, Download>())
    private val cancelledUrls: MutableCollection<String> = Collections.synchronizedSet(HashSet<String>())
    private val executor = Executors.newFixedThreadPool(4)
    private val mainHandler = Handler(Looper.getMainLooper())

    fun getCancelledUrls(): MutableCollection<String> = cancelledUrls

    fun isQueued(download: Download): Boolean = queued.containsKey(download.path)

    /**
     * Queues the download unless one for the same path is waiting already. Returns true when
     * nothing new was queued, false when the download was queued now.
     */
    fun enqueue(download: Download): Boolean {
        if (queued.putIfAbsent(download.path, download) != null) {
            return true
        }
        cancelledUrls.remove(download.url)
        executor.execute { run(download) }
        return false
    }

    private fun serverUrl(url: String): String {
        val server = System.getProperty("mapserver.url") ?: return url
        val start = url.indexOf("://")
        if (start < 0) return url
        val pathStart = url.indexOf('/', start + 3)
        return server.trimEnd('/') + if (pathStart < 0) "/" else url.substring(pathStart)
    }

    private fun run(download: Download) {
        val target = File(download.path)
        val temp = File(download.path + ".part")
        var ok = false
        try {
            target.parentFile?.mkdirs()
            val connection = URL(serverUrl(download.url)).openConnection() as HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            try {
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val total = connection.contentLengthLong
                    var done = 0L
                    var cancelled = false
                    connection.inputStream.use { input ->
                        temp.outputStream().use { output ->
                            val buffer = ByteArray(16384)
                            while (true) {
                                if (cancelledUrls.contains(download.url)) {
                                    cancelled = true
                                    break
                                }
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                done += n
                                val progress = done
                                mainHandler.post { download.listener?.onDownloadProgress(progress, total, download.url) }
                            }
                        }
                    }
                    if (cancelled) {
                        // a cancelled download ends quietly, without a callback
                        temp.delete()
                        queued.remove(download.path)
                        LazyLogger.info(this) { "Download cancelled: ${download.url}" }
                        return
                    }
                    target.delete()
                    ok = temp.renameTo(target)
                } else {
                    LazyLogger.warn(this) { "Download of ${download.url} answered ${connection.responseCode}" }
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            LazyLogger.warn(this) { "Download of ${download.url} failed: ${e.message}" }
        }
        if (!ok) temp.delete()
        mainHandler.post {
            queued.remove(download.path)
            if (ok) download.listener?.onDownloadFinished(download) else download.listener?.onDownloadFailed(download)
        }
    }

    fun getNetworkType(context: Context): ConnectionType {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return ConnectionType.NONE
        val caps = cm.getNetworkCapabilities(network) ?: return ConnectionType.MOBILE
        return if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            ConnectionType.WIFI else ConnectionType.MOBILE
    }

    /**
     * True when there is a network connection; otherwise showMessage tells the user in the
     * message bar.
     */
    fun checkNetworkActivated(showMessage: Boolean): Boolean {
        if (getNetworkType(mapView.context) != ConnectionType.NONE) return true
        if (showMessage) mapView.showMessageBarText(mapView.context.getString(AppStrings.noNetwork))
        return false
    }

    /**
     * True when there is a network and it may be used: always on Wi-Fi, on mobile data only when
     * the mobile-data setting is "0" (allowed).
     */
    @JvmOverloads
    fun checkNetworkAllowed(showMessage: Boolean = false): Boolean {
        if (!checkNetworkActivated(showMessage)) return false
        if (getNetworkType(mapView.context) == ConnectionType.WIFI) return true
        val key = mapView.context.getString(AppStrings.key_mobile_data)
        if (mapView.sharedPref.getString(key, "0") == "0") return true
        if (showMessage) mapView.showMessageBarText(mapView.context.getString(AppStrings.mobileDataNotAllowed))
        return false
    }

    fun canDownload(): Boolean = checkNetworkAllowed(false)
}
