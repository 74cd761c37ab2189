package com.ralsaria.mapslibrary

import android.content.Intent
import android.graphics.PointF
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import app.gpx.ImageUtils
import app.gpx.TrackImporter
import app.gpx.Waypoint
import app.map.data.AppStrings
import app.map.data.log
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

class MapActivity  {


    private fun centerOnResult(that: MapActivity, insertedCenter: PointF?) {
        // Touch objects are reloaded before centering so the new items are hit-testable.
        that.reloadTouchObjects()
        // An explicit center wins. Otherwise the view zooms to all tracks, and with no tracks it
        // stays where it is.
        if (insertedCenter != null) that.mapView.center =
            PointF(insertedCenter.x, insertedCenter.y)
        else if (that.mapView.tracks.isNotEmpty()) GeoUtils.zoomToTrack(
            that.mapView.tracks,
            that
        )
    }

    private fun centerOnLocation(that: MapActivity, loc: Waypoint) {
        that.mapView.center = loc.coor
    }

    private fun showImportSummary(that: MapActivity) {
        Toast.makeText(
            that,
            (that.pendingImports - 1).toString() + " Tracks/Waypoints " + that.getString(AppStrings.importedSuffix),
            Toast.LENGTH_LONG
        ).show()
        // Reset so the next import starts counting from zero.
        that.pendingImports = 0
    }

    private suspend fun CoroutineScope.importZip(inputStream: InputStream, that: MapActivity) {

        that.disableLocation()

        val filesDir = that.applicationContext.cacheDir

        val stuffToLoad = ArrayList<String>()
        val stuffToLoad2 = ArrayList<String>()
        val kmzDir = File(filesDir, "kmz")
        // This creates only cacheDir, the parent. The kmz and gpx subfolders are created per entry
        // before each write.
        kmzDir.parentFile?.mkdirs()
        var gpxDir = File(filesDir, "gpx")
        gpxDir.parentFile?.mkdirs()

        ZipInputStream(BufferedInputStream(inputStream)).use { zipInputStream ->
            var entry: ZipEntry?


            while (zipInputStream.nextEntry.also { entry = it } != null) {


                if (entry!!.name.endsWith(".kml")) {
                    val fileName = "kmz/" + entry!!.name
                    // Entries that would be written outside the cache directory are skipped
                    if (!File(filesDir, fileName).canonicalPath.startsWith(filesDir.canonicalPath + File.separator)) continue
                    stuffToLoad.add("${filesDir}/$fileName")
                    // Counted before the file is written, so an entry whose copy fails is still
                    // counted.
                    that.pendingImports++
                    var newFile = File(filesDir, fileName)
                    newFile.parentFile?.mkdirs()
                    FileOutputStream(newFile).use { fileOutputStream ->
                        zipInputStream.copyTo(
                            fileOutputStream
                        )
                    }
                } else if (entry!!.name.endsWith(".gpx")) {

                    var fileName = "gpx/" + entry!!.name
                    // Entries that would be written outside the cache directory are skipped
                    if (!File(filesDir, fileName).canonicalPath.startsWith(filesDir.canonicalPath + File.separator)) continue

                    stuffToLoad2.add("$filesDir/$fileName")

                    that.pendingImports++
                    var newFile = File(filesDir, fileName)
                    newFile.parentFile?.mkdirs()
                    FileOutputStream(newFile).use { fileOutputStream ->
                        zipInputStream.copyTo(
                            fileOutputStream
                        )
                    }
                }

            }

        }
        // All KML entries are imported before any GPX entry, whatever their order inside the
        // archive.
        for (st in stuffToLoad) {
            val fileInputStream = FileInputStream(st)
            that.importKmlStream(fileInputStream)
            fileInputStream.close()
        }
        for (st in stuffToLoad2) {
            val fileInputStream = FileInputStream(st)
            log { StartingGpxLog }
            val sb = java.lang.StringBuilder()
            BufferedReader(InputStreamReader(fileInputStream)).use { br: BufferedReader ->
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    // Lines are joined without separators, so line breaks are dropped from the XML
                    // text passed on.
                    sb.append(line)
                }
                fileInputStream.close()
            }
            val xmlFile = sb.toString()
            log { GpxReadyLog }
            // The name passed is fixed, not taken from the entry.
            that.importTrackData("Something.gpx", xmlFile)

        }
        // The summary is posted to the main looper because Toast and the counter reset must run
        // there.
        val handler = Handler(Looper.getMainLooper())

        handler.post { showImportSummary(that) }
    }

    private suspend fun CoroutineScope.importIntentData(
        intent: Intent,
        that: MapActivity,
        mimeType: String,
        fileType: kotlin.jvm.internal.Ref.ObjectRef<String?>
    ) {

        val intentData = intent.data
        if (intentData == null) {
            log { NullIntentDataLog }
            return
        }
        try {
            val inputStream = that.contentResolver.openInputStream(intentData)
            if (inputStream != null) {

                if (mimeType == "application/vnd.google-earth.kmz" || mimeType == "application/zip") {

                    Log.v(
                        "smma",
                        "kmz detected - lets unzip it"
                    )
                    // Never read from; only closed together with the source stream
                    val outerZipStream = ZipInputStream(BufferedInputStream(inputStream))
                    // The finally block closes both streams and hides the message bar even when
                    // unzipping throws. The return then skips the hideMessageBar call at the end.
                    try {
                        importZip(inputStream, that)
                    } finally {
                        outerZipStream.close()
                        inputStream.close()
                        that.mapView.hideMessageBar()
                    }
                    return

                } else {

                    val fStr =
                        BufferedReader(InputStreamReader(inputStream)).use { br: BufferedReader ->
                            var line: String?
                            val sb = java.lang.StringBuilder()
                            var i = 0
                            // At most three lines are kept for type sniffing. readLine runs before
                            // the i < 3 check, so a fourth line is consumed but not appended.
                            while (br.readLine().also { line = it } != null && i < 3) {
                                sb.append(line)
                                i++
                            }
                            inputStream.close()
                            sb.toString()
                        }

                    // Sniffing happens only when the caller left fileType null. The first match
                    // wins in the order gpx, overlay, kml, loc, so a header containing both "gpx"
                    // and "kml" is treated as gpx.
                    if (fileType.element == null) {
                        fileType.element = if (fStr.contains("gpx")) "gpx"
                        else if (fStr.contains("overlay")) "xol"
                        else if (fStr.contains("kml")) "kml"
                        else if (fStr.contains("loc")) "loc"
                        else null
                    }
                    fileType.element?.let { ftype ->
                        val fileStream = that.contentResolver.openInputStream(intentData)
                        Log.v(
                            "smma",
                            "Main detected $ftype file"
                        )
                        when (ftype) {
                            "gpx" -> {
                                var insertedCenter: PointF?
                                log { StartingGpxParseLog }
                                val sb = java.lang.StringBuilder()
                                BufferedReader(InputStreamReader(fileStream)).use { br: BufferedReader ->
                                    var line: String?
                                    while (br.readLine().also { line = it } != null) {
                                        // Lines are joined without separators, so line breaks are
                                        // dropped from the XML text passed on.
                                        sb.append(line)
                                    }
                                    fileStream?.close()
                                }
                                val xmlFile = sb.toString()
                                log { GpxReadyParseLog }
                                // The name passed is fixed, not taken from the imported file.
                                insertedCenter = that.importTrackData("Something.gpx", xmlFile)
                                val handler = Handler(Looper.getMainLooper())

                                // Centering runs on the main thread one second after the import,
                                // using the center returned by importTrackData.
                                handler.postDelayed(
                                    {
                                        centerOnResult(that, insertedCenter)
                                    },
                                    1000
                                )

                            }

                            "kml" ->
                                fileStream?.let { iStream ->
                                    that.importKmlStream(iStream)
                                    iStream.close()
                                }
                            "loc" -> fileStream?.let { iStream ->
                                var insertedLoc: Waypoint? = null
                                // A null result saves nothing, but the stream is still closed
                                // below.
                                insertedLoc = TrackImporter().parseLoc(iStream)
                                insertedLoc?.let {
                                    that.mapDAO.save(it)
                                    that.reloadTouchObjects()
                                    val handler = Handler(Looper.getMainLooper())
                                    handler.postDelayed(
                                        {
                                            centerOnLocation(that, it)
                                        },
                                        2000
                                    )
                                    val added = "1 waypoint ${that.getString(AppStrings.importedSuffix)}"
                                    // The toast is switched to Dispatchers.Main because this
                                    // suspend function may run on another dispatcher.
                                    withContext(Dispatchers.Main) {
                                        showToastMessage(
                                            that, added
                                        )
                                    }

                                }
                                iStream.close()
                            }
                        }
                    }
                }
            }
        } catch (e: FileNotFoundException) {
            Log.e("import", "File to import not found")
        } catch (ex: Exception) {
            Log.e("import", "Exception in import: $ex")
        }
        that.mapView.hideMessageBar()
    }


    private fun cacheGroundOverlays(
        reader: TrackImporter.KmlReader,
        that: MapActivity,
        insertedCenter: ObjectRef<PointF?>
    ) {
        try {
            for (ov in reader.overlays) {
                // Overlays with north equal to 0f get no cached image and are not drawn.
                if (ov.north == 0f) {
                    continue
                }

                val tempFile = ImageUtils.cacheImage(that.applicationContext, ov.imageURL, ov.name)

                ov.imagePath = tempFile.path
                that.mapView.mapBuffer?.drawings!!.add(ov)
                // After the loop, this holds the center of the last overlay added.
                insertedCenter.element = ov.center
            }
        } catch (e: Exception) {
            Log.d("KML", "failed to get Ground-overlay Data")
        }
    }



    /**
     * The log message is an object, so the string is built only when log invokes it.
     */
    internal object DefaultDataMessage: Function0<String> {
        override fun invoke(): String {
            return "Default-data allgemein"
        }
    }
    internal object LongpressMessage: Function0<String> {
        override fun invoke(): String {
            return "Got longpress"
        }
    }
    /**
     * point is cast on every invocation, so a value that is not a MapView.TouchPoint throws
     * ClassCastException only when the message is built.
     */
    internal class TouchedTagMessage(val point: Any): Function0<String> {
        override fun invoke(): String {
            return "Touched tag: ${(point as MapView.TouchPoint).tag}, ${(point as MapView.TouchPoint).pointF.x}, ${(point as MapView.TouchPoint).pointF.y}"
        }
    }
    internal object ConfigChangedMessage: Function0<String> {
        override fun invoke(): String {
            return "Configration changed"
        }
    }


    /**
     * Every callback is a no-op; this listener only satisfies the DrawerListener interface.
     */
    class DrawerStateListener : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            // Do nothing
        }

        override fun onDrawerOpened(drawerView: View) {
            // Do nothing
        }

        override fun onDrawerClosed(drawerView: View) {
            // Do nothing
        }

        override fun onDrawerStateChanged(newState: Int) {
            // Do nothing
        }
    }


}
