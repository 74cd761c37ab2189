package app.map.data

import android.app.Activity
import android.database.sqlite.SQLiteDatabase
import android.graphics.PointF
import com.ralsaria.mapslibrary.MapObjects
import com.ralsaria.mapslibrary.MapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RouterTest {

    /** A ways layer with a straight way A-B-C and a detour A-D-E-C. */
    private fun waysLayer(activity: Activity, dir: File): MapObjects {
        val db = SQLiteDatabase.openOrCreateDatabase(File(dir, "ch_ways.db"), null)
        db.execSQL("create table metadata(name text, value text)")
        db.execSQL("create table icons(name text, image blob)")
        db.execSQL("create table pointtypes(type integer, name text, icon blob, mapicon blob, left real, right real, top real, bottom real, minscale integer, maxscale integer, show integer)")
        db.execSQL("create table linetypes(type integer, name text, color integer, icon blob, width real, minscale integer, maxscale integer, decoration integer, show integer)")
        db.execSQL("create table areatypes(type integer, name text, icon blob, show integer)")
        db.execSQL("create table lines(id integer, type integer, routeid integer, etappeid integer, name text, description text, url text, fotourl text, parm1 text, parm2 text, parm3 text, coords text, minlon real, minlat real, maxlon real, maxlat real)")
        db.execSQL("insert into linetypes values(1, 'Way', 0, null, 2, 0, 100000, 0, 1)")
        db.execSQL("insert into lines values(1, 1, 0, 0, 'straight', '', '', '', '', '', '', '8.0 47.0,8.01 47.0,8.02 47.0', 8.0, 47.0, 8.02, 47.0)")
        db.execSQL("insert into lines values(2, 1, 0, 0, 'detour', '', '', '', '', '', '', '8.0 47.0,8.0 47.01,8.02 47.01,8.02 47.0', 8.0, 47.0, 8.02, 47.01)")
        db.close()
        return MapObjects(activity, "ch_ways.db", "Ways", "")
    }

    /** A map view showing the ways layer. */
    private fun mapWithWays(): MapView {
        val activity = Robolectric.buildActivity(Activity::class.java).create().get()
        val mapView = MapView(activity)
        val dir = File(activity.filesDir, "imported").apply { mkdirs() }
        val ways = waysLayer(activity, dir)
        ways.open(mapView, MapView.Projection.MERCATOR, dir)
        mapView.mapObjectsList[ways.dbName] = ways
        return mapView
    }

    private val straight = listOf(PointF(8.0f, 47.0f), PointF(8.01f, 47.0f), PointF(8.02f, 47.0f))

    @Test
    fun findsTheShortestRouteAlongTheLines() {
        // The start lies beside the way; the route begins at the way's nearest point.
        val route = Router(mapWithWays()).findRoute(PointF(8.0001f, 47.0001f), PointF(8.02f, 47.0f))

        assertEquals(straight, route)
    }

    @Test
    fun eachSearchOfARouterStartsAfresh() {
        val router = Router(mapWithWays())
        // No line near the goal: no route, and nothing of this search is left for the next one.
        assertNull(router.findRoute(PointF(8.02f, 47.0f), PointF(9.0f, 48.0f)))
        // The straight route takes three steps, and each search gets its own three.
        assertEquals(straight, router.findRoute(PointF(8.0f, 47.0f), PointF(8.02f, 47.0f), maxSteps = 3))
        assertEquals(straight, router.findRoute(PointF(8.0f, 47.0f), PointF(8.02f, 47.0f), maxSteps = 3))
    }
}
