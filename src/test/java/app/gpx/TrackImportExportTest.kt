/*
 * Round-trips track data through the importer, the track database and the two exporters under
 * Robolectric. Each test gets a freshly opened database from setUp, and tearDown closes and clears
 * the handle, so rows inserted by one test are not seen by the next. The GPX, KML and LOC tests
 * feed literal documents to TrackImporter and check the parsed tracks, waypoints and polygons,
 * some after storing them. The export tests write through Track.exportGpx or KmlExporter.writeKml
 * into the cache folder and parse the file back, so a change on either side of a format shows up
 * as a mismatch. Points are PointF with x the longitude and y the latitude.
 */
package app.gpx

import android.content.Context
import android.graphics.PointF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class TrackImportExportTest {
    private lateinit var context: Context

    @Before
    fun setUp() {
        context = RuntimeEnvironment.getApplication()
        // The database handle is static; each test opens the database of its own application.
        TrackDatabase.db = null
        TrackDatabase.instance.open(context)
    }

    @After
    fun tearDown() {
        // Closing the static handle and then nulling it lets the next setUp open its own database
        // instead of finding a closed one.
        TrackDatabase.db.close()
        TrackDatabase.db = null
    }

    /**
     * Compares within 1e-4 degrees, since coordinates pass through Float and through text.
     */
    private fun assertPoint(x: Float, y: Float, p: PointF) {
        assertEquals(x, p.x, 1e-4f)
        assertEquals(y, p.y, 1e-4f)
    }

    @Test
    fun gpxIsParsedStoredAndReadBack() {
        val gpx = """<?xml version="1.0" encoding="UTF-8"?>
<gpx version="1.1" creator="test" xmlns="http://www.topografix.com/GPX/1/1">
  <wpt lat="47.1" lon="8.5"><name>Hut</name><desc>Mountain hut</desc></wpt>
  <trk><name>Ridge</name><trkseg>
    <trkpt lat="47.0" lon="8.0"><ele>500</ele></trkpt>
    <trkpt lat="47.01" lon="8.01"><ele>520</ele></trkpt>
    <trkpt lat="47.02" lon="8.02"><ele>540</ele></trkpt>
  </trkseg></trk>
</gpx>
"""
        // parseGpx takes the document as a string, while parseKml and parseLoc below take an input
        // stream.
        val reader = TrackImporter().parseGpx(gpx)
        assertEquals(1, reader.tracks.size)
        assertEquals(1, reader.waypoints.size)

        val db = TrackDatabase.instance
        // insertTrack returns the new row id, and the waypoint is linked to it before it is stored
        // so that getWaypointsByTrack can find it.
        val trackId = db.insertTrack(reader.tracks[0]).toInt()
        val waypoint = reader.waypoints[0]
        waypoint.trackId = trackId
        db.insertWaypoint(waypoint)

        val track = db.tracks.single()
        assertEquals("Ridge", track.name)
        assertEquals(3, track.trackpoints.size)
        // Only the first point of a track segment is flagged as starting a new part.
        assertTrue(track.trackpoints[0].isNewPart)
        assertFalse(track.trackpoints[1].isNewPart)
        // The trkpt with lat 47.01 and lon 8.01 comes back as x 8.01, y 47.01.
        assertPoint(8.01f, 47.01f, track.trackpoints[1].coor)
        assertEquals(540f, track.trackpoints[2].elevation, 0.01f)

        val stored = db.getWaypointsByTrack(trackId).single()
        assertEquals("Hut", stored.name)
        assertEquals("Mountain hut", stored.description)
        assertPoint(8.5f, 47.1f, stored.coor)
        // Relies on Waypoint equality: the row read by its id must equal the one read by track.
        assertEquals(stored, db.getWaypoint(stored.pointId))
    }

    @Test
    fun kmlPlacemarkLineAndPolygonAreRead() {
        val kml = """<?xml version="1.0" encoding="UTF-8"?>
<kml xmlns="http://www.opengis.net/kml/2.2"><Document>
<Placemark><name>Summit</name><Point><coordinates>8.5,47.1,1200</coordinates></Point></Placemark>
<Placemark><name>Path</name><LineString><coordinates>8.0,47.0,500 8.01,47.01,520 8.02,47.02,540</coordinates></LineString></Placemark>
<Placemark><name>Field</name><Polygon><outerBoundaryIs><LinearRing><coordinates>8.0,47.0 8.1,47.0 8.1,47.1 8.0,47.0</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>
</Document></kml>
"""
        val reader = TrackImporter().parseKml(kml.byteInputStream())
        val summit = reader.waypoints.single()
        assertEquals("Summit", summit.name)
        assertPoint(8.5f, 47.1f, summit.coor)
        assertEquals(1200f, summit.elevation, 0.01f)
        val path = reader.tracks.single()
        assertEquals("Path", path.name)
        assertEquals(3, path.trackpoints.size)
        assertEquals(520f, path.trackpoints[1].elevation, 0.01f)
        // The Polygon becomes a polygon entry, not a track, and its ring keeps all 4 coordinates,
        // including the closing repeat of the first point.
        val field = reader.polygons.single()
        assertEquals("Field", field.name)
        assertEquals(4, field.polypoints.size)
        assertPoint(8.1f, 47.1f, field.polypoints[2].coor)
        // Plain longitude and latitude coordinates must not be taken for Swiss grid ones.
        assertFalse(reader.isSwissGrid)
    }

    @Test
    fun locFileGivesOneWaypoint() {
        val loc = """<?xml version="1.0" encoding="UTF-8"?>
<loc version="1.0" src="Groundspeak">
<waypoint><name id="GC1234"><![CDATA[Old Mill Cache]]></name><coord lat="47.25" lon="8.75"/><type>Geocache</type></waypoint>
</loc>
"""
        val waypoint = TrackImporter().parseLoc(loc.byteInputStream())
        assertNotNull(waypoint)
        // The name comes from the CDATA text, not from the id attribute of the name element.
        assertEquals("Old Mill Cache", waypoint!!.name)
        assertPoint(8.75f, 47.25f, waypoint.coor)
    }

    @Test
    fun exportedGpxIsReadBackByTheImporter() {
        val zone = TimeZone.getDefault()
        // The export writes UTC times; the importer keeps their zone, whatever the device's zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Vienna"))
        // Restoring the default zone in finally keeps the change from leaking into later tests in
        // the same JVM.
        try {
            val track = Track()
            track.name = "Loop"
            val t0 = 1714557600000L
            track.addPoint(PointF(8.0f, 47.0f), 500f, false, t0)
            track.addPoint(PointF(8.01f, 47.01f), 520f, false, t0 + 60000L)
            track.addPoint(PointF(8.02f, 47.02f), 540f, false, t0 + 120000L)
            // The track is stored with one waypoint linked to it, and that waypoint comes back as
            // the single waypoint of the exported file.
            val trackId = TrackDatabase.instance.insertTrack(track).toInt()
            TrackDatabase.instance.insertWaypoint(Waypoint(coor = PointF(8.03f, 47.03f), name = "Spring", trackId = trackId))

            // exportGpx returns a nullable file, and the !! fails the test if nothing was written.
            val file = track.exportGpx(File(context.cacheDir, "loop.gpx"), context)
            val reader = TrackImporter().parseGpx(file!!.readText())

            val read = reader.tracks.single()
            assertEquals("Loop", read.name)
            assertEquals(3, read.trackpoints.size)
            assertPoint(8.02f, 47.02f, read.trackpoints[2].coor)
            assertEquals(520f, read.trackpoints[1].elevation, 0.01f)
            // The second point was added at t0 + 60000 ms. It must come back as exactly that
            // instant despite the non-UTC default zone.
            assertEquals(t0 + 60000L, read.trackpoints[1].timestamp)
            // Only the low 24 bits, the RGB part, are compared, so the alpha byte may differ
            // between export and import.
            assertEquals(track.color and 0xFFFFFF, read.color and 0xFFFFFF)
            val spring = reader.waypoints.single()
            assertEquals("Spring", spring.name)
            assertPoint(8.03f, 47.03f, spring.coor)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun exportedKmlDrawingIsReadBackByTheImporter() {
        // A drawing: the point id gives the kind (0 line, 1 polygon, 2 pin), the timestamp the colour.
        val drawing = Track()
        // The three points with point id 0 form one line. The first of them is flagged as a new
        // part and so starts the shape.
        drawing.addTrackpoint(TrackPoint(0, true, PointF(8.0f, 47.0f), 0f, 0xFF0000L))
        drawing.addTrackpoint(TrackPoint(0, false, PointF(8.01f, 47.01f), 0f, 0xFF0000L))
        drawing.addTrackpoint(TrackPoint(0, false, PointF(8.02f, 47.02f), 0f, 0xFF0000L))
        // The four points with id 1 form a closed polygon ring, and the single id 2 point below is
        // a pin.
        drawing.addTrackpoint(TrackPoint(1, true, PointF(8.0f, 47.0f), 0f, 0L))
        drawing.addTrackpoint(TrackPoint(1, false, PointF(8.1f, 47.0f), 0f, 0L))
        drawing.addTrackpoint(TrackPoint(1, false, PointF(8.1f, 47.1f), 0f, 0L))
        drawing.addTrackpoint(TrackPoint(1, false, PointF(8.0f, 47.0f), 0f, 0L))
        drawing.addTrackpoint(TrackPoint(2, true, PointF(8.5f, 47.1f), 0f, 0L))
        // The key 7 is the index of the pin among the eight points added above. The ampersand must
        // survive XML escaping on the way out and back in.
        val pinNames = hashMapOf(7 to "Inn & Viewpoint")

        val file = KmlExporter().writeKml(File(context.cacheDir, "drawing.kml"), drawing, pinNames)
        val reader = TrackImporter().parseKml(file!!.inputStream())

        // The reader recognises the file as a drawing and reads its shapes back as a line, a
        // polygon and a pin.
        assertTrue(reader.drawing)
        val line = reader.tracks.single()
        assertEquals(3, line.trackpoints.size)
        assertPoint(8.02f, 47.02f, line.trackpoints[2].coor)
        // The line's timestamp 0xFF0000 returns as the colour 0xFFFF0000, which is the same RGB
        // with a full alpha byte.
        assertEquals(0xFFFF0000.toInt(), line.color)
        val polygon = reader.polygons.single()
        assertEquals(4, polygon.polypoints.size)
        assertPoint(8.1f, 47.1f, polygon.polypoints[2].coor)
        val pin = reader.waypoints.single()
        assertEquals("Inn & Viewpoint", pin.name)
        assertPoint(8.5f, 47.1f, pin.coor)
    }
}
