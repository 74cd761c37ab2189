/*
 * Drives the whole app with files handed over by another app. A test ContentProvider under the
 * authority files.test serves files written to the cache folder, with a MIME type chosen by their
 * extension, and view wraps such a file in an ACTION_VIEW intent for MainActivity. Each intent
 * goes in through AppHost.start or controller.newIntent. settle then waits for the background
 * import and the delayed centring. The tests then check the stored tracks and waypoints in mapDAO,
 * the map's tracks and centre, the bottom-sheet panel and whether the waypoints are hit-tested.
 */
package com.ralsaria.amma

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.graphics.PointF
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import app.gpx.TrackDatabase
import app.gpx.Waypoint
import app.map.ui.TrackEditFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.MapServerStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A file opened with the app (ACTION_VIEW) is stored, shown and centred. */
@RunWith(RobolectricTestRunner::class)
class ImportFileTest {
    private lateinit var stub: MapServerStub
    /**
     * A getter, so each use asks Robolectric for the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        stub = AppHost.startServer()
        // Registers the provider below, so content URIs with the authority files.test resolve to
        // it.
        Robolectric.setupContentProvider(Files::class.java, "files.test")
    }

    @After
    fun tearDown() {
        stub.stop()
        // The ?. covers a test that ended before the app opened the database.
        TrackDatabase.db?.close()
        TrackDatabase.db = null
    }

    private fun view(name: String, content: ByteArray): Intent {
        // The file name doubles as the URI's last path segment, which openFile maps back to this
        // cache file.
        File(app.cacheDir, name).writeBytes(content)
        val uri = Uri.parse("content://files.test/$name")
        // The type comes from the provider's getType, and the read grant is added as an app
        // handing over a file would.
        return Intent(Intent.ACTION_VIEW).setClass(app, MainActivity::class.java)
            .setDataAndType(uri, app.contentResolver.getType(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /** Stands in for the app that hands a file over (a file manager): the cache's files with their usual types. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only the extension decides the type. "ridge.gpx" gives application/gpx+xml, and any
         * unlisted extension gives application/octet-stream.
         */
        override fun getType(uri: Uri) = when (uri.lastPathSegment!!.substringAfterLast('.')) {
            "gpx" -> "application/gpx+xml"
            "kml" -> "application/vnd.google-earth.kml+xml"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
        /**
         * Always opens read-only; the requested mode is ignored.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * Queries return null, and inserts, updates and deletes change nothing.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    }

    /** Lets the import job finish and the delayed centring run. */
    private fun settle() {
        AppHost.settle()
        // Advances the main looper by 3 s so that a centring posted with a delay runs.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    }

    private val gpx = """<?xml version="1.0" encoding="UTF-8"?>
<gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">
  <wpt lat="47.1" lon="8.5"><name>Hut</name></wpt>
  <trk><name>Ridge</name><trkseg>
    <trkpt lat="47.0" lon="8.0"><ele>500</ele></trkpt>
    <trkpt lat="47.01" lon="8.01"><ele>520</ele></trkpt>
    <trkpt lat="47.02" lon="8.02"><ele>540</ele></trkpt>
  </trkseg></trk>
</gpx>
"""

    @Test
    fun gpxIsStoredShownAndCentred() {
        val controller = AppHost.start(view("ridge.gpx", gpx.toByteArray()))
        settle()
        // turning the device does not import the file again
        controller.configurationChange(Configuration(controller.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        settle()
        val activity = controller.get()
        val track = activity.mapDAO.tracks.single()
        assertEquals("Ridge", track.name)
        assertEquals(3, track.trackpoints.size)
        val waypoint = activity.mapDAO.waypoints.single()
        assertEquals("Hut", waypoint.name)
        // The GPX waypoint is tied to the track it came with.
        assertEquals(track.id, waypoint.trackId)
        assertEquals("Ridge", activity.mapView.tracks[0].name)
        val panel = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent)
        assertTrue(panel is TrackEditFragment)
        assertEquals("Ridge", panel!!.requireView().findViewById<TextView>(R.id.trackTitle).text.toString())
        // The map centres on the waypoint at lon 8.5, lat 47.1, not on the track's first point at
        // 8.0, 47.0.
        assertEquals(8.5f, activity.mapView.center.x, 1e-4f)
        assertEquals(47.1f, activity.mapView.center.y, 1e-4f)
        // the waypoint is among those the map draws and hit-tests
        assertTrue(shown(activity, "Hut"))
        // the "importing" bar is gone once the import is done
        assertEquals(View.INVISIBLE, activity.mapView.messageBar.visibility)
    }

    /**
     * Asks the activity for the points of interest at the map centre and looks for a waypoint of
     * that name. Hut, Summit and Bridge all lie at 8.5, 47.1, where the imports centre the map.
     */
    private fun shown(activity: MainActivity, name: String) =
        activity.getPois(activity.mapView.center, PointF(1f, 1f)).any { it is Waypoint && it.name == name }

    /** KML, ZIP (KML entries before GPX ones, names made unique) and a sniffed LOC file opened in the running app. */
    @Test
    fun kmlZipAndLocAreImported() {
        val controller = AppHost.start()
        val activity = controller.get()
        AppHost.settle()

        val kml = """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document>
<Placemark><name>Summit</name><Point><coordinates>8.5,47.1,1200</coordinates></Point></Placemark>
<Placemark><name>Path</name><LineString><coordinates>8.0,47.0,500 8.01,47.01,520 8.02,47.02,540</coordinates></LineString></Placemark>
</Document></kml>
"""
        // shared from another app (ACTION_SEND): the file comes as the stream extra
        val shared = view("walk.kml", kml.toByteArray())
        // view is used only to write the file and obtain its URI and type. The intent actually
        // sent is ACTION_SEND, with the URI in EXTRA_STREAM.
        controller.newIntent(Intent(Intent.ACTION_SEND).setClass(app, MainActivity::class.java).setType(shared.type)
            .putExtra(Intent.EXTRA_STREAM, shared.data))
        settle()
        assertEquals(listOf("Path"), activity.mapDAO.tracks.map { it.name })
        assertEquals(listOf("Summit"), activity.mapDAO.waypoints.map { it.name })
        assertEquals("Path", activity.mapView.tracks[0].name)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) is TrackEditFragment)
        assertTrue(shown(activity, "Summit"))

        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { out ->
                out.putNextEntry(ZipEntry("b.gpx")); out.write(gpx.replace("Ridge", "Path").toByteArray())
                // The KML copy renames Path to Creek and Summit to Bridge, so only the GPX track
                // name collides.
                out.putNextEntry(ZipEntry("a.kml")); out.write(kml.replace("Summit", "Bridge").replace("Path", "Creek").toByteArray())
            }
        }.toByteArray()
        controller.newIntent(view("trip.zip", zip))
        settle()
        // Sorted, so only the set of names is checked. The clashing Path is stored as "Path (2)",
        // and the GPX file's Hut joins the waypoints.
        assertEquals(listOf("Creek", "Path", "Path (2)"), activity.mapDAO.tracks.map { it.name }.sorted())
        assertEquals(listOf("Bridge", "Hut", "Summit"), activity.mapDAO.waypoints.map { it.name }.sorted())
        assertTrue(shown(activity, "Bridge"))
        // The toast holds the count 2 followed by the app's importedSuffix string.
        assertEquals("2 Tracks/Waypoints " + activity.getString(R.string.importedSuffix), ShadowToast.getTextOfLatestToast())

        val loc = """<?xml version="1.0" encoding="UTF-8"?>
<loc version="1.0" src="Groundspeak">
<waypoint><name id="GC1234"><![CDATA[Old Mill Cache]]></name><coord lat="47.25" lon="8.75"/><type>Geocache</type></waypoint>
</loc>
"""
        // "loc" is not listed in Files.getType, so the intent carries application/octet-stream and
        // the app must recognise the file by its content.
        controller.newIntent(view("cache.loc", loc.toByteArray()))
        settle()
        assertTrue(activity.mapDAO.waypoints.any { it.name == "Old Mill Cache" })
        // The map centres on the new waypoint at lon 8.75, lat 47.25.
        assertEquals(8.75f, activity.mapView.center.x, 1e-4f)
        assertEquals(47.25f, activity.mapView.center.y, 1e-4f)
    }
}
