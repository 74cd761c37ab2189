package com.ralsaria.amma

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import app.map.data.StoragePaths
import app.map.ui.MapFragment
import com.google.android.material.navigation.NavigationView
import com.ralsaria.mapslibrary.DhmElevation
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapView
import com.ralsaria.mapslibrary.SrtmTileCache
import com.ralsaria.mapslibrary.gui.TextArc
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.MapServerStub
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Locale

/** The information button opens the map info panel with place, coordinates, elevation and map sheet. */
@RunWith(RobolectricTestRunner::class)
class MapInfoTest {
    private val folder: File = Files.createTempDirectory("mapserver").toFile()
    private val stub = MapServerStub.start(folder)

    @After
    fun tearDown() = stub.stop()

    /** The host's geocoder, for places with no name of their own: Purkersdorf west of 16.3° E, Schwechat east of it. */
    @Implements(Geocoder::class)
    class Towns {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) =
            listener.onGeocode(mutableListOf(Address(Locale.GERMANY).apply { locality = if (longitude < 16.3) "Purkersdorf" else "Schwechat" }))
    }

    @Test
    @Config(shadows = [Towns::class])
    fun informationShowsPlaceCoordinatesElevationAndSheet() {
        // The app's first centre is Vienna (16.37382, 48.20817).
        MapObjectsDb(folder, "amap_geonames_de.db").pointType(1, "Ort").point(1, 1, 16.373, 48.208, "Stephansplatz")
            .point(2, 1, 16.396, 48.216, "Prater").close()
        File(folder, "bev_sheet_name_encoding.csv").writeText("\"Wien\";OEK;59;Ost;2020;400000;700000;5100000;5500000\n")
        // The DHM tile (10 km, 25 m cells, decimetres) that holds the centre: 432.1 m everywhere.
        val utm = GeoUtils.wgsToProjection(PointF(16.37382f, 48.20817f), MapView.Projection.BEV)
        val mx = utm.x.toInt() / 10000 * 10000
        val my = (utm.y.toInt() / 10000 + 1) * 10000
        File(folder, "DHM").mkdirs()
        DataOutputStream(File(folder, "DHM/${mx}_$my").outputStream()).use { out -> repeat(400 * 400) { out.writeShort(4321) } }

        val activity = AppHost.start().get()
        AppHost.settle()
        val info = activity.actionButtons.first { it.name == "information" }
        val button = activity.findViewById<LinearLayout>(R.id.actionBar).findViewById<View>(info.viewId)
        button.findViewById<ImageButton>(R.id.actionIcon).performClick()
        AppHost.settle()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as MapFragment
        val text = fragment.infoTextView.text.toString()
        assertTrue(text, text.contains("Ort: Stephansplatz"))
        assertTrue(text, text.contains("UTM: E ${utm.x.toInt()} N ${utm.y.toInt()} 432m"))
        assertTrue(text, text.contains("WGS: "))
        assertTrue(text, text.contains("Kartenblatt: OEK Wien (59) Ost"))
        assertTrue(fragment.titleTextView.text.toString(), fragment.titleTextView.text.endsWith("(100%)"))

        // The panel follows the map.
        activity.mapView.setCenter(PointF(16.396f, 48.216f))
        AppHost.settle()
        val moved = fragment.infoTextView.text.toString()
        assertTrue(moved, moved.contains("Ort: Prater") && moved.contains("E ${GeoUtils.wgsToProjection(PointF(16.396f, 48.216f), MapView.Projection.BEV).x.toInt()} "))

        // A place with no name of its own is named by the geocoder, once for each place the map comes to rest at.
        for ((lon, town) in listOf(16.2f to "Purkersdorf", 16.55f to "Schwechat")) {
            activity.mapView.setCenter(PointF(lon, 48.2f))
            AppHost.settle()
            assertTrue(fragment.infoTextView.text.toString(), fragment.infoTextView.text.contains("Ort: $town"))
        }

        // Degrees and minutes, chosen in the settings, show in the panel.
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawerSettings, 0)
        AppHost.settle(3)
        activity.findViewById<RadioButton>(R.id.modeRadio0).performClick()
        button.findViewById<ImageButton>(R.id.actionIcon).performClick()
        AppHost.settle()
        val wgs = (activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent) as MapFragment).infoTextView.text.toString()
        assertTrue(wgs, wgs.contains("WGS: 48° 12.000' N 16° 33.000' E"))
    }

    /** Elevation between the DHM cells and on a tile's lower edge, after a failed download; SRTM tiles either side of the equator. */
    @Test
    fun elevationBetweenCellsAndAcrossTileEdges() {
        AppHost.start()
        AppHost.settle(3)
        // 12 m east of column 10 and 5 m south of row 20 of tile 500000_5300000, asked for before the server has it.
        val inside = PointF(500262f, 5299495f)
        assertEquals(0f, DhmElevation.getAltitude(inside), 0f)
        AppHost.settle(5)
        // Then served, with that tile's lower neighbour: decimetres 4000 + 10 a column + 20 a row from the top.
        File(folder, "DHM").mkdirs()
        for (key in listOf("500000_5300000", "500000_5290000")) DataOutputStream(File(folder, "DHM/$key").outputStream().buffered()).use { out ->
            for (row in 0 until 400) for (column in 0 until 400) out.writeShort(4000 + 10 * column + 20 * row)
        }
        // A lookup starts the download, the next the load from disk, the third finds the tile.
        fun altitude(p: PointF): Float { repeat(2) { DhmElevation.getAltitude(p); AppHost.settle(5) }; return DhmElevation.getAltitude(p) }
        assertEquals(400 + 10.48f + 40.4f, altitude(inside), 0.01f)
        // The lower edge is row 0 of the tile below.
        assertEquals(410.48f, altitude(PointF(500262f, 5290000f)), 0.01f)

        // SRTM: the tile just south of the equator is another than the one just north of it.
        val srtm = File(StoragePaths.getStoragePath(null), "srtm").apply { mkdirs() }
        for ((name, metres) in listOf("N00E016.hgt" to 100, "S01E016.hgt" to 200))
            DataOutputStream(File(srtm, name).outputStream().buffered()).use { out -> repeat(3601 * 10) { out.writeShort(metres) } }
        assertEquals(100f, SrtmTileCache.getAltitude(PointF(16.001f, 0.999f)), 0f)
        assertEquals(200f, SrtmTileCache.getAltitude(PointF(16.001f, -0.001f)), 0f)
        // A failed SRTM download is asked for again at the next lookup.
        repeat(2) { SrtmTileCache.getAltitude(PointF(17.5f, 1.5f)); AppHost.settle(5) }
        assertEquals(2, stub.requests.count { it == "/SRTM/N01E017.hgt" })
    }

    /** The elevation arc on the information button takes a new colour and text size while shown. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun elevationArcTakesANewColourAndSize() {
        val activity = AppHost.start().get()
        AppHost.settle(3)
        val arc = activity.findViewById<View>(activity.actionButtons.first { it.name == "information" }.viewId).findViewById<TextArc>(R.id.elevationArc)
        fun redPixels(): Int {
            AppHost.settle(1)
            // Set after the map has settled, which blanks the arc where it knows no elevation.
            arc.setText("432")
            val bitmap = Bitmap.createBitmap(arc.width, arc.height, Bitmap.Config.ARGB_8888)
            arc.draw(Canvas(bitmap))
            return IntArray(arc.width * arc.height).also { bitmap.getPixels(it, 0, arc.width, 0, 0, arc.width, arc.height) }
                .count { Color.alpha(it) > 0 && Color.red(it) > 0 && Color.green(it) == 0 }
        }
        arc.setTextColor(Color.RED)
        val small = redPixels()
        arc.setTextSize(30)
        assertTrue("$small red pixels at first", small > 0 && redPixels() > 2 * small)
    }
}
