package app.gpx

import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import app.map.data.R.string as StringRes
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A point of interest as stored in the Waypoint table: coor.x is the longitude, coor.y the
 * latitude, timestamps in ms. pointId is the row id (-1 until stored), trackId the track it is
 * attached to (0 for none). color is only used for drawing and is not stored.
 */
data class Waypoint(
    var pointId: Int = -1,
    var coor: PointF = PointF(),
    var elevation: Float = 0f,
    var name: String = "Waypoint",
    var timestamp: Long = 0L,
    var description: String = "",
    var isHidden: Boolean = false,
    var trackId: Int = 0,
    var serverId: Int = 0,
    var lastChange: Long = 0L
) {
    var color: Int = Color.argb(255, 160, 84, 214)

    /** Writes this waypoint as one GPX wpt element; zero elevation and zero time are left out. */
    @Throws(IOException::class)
    fun writeWaypoint(out: Writer) {
        val sdfOut = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        sdfOut.timeZone = TimeZone.getTimeZone("UTC")
        out.append("  <wpt lat=\"" + coor.y + "\" lon=\"" + coor.x + "\">\n")
        if (elevation != 0f) out.append("    <ele>$elevation</ele>\n")
        if (timestamp != 0L) out.append("    <time>" + sdfOut.format(Date(timestamp)) + "</time>\n")
        out.append("    <name>" + name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</name>\n")
        if (description != "") {
            out.append("    <desc><![CDATA[" + description.replace("]]>", "]]]]><![CDATA[>") + "]]></desc>\n")
        }
        out.append("  </wpt>\n")
    }

    /** Writes a GPX file holding only this waypoint. Returns the file, or null when writing failed. */
    fun exportToFile(file: File, context: Context): File? {
        val creator = context.getString(StringRes.TRACK_NAME).lowercase(Locale.ROOT).replace(" ", "")
        try {
            OutputStreamWriter(FileOutputStream(file), "UTF-8").use { out ->
                out.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n")
                out.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"$creator\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n")
                writeWaypoint(out)
                out.append("</gpx>\n")
                out.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return file
    }
}
