package com.ralsaria.amma

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.location.Address
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.map.menu.MenuFragment
import app.map.ui.MapObjectInfoFragment
import app.map.ui.TrackEditFragment
import app.map.ui.MapObjectsFragment
import com.google.android.material.navigation.NavigationView
import com.ralsaria.mapslibrary.ReverseGeocodeCallback
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.MapServerStub
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Locale
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

/**
 * Map-object layers are downloaded from the map server and drawn on the map; a point type is switched
 * off and on in the layer's settings, a tap on a shown point opens its page; a start and a goal set by long
 * presses, or a drawn track, plan a route along the trail of the app's layer.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapObjectsTest {
    private val folder: File = Files.createTempDirectory("mapserver").toFile()
    private val stub = MapServerStub.start(folder)
    private val c = PointF(16.37382f, 48.20817f) // the app's first centre
    private val trail = (-2..2).map { PointF(c.x + it * 0.01f, c.y + 0.03f) }

    /** The app's layer with a trail north of the centre. */
    private fun layer() = MapObjectsDb(folder, "layers.db").lineType(1, "Trail")
        .line(1, 1, "Ridge trail", *trail.map { it.x.toDouble() to it.y.toDouble() }.toTypedArray())

    private fun beside(i: Int) = PointF(trail[i].x + 0.0005f, trail[i].y)

    private fun route(activity: MainActivity) = activity.mapView.tracks[0].trackpoints.map { it.coor }

    @After
    fun tearDown() = stub.stop()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun press(activity: MainActivity, p: PointF, holdMs: Long = 50) {
        AppHost.press(activity, p, holdMs)
        idle(500)
    }

    /** Long-presses the point and picks the dialog row that ends with the given text. */
    private fun choose(activity: MainActivity, at: PointF, row: Int) {
        press(activity, activity.mapView.lonLatToPixels(at), 1000)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val index = (0 until dialog.listView.adapter.count).first { dialog.listView.adapter.getItem(it).toString().endsWith(activity.getString(row)) }
        dialog.listView.performItemClick(null, index, index.toLong())
        AppHost.settle(10)
    }

    @Test
    fun layersDownloadToggleTapAndRoute() {
        layer().pointType(1, "Hut").point(1, 1, c.x.toDouble(), c.y.toDouble(), "Alpine Hut", "<p>Open in summer</p>").close()
        val activity = AppHost.start().get()
        AppHost.settle()
        fun panel() = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent)
        assertTrue(activity.mapView.mapObjectsList.getValue("layers.db").isLoaded)
        // the hut's map icon is on the map's picture while its type is shown
        fun hutDrawn(): Boolean {
            val map = activity.mapView.mapBuffer!!
            val picture = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888).also { map.draw(Canvas(it)) }
            // the buffer stands out of the view on all sides
            val at = activity.mapView.lonLatToPixels(c)
            return picture.getPixel((at.x - map.left).toInt(), (at.y - map.top).toInt()) == Color.RED
        }
        assertTrue(hutDrawn())

        // The main menu's "map objects" row lists the layer's point types; the eye switches "Hut" off.
        fun hutEye(): View {
            activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(R.id.drawerMenu, 0)
            idle(100)
            AppHost.rows((panel() as MenuFragment).listView)[2].performClick()
            idle(100)
            val types = AppHost.rows((panel() as MapObjectsFragment).requireView().findViewById(R.id.list_view))
            assertEquals(listOf("Hut"), types.map { it.findViewById<TextView>(R.id.item_label).text.toString() })
            return types[0].findViewById(R.id.item_button)
        }
        hutEye().performClick()
        assertFalse(activity.sharedPreferences.getBoolean("show.layers.db.p.1", true))
        assertFalse(hutDrawn())

        // Hidden, the hut is not found by a tap; shown again, a tap opens its page.
        press(activity, activity.mapView.lonLatToPixels(c))
        assertFalse(panel() is MapObjectInfoFragment)
        hutEye().performClick()
        press(activity, activity.mapView.lonLatToPixels(c))
        val page = panel() as MapObjectInfoFragment
        assertEquals("Alpine Hut", page.requireView().findViewById<TextView>(R.id.title).text.toString())

        activity.onBackPressedDispatcher.onBackPressed()
        idle(500)

        // A start and a goal beside the trail's ends give a route along the trail.
        choose(activity, beside(0), R.string.setStart)
        choose(activity, beside(4), R.string.setGoal)
        AppHost.settle()
        assertEquals(trail, route(activity))
        // the route is stored as a named track and opens in the track panel
        assertEquals(trail, activity.mapDAO.getTrack(activity.mapView.tracks[0].id).trackpoints.map { it.coor })
        assertTrue(activity.mapView.tracks[0].name.isNotEmpty())
        assertTrue(panel() is TrackEditFragment)
    }

    @Test
    fun aPageWithNoObjectIsRecreated() {
        layer().close()
        val host = AppHost.start()
        AppHost.settle()
        host.get().showFragment(MapObjectInfoFragment())
        idle(100)
        host.recreate()
        assertTrue(host.get().supportFragmentManager.findFragmentById(R.id.bottomSheetContent) is MapObjectInfoFragment)
    }

    @Test
    fun goalsViaPointsAndRemoval() {
        layer().close()
        val activity = AppHost.start().get()
        AppHost.settle()

        // two goals: the legs are joined, each from the last goal on
        choose(activity, beside(0), R.string.setStart)
        choose(activity, beside(4), R.string.setGoal)
        choose(activity, beside(2), R.string.setGoal)
        assertEquals(trail + listOf(trail[4], trail[3], trail[2]), route(activity))
        // removing the first goal routes to the second only
        choose(activity, beside(4), R.string.removePoint)
        assertEquals(trail.subList(0, 3), route(activity))
        // a via point with one goal goes before it
        choose(activity, beside(4), R.string.addVia)
        assertEquals(trail + listOf(trail[4], trail[3], trail[2]), route(activity))
        // "remove goals" clears start and goals
        choose(activity, beside(1), R.string.removeGoals)
        assertTrue(activity.mapView.start == null && activity.mapView.goals == null)
    }

    @Test
    fun theRoutePlanRowOfADrawnTrackRoutesAlongTheTrail() {
        layer().close()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit().putBoolean("isActionFavorite.manualrecord", true).commit()
        val activity = AppHost.start().get()
        AppHost.settle()
        // a track drawn by taps beside the trail's ends and middle
        activity.findViewById<View>(activity.actionButtons.first { it.name == "manualrecord" }.viewId).findViewById<View>(R.id.actionIcon).performClick()
        for (i in listOf(0, 2, 4)) press(activity, activity.mapView.lonLatToPixels(beside(i)))
        (activity.mapView.messageBar.getChildAt(1) as ImageButton).performClick()
        activity.onBackPressedDispatcher.onBackPressed() // closes the track panel over the map
        choose(activity, beside(1), R.string.planRoute)
        AppHost.settle()
        // the first point is the start, the others the goals: two legs along the trail
        assertEquals(trail.subList(0, 3) + trail.subList(2, 5), route(activity))
    }

    @Test
    fun aLayerIsDownloadedAgainOnlyForANewerVersion() {
        fun hut() = AppHost.start().get().also { AppHost.settle() }.mapView.mapObjectsList.getValue("layers.db")
            .objectsNear(PointF(16.37382f, 48.20817f), 10f).map { (it as app.map.data.PointObjectFull).name }
        fun layer(version: Int, name: String) = MapObjectsDb(folder, "layers.db", version).pointType(1, "Hut")
            .point(1, 1, 16.37382, 48.20817, name).close()
        layer(1, "Alpine Hut")
        assertEquals(listOf("Alpine Hut"), hut())
        // the same version: only the versioninfo is asked for, the stored layer stays
        layer(1, "Changed Hut")
        stub.requests.clear()
        assertEquals(listOf("Alpine Hut"), hut())
        assertEquals(listOf("/layers.db.json"), stub.requests.filter { it.startsWith("/layers") })
        // a newer version replaces it
        layer(2, "New Hut")
        assertEquals(listOf("New Hut"), hut())
    }

    /** A route's place name: an address with neither locality nor admin area (at sea) names nothing, and the route goes on. */
    @Test
    fun aPlaceWithoutLocalityGivesABlankName() {
        val name = runBlocking { suspendCoroutine { ReverseGeocodeCallback(Ref.ObjectRef<String>().apply { element = "" }, it).onGeocode(mutableListOf(Address(Locale.GERMANY))) } }
        assertEquals("", name)
    }
}
