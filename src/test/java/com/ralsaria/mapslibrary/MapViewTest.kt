/*
 * Tests MapView on a bare Robolectric Activity. openMap clears StoragePaths' cached path, lays the
 * view out at 1000 x 1600 px and centres it on Vienna in the BEV projection, and the helpers build
 * touch events and advance the main looper. One test waits until the 3 x 3 tiles around the centre
 * have been fetched from a MapServerStub and stored, then records where the map buffer draws them.
 * Another taps a waypoint, a track and empty ground and reads what the Delegate collected. The
 * last pans and pinches and checks the centre and the scale against GeoUtils.
 */
package com.ralsaria.mapslibrary

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View.MeasureSpec
import app.gpx.Track
import app.gpx.Waypoint
import app.map.data.StoragePaths
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.MapServerStub
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlin.math.floor

@RunWith(RobolectricTestRunner::class)
class MapViewTest {
    /**
     * x is the longitude and y the latitude, the order GeoUtils takes.
     */
    private val vienna = PointF(16.3725f, 48.2083f)
    private val bev = MapView.Projection.BEV

    /**
     * Only onShowSelection and getPois do anything: each selection list is appended, and the same
     * pois are returned for any area asked.
     */
    private class Delegate : MapView.Delegate {
        val selections = ArrayList<List<Any>>()
        var pois: List<Any> = emptyList()
        override fun onMovementEnded() {}
        override fun onShowSelection(list: List<Any>, longPress: Boolean) { selections += list }
        override fun onMeasuringChanged(measuring: Boolean) {}
        override fun onCenterChanged(center: PointF?, heading: Float?) {}
        override fun onMapIdle() {}
        override fun onLongPress(latLng: PointF) {}
        override fun isOutdoorHidden() = false
        override fun getAppMode() = "other"
        override fun onMapClick(lngLat: PointF) = false
        override fun onMapTouched() {}
        override fun onEditingEnded() {}
        override fun onMapRefreshed() {}
        override fun isEditable() = true
        override fun onTrackEdited(track: Track) {}
        override fun onListSelection(selectListElements: Array<Int>, index: Int) {}
        override fun getPois(centerPosition: PointF, range: PointF) = pois
        override fun onMapLoaded() {}
        override fun onMeasurement(measurementString: String) {}
    }

    /** Keeps the bitmaps the map buffer draws and where. */
    private class RecordingCanvas : Canvas() {
        val drawn = ArrayList<Pair<Bitmap, RectF>>()
        /**
         * Only this overload of drawBitmap is overridden, and nothing is drawn. dst is copied so
         * that later changes to the caller's rect cannot alter the record.
         */
        override fun drawBitmap(bitmap: Bitmap, src: Rect?, dst: RectF, paint: Paint?) {
            drawn += bitmap to RectF(dst)
        }
    }

    private val delegate = Delegate()
    private lateinit var activity: Activity
    private lateinit var mapView: MapView

    /** A 1000 x 1600 px map around Vienna at the given map scale. */
    private fun openMap(scale: Int) {
        // each test's map keeps its tiles in its own app's folder, not in the one StoragePaths kept from an earlier test
        StoragePaths::class.java.getDeclaredField("storagePath").apply { isAccessible = true }.set(null, null)
        activity = Robolectric.buildActivity(Activity::class.java).create().get()
        mapView = MapView(activity)
        // Exact specs make the centre pixel (500, 800), which the tile arithmetic below relies on.
        mapView.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY))
        mapView.layout(0, 0, 1000, 1600)
        mapView.setup(activity, "BEV.json", delegate, activity.filesDir.path)
        mapView.setCenterAndScale(vienna, scale)
        idle()
    }

    /**
     * With the default of 0 only the tasks already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun touch(downTime: Long, action: Int, vararg xs: Float, y: Float = 800f) {
        // Pointer i gets id i and the x at xs[i], and every pointer shares the one y.
        val properties = Array(xs.size) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { i -> MotionEvent.PointerCoords().apply { x = xs[i]; this.y = y; pressure = 1f; size = 1f } }
        // All events of one gesture share downTime. The arguments are the pointer count, the
        // pointers, meta and button state 0, precision 1, device 0, no edge flags, a touchscreen
        // source and no flags.
        val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, xs.size, properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        mapView.dispatchTouchEvent(event)
        event.recycle()
        idle(10)
    }

    private fun tap(p: PointF) {
        val downTime = SystemClock.uptimeMillis()
        touch(downTime, MotionEvent.ACTION_DOWN, p.x, y = p.y)
        touch(downTime, MotionEvent.ACTION_UP, p.x, y = p.y)
        // Advances 500 ms so that handlers posted with a delay after the lift have run before the
        // selections are read.
        idle(500)
    }

    // ground metres per screen pixel, from GeoUtils' tile geometry
    private fun metersPerPixel(): Float {
        val level = mapView.level
        val c = GeoUtils.lonLatToTile(mapView.center, bev, level)
        val east = GeoUtils.tileToLonLat(PointF(c.x + 1, c.y), bev, level)
        // The ground distance across one tile east of the centre, divided by that tile's width on
        // screen. With pixelsx 256, scaleCorr 1 and zoomScale 1, that is the distance divided by
        // 256.
        return GeoUtils.distanceMeters(mapView.center, east) / (level.pixelsx / level.scaleCorr * mapView.zoomScale)
    }

    @Test
    fun tilesAroundTheCenterAreFetchedFromTheStandInAndDrawnInPlace() {
        val stub = MapServerStub.start(File(System.getProperty("java.io.tmpdir"), "mapview-stub"))
        try {
            openMap(25000)
            val level = mapView.level
            val c = GeoUtils.lonLatToTile(vienna, bev, level)
            val x0 = floor(c.x).toInt()
            val y0 = floor(c.y).toInt()
            // The nine (x, y) pairs from x0-1..x0+1 by y0-1..y0+1, with x0 and y0 the tile holding
            // the centre.
            val block = (x0 - 1..x0 + 1).flatMap { x -> (y0 - 1..y0 + 1).map { y -> x to y } }
            val dir = File(StoragePaths.mapDir(activity), "bev/${level.tilematrix}")
            // Polls for up to 200 rounds of 50 ms, about 10 s, idling the looper each round so
            // that main-thread callbacks run; a timeout only shows up in the asserts below.
            for (i in 0 until 200) {
                if (block.all { (x, y) -> File(dir, "$x/$y.png").exists() }) break
                Thread.sleep(50)
                idle(10)
            }
            // the 3 x 3 tiles around the center were asked from the stand-in and stored
            for ((x, y) in block) {
                assertTrue(stub.requests.contains("/BEV/bev/${level.tilematrix}/$x/$y.png"))
                assertTrue(File(dir, "$x/$y.png").exists())
            }
            idle(500)

            val canvas = RecordingCanvas()
            mapView.mapBuffer!!.draw(canvas)
            assertTrue(canvas.drawn.isNotEmpty())
            for ((_, rect) in canvas.drawn) {
                // each tile is 256 px wide and sits where its tile number lies from the center
                assertEquals(256f, rect.width(), 0.01f)
                // Maps the tile's left edge back to tile numbers, at 256 px a tile from the centre
                // pixel. For c.x = 100.3, tile 100 sits at 500 + (100 - 100.3) x 256 = 423.2, and
                // (423.2 - 500) / 256 + 100.3 gives 100.0, a whole number.
                val x = (rect.left - 500f) / 256f + c.x
                val y = (rect.top - 800f) / 256f + c.y
                assertEquals(Math.round(x).toFloat(), x, 0.001f)
                assertEquals(Math.round(y).toFloat(), y, 0.001f)
            }
            // The drawn tiles reach past every edge of the 1000 x 1600 screen.
            assertTrue(canvas.drawn.minOf { it.second.left } <= 0f && canvas.drawn.maxOf { it.second.right } >= 1000f)
            assertTrue(canvas.drawn.minOf { it.second.top } <= 0f && canvas.drawn.maxOf { it.second.bottom } >= 1600f)
            val center = canvas.drawn.single { it.second.contains(500f, 800f) }
            assertEquals(500f + (floor(c.x) - c.x) * 256f, center.second.left, 0.01f)
            // A loaded tile, not the shared empty one.
            assertNotSame(mapView.tileHandler.emptyTile, center.first)
        } finally {
            stub.stop()
        }
    }

    @Test
    fun aTapOnAWaypointOrATrackReportsItThroughOnShowSelection() {
        openMap(25000)
        val waypoint = Waypoint(coor = PointF(16.38f, 48.21f), elevation = 0f, name = "Hut", timestamp = 0L)
        val track = Track()
        // The track runs straight north along lon 16.36 from lat 48.20 to 48.216, so the second
        // tap, at 48.208, falls on it.
        track.addPoint(PointF(16.36f, 48.20f), 0f, false, 0L)
        track.addPoint(PointF(16.36f, 48.216f), 0f, false, 0L)
        delegate.pois = listOf(waypoint)
        mapView.tracks.add(track)
        mapView.recompute()

        tap(mapView.lonLatToPixels(waypoint.coor))
        // Each tap appends a list, an empty one too, so last() belongs to this tap; the tap at
        // 16.40/48.19 is near neither and gives an empty list.
        assertEquals(listOf<Any>(waypoint), delegate.selections.last())
        tap(mapView.lonLatToPixels(PointF(16.36f, 48.208f)))
        assertEquals(listOf<Any>(track), delegate.selections.last())
        tap(mapView.lonLatToPixels(PointF(16.40f, 48.19f)))
        assertEquals(emptyList<Any>(), delegate.selections.last())
    }

    @Test
    fun panAndPinchMoveTheCenterAndChangeTheScaleAsGeoUtilsComputes() {
        openMap(50000)
        val level = mapView.level
        val c0 = GeoUtils.lonLatToTile(vienna, bev, level)

        // dragging the map 100 px left and 60 px up moves the center 100 px east and 60 px south
        val downTime = SystemClock.uptimeMillis()
        touch(downTime, MotionEvent.ACTION_DOWN, 500f, y = 800f)
        // Five moves of (-20, -12) px add up to (-100, -60) px, ending where the lift is.
        for (step in 1..5) touch(downTime, MotionEvent.ACTION_MOVE, 500f - 20f * step, y = 800f - 12f * step)
        touch(downTime, MotionEvent.ACTION_UP, 400f, y = 740f)
        // Dividing by 256 counts one tile as 256 screen px at this scale; the tolerance is in
        // degrees.
        val expected = GeoUtils.tileToLonLat(PointF(c0.x + 100f / 256f, c0.y + 60f / 256f), bev, level)
        assertEquals(expected.x, mapView.center.x, 5e-5f)
        assertEquals(expected.y, mapView.center.y, 5e-5f)

        // spreading two fingers from 440 to 700 px zooms in by 700/440; past 1.5 the map moves
        // to the next level in, 1:25 000, and keeps the shown scale
        val before = metersPerPixel()
        val pinchTime = SystemClock.uptimeMillis()
        touch(pinchTime, MotionEvent.ACTION_DOWN, 300f)
        // The second pointer, index 1, comes down at 700: the fingers are 400 px apart.
        touch(pinchTime, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300f, 700f)
        touch(pinchTime, MotionEvent.ACTION_MOVE, 280f, 720f)
        Thread.sleep(150)
        // The span grows from 440 px after the first move to 700 px here, a ratio of about 1.59,
        // past the 1.5 that switches the level.
        touch(pinchTime, MotionEvent.ACTION_MOVE, 150f, 850f)
        touch(pinchTime, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150f, 850f)
        touch(pinchTime, MotionEvent.ACTION_UP, 150f)
        assertEquals(25000, mapView.level.mapScale)
        // The ground metres per pixel shrink by the same 700/440, so the scale on screen is kept
        // across the switch of level.
        assertTrue(abs(before / metersPerPixel() - 700f / 440f) < 0.01f)
        // The buffer's scaleX follows the map's zoomScale.
        assertEquals(mapView.zoomScale, mapView.mapBuffer!!.scaleX, 0.0001f)
    }
}
