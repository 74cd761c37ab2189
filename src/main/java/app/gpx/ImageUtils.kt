/*
 * Turns an image reference into a file in the app cache. A reference containing "http" is
 * downloaded, decoded and saved again as PNG under the given name. Any other reference is taken as
 * a path under the cache's kmz folder. Both branches reject names that resolve outside their base
 * folder and then return a file named "failedToGetFile" instead.
 */
package app.gpx

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PointF
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Gives the centre of a box, e.g. top 0, bottom 10, left 2, right 6 gives (4, 5).
 */
fun midpoint(top: Float, bottom: Float, left: Float, right: Float): PointF {
    return PointF((left+right)/2f, (top+bottom)/2f)
}

private fun isInside(base: File, file: File): Boolean {
    // Canonical paths resolve "..", and the trailing separator stops a sibling folder such as
    // "cache2" from matching "cache".
    val basePath = base.canonicalPath + File.separator
    return file.canonicalPath.startsWith(basePath)
}

fun cacheImage(context: Context, imageUrl: String, fileName: String): File {
    var cachedFile: File
    // Each run of whitespace becomes one underscore, so "my  map.png" becomes "my_map.png".
    val cachedFileName = (fileName.replace("\\s+".toRegex(), "_"))
    cachedFile = File(context.cacheDir, cachedFileName)
    if (imageUrl.contains("http")) {
        try {
            if (!isInside(context.cacheDir, cachedFile)) {
                throw IOException("Invalid file name: $fileName")
            }
            val urlConnection = URL(imageUrl).openConnection() as HttpURLConnection
            urlConnection.doInput = true
            urlConnection.connect()
            val inputStream: InputStream = urlConnection.getInputStream()
            // The streams and the connection are closed also when decoding or writing fails.
            try {
                val myBitmap = BitmapFactory.decodeStream(inputStream)
                FileOutputStream(cachedFile).use { fileOutputStream ->
                    myBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                    fileOutputStream.flush()
                }
            } finally {
                inputStream.close()
                urlConnection.disconnect()
            }
            Log.d("KML", "OverlayImage saved to ${cachedFile.absolutePath}")
        } catch (e: Exception) {
            // Any failure here, including a rejected name, falls back to this file.
            cachedFile =  File(context.cacheDir, "failedToGetFile")
            Log.e("KML", "Error downloading OverlayImage: $e")
        }
    } else {
        val kmzDir = File(context.cacheDir, "kmz")
        val kmzFile = File(kmzDir, imageUrl)
        if (!isInside(kmzDir, kmzFile)) {
            Log.e("KML", "Invalid OverlayImage path: $imageUrl")
            return File(context.cacheDir, "failedToGetFile")
        }
        return kmzFile
    }
    return cachedFile
}

/** The name MapActivity calls these helpers by. */
object ImageUtils {
    /**
     * The full package name is needed, since a plain call would resolve to this member and call
     * itself.
     */
    fun cacheImage(context: Context, imageUrl: String, fileName: String): File = app.gpx.cacheImage(context, imageUrl, fileName)
}
