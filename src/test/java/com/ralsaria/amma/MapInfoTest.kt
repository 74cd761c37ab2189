package com.ralsaria.amma

import android.graphics.PointF
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import app.map.ui.MapFragment
import com.google.android.material.navigation.NavigationView
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.MapServerStub
import java.io.DataOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Locale

/** Job 9: the information button opens the map info panel with place, coordinates, elevation and map sheet. */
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
}
