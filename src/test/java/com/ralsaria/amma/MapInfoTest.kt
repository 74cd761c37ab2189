package com.ralsaria.amma

import android.graphics.PointF
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import app.map.ui.MapFragment
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.MapServerStub
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files

/** Job 9: the information button opens the map info panel with place, coordinates, elevation and map sheet. */
@RunWith(RobolectricTestRunner::class)
class MapInfoTest {
    private val folder: File = Files.createTempDirectory("mapserver").toFile()
    private val stub = MapServerStub.start(folder)

    @After
    fun tearDown() = stub.stop()

    @Test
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
    }
}
