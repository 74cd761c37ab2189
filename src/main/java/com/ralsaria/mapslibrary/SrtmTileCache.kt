package com.ralsaria.mapslibrary

import android.graphics.PointF
import android.util.Log
import android.util.LruCache
import app.map.data.LazyLogger
import app.map.data.StoragePaths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.math.floor

/*
 * This object manages the storage and download of SRTM tiles. Each tile has resolution of 1 arcsecond over
 * 1° of longitude * 1° of latitude (+N or -S, + E or -W).
 * A complete tile file has 25934402 bytes, each tile is saved to file using following naming scheme:
 * [lat label][lat][lon label][lon].hgt (e.g. N48E016.hgt)
 */
object SrtmTileCache: MapDownloader.DownloadListener {
    private var baseUrl = "https://tiles.example/SRTM/"
    /**
     * The LruCache holds at most 4 entries. Each whole tile can be about 26 MB.
     */
    private val tileCache = LruCache<Int, ByteArray>(4)
    private val fileCache = HashMap<Int, File>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val pendingDownloads = ArrayList<String>()

    // called on the main thread when a tile has become available
    var messageProvider: (()-> Unit)? = null

    private var cacheEnabled = false

    fun setCacheEnabled(enabled: Boolean) {
        cacheEnabled = enabled
        if (!enabled) {
            // Disabling the cache drops the loaded tiles and frees their memory.
            tileCache.evictAll()
        }
    }

    // Starts the download of the named tile unless it is already present or pending
    private fun ensureTile(name: String) {
        // The name stays listed until the download ends, so the same tile is not enqueued twice
        // meanwhile; a failed or disallowed download leaves it to a later lookup.
        if (pendingDownloads.contains(name)) return
        pendingDownloads += name
        val file = File(StoragePaths.getStoragePath(null) + "/srtm/" + name)
        if (file.exists() && file.length() > 0) {
            pendingDownloads.remove(name)
            // tell viewer to get updated message from listener (if configured)
            if (messageProvider != null) {
                // The callback is switched to the main thread, because downloads and file checks
                // may finish off it.
                scope.launch {
                    withContext(Dispatchers.Main) {
                        messageProvider?.invoke()
                    }
                }
            }
        } else {
            if (MapDownloader.canDownload()) {
                Log.d("SRTM", "Downloading SRTM tile: $name")
                MapDownloader.enqueue(MapDownloader.Download(
                    url = baseUrl + name,
                    path = file.absolutePath,
                    listener = this
                ))
            } else {
                pendingDownloads.remove(name)
            }
        }
    }

    private fun isOutOfBounds(coor: PointF): Boolean {
        return (coor.x <= -180.0f || coor.x >= +180.0f ||
                coor.y <= -60.0f || coor.y >= +60.0f)
    }

    // read the 2 bytes for specific position from the SRTM file
    private fun readTwoBytes(file: File, offset: Int) : ByteArray? {
        try {
            val raf = RandomAccessFile(file, "r")
            raf.use {
                raf.seek(offset.toLong())
                val bytes = ByteArray(2)
                it.readFully(bytes)

                return bytes
            }
        } catch (e: IOException) {
            Log.d("SRTM", "Error reading file: $e")
            return null
        }
    }

    /**
     * Returns the SRTM altitude at the given coordinate (x = longitude, y = latitude),
     * -1001 if it is not available and -1000 if the tile could not be read.
     */
    fun getAltitude(coor: PointF): Float {
        try {
            if (isOutOfBounds(coor)) {
                return -1001f
            }

            // position inside the tile (one tile per 1 degree of latitude and longitude)
            val minSec: Float = if (coor.x >= 0) {
                coor.x - floor(coor.x)
            } else (
                1.0f - ((-coor.x) - floor(-coor.x))
            )

            // Rounds to the nearest arcsecond column in 0..3600. For example, longitude 16.5 gives
            // 0.5 × 3600 + 0.5 = 1800.5, which becomes column 1800.
            val x = ((minSec * 60.0f * 60.0f) + 0.5f).toInt()

            // rows are counted from the northern edge of the tile
            val minSec2: Float = if (coor.y >= 0) {
                // Rows start at the northern edge. For example, latitude 48.25 gives 1 − 0.25 =
                // 0.75, which is row 2700.
                1.0f - (coor.y - floor(coor.y))
            } else (
                (-coor.y) - floor(-coor.y)
            )

            val y = ((minSec2 * 60.0f * 60.0f) + 0.5f).toInt()

            // resolution 3601 points horizontal x 3601 points vertically, 1 arcsec per row
            val res = 3601
            // Samples are stored row by row with 2 bytes each. For example, row 1 and column 1
            // give 2 × (3601 + 1) = 7204.
            val pos = 2 * (res * y + x)

            if ((pos >= 0) && (pos < res * res * 2)) { // make sure position is within range
                val data: ByteArray?
                // The tile's south-west corner, as the file name below counts it (S01 for -0.5).
                val lat = if (coor.y >= 0) coor.y.toInt() else -(-coor.y + 1).toInt()
                val lng = if (coor.x >= 0) coor.x.toInt() else -(-coor.x + 1).toInt()
                // lng + 360 lies between 180 and 539, so different (lat, lng) pairs always give
                // different keys.
                val key = (lat + 180) * 1000 + (lng + 360)
                data =  if (cacheEnabled) tileCache[key] else null
                if ((data != null) && (pos + 1 < data.size)) {
                    val topByte = data[pos].toInt() and 0xFF
                    val bottomByte = data[pos + 1].toInt() and 0xFF
                    // Samples are big-endian. toShort restores the sign, so bytes 0xFF 0xFE give
                    // −2.
                    return ((topByte shl 8) + bottomByte).toShort().toFloat()
                } else { // need to download the file first, this will be shown on next screen refresh
                    // filename e.g. N48E016.hgt
                    // get lat and lng as integer string, 2 digits for lat, 3 digits for lng
                    val tileFile = fileCache.getOrPut(key) {
                        val latLabel = if (coor.y >= 0) "N${String.format("%02d",coor.y.toInt())}" else
                            "S${String.format("%02d",(-coor.y + 1).toInt())}"
                        val lngLabel = if (coor.x >= 0) "E${String.format("%03d",coor.x.toInt())}" else
                            "W${String.format("%03d",(-coor.x + 1).toInt())}"

                        // file name
                        val name = StoragePaths.getStoragePath(null) + "/srtm/$latLabel$lngLabel.hgt"
                        val file = File(name)
                        Log.d("SRTM", "Cached File object for SRTM tile ${file.name}")
                        file
                    }

                    // With the cache enabled, the whole tile is read once. Otherwise, each call
                    // reads only two bytes from the file.
                    if (cacheEnabled && tileFile.exists()) {
                        try {
                            val newData = tileFile.readBytes()
                            tileCache.put(key, newData) // store full tile to cache, ready for subsequent access
                            Log.d("SRTM", "Loaded SRTM tile ${tileFile.name} from file into cache using key $key")
                            return if (pos + 1 < newData.size) {
                                val topByte = newData[pos].toInt() and 0xFF
                                val bottomByte = newData[pos + 1].toInt() and 0xFF
                                ((topByte shl 8) + bottomByte).toShort().toFloat()
                            } else {
                                Log.e("SRTM", "**** failed to read SRTM data from cache {file.name} at pos $pos")
                                -1001f
                            }
                        } catch (e: IOException) {
                            Log.d("SRTM", "failed to read from file-cache")
                            return -1000f
                        }
                    }
                    // A missing tile returns −1001 now. The value appears on a later refresh,
                    // after the download completes.
                    if (!tileFile.exists()) {
                        ensureTile(tileFile.name)
                        return -1001f
                    } else {
                        val bytes = readTwoBytes(tileFile, pos)
                        if ((bytes != null) && (bytes.size == 2)) {
                            val topByte = bytes[0].toInt() and 0xFF
                            val bottomByte = bytes[1].toInt() and 0xFF
                            return ((topByte shl 8) + bottomByte).toShort().toFloat()
                        } else {
                            Log.e("SRTM", "Failed to read 2 bytes from file!")
                            return -1000f
                        }
                    }
                }
            } else {
                Log.e("SRTM", "**** SRTM pos outside range!")
                return -1001f
            }
        } catch (e: Exception) {
            // Any other exception is logged and ends in the −1001 return below.
            LazyLogger.log(this) { "Exception while retrieving altitude SRTM: " + e.message }
        }

        return -1001f
    }

    override fun onDownloadFailed(download: MapDownloader.Download) {
        Log.d("SRTM", "**** SRTM download failed: ${download.url}")
        pendingDownloads.remove(download.url.replace(baseUrl, ""))
    }

    override fun onDownloadFinished(download: MapDownloader.Download) {
        // Stripping baseUrl gives back the same name that ensureTile added.
        pendingDownloads.remove(download.url.replace(baseUrl, ""))
        Log.d("SRTM", "Downloaded and saved SRTM tile ${download.url}")
        // make sure file size seems correct, else delete it
        val f = File(download.path)
        // A complete tile holds 3601 × 3601 samples of 2 bytes, so 12967201 × 2 = 25934402 bytes.
        // A shorter file is deleted, so the next lookup finds no file and requests the tile again.
        if (f.length() < 25934402) {
            f.delete()
            Log.e("SRTM", "*** got invalid SRTM file of size ${f.length()} for ${download.url}")
        } else // tile completely downloaded, ready for subsequent access. tell viewer to get updated message from listener if provided
            if (messageProvider != null) {
                scope.launch {
                    withContext(Dispatchers.Main) {
                        messageProvider?.invoke()
                    }
                }
            }
    }

    override fun onDownloadProgress(progress: Long?, total: Long, url: String) {
        // progress is not tracked
    }
}
