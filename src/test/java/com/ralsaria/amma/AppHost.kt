package com.ralsaria.amma

import android.content.ComponentName
import android.content.Intent
import android.graphics.PointF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.gpx.TrackDatabase
import app.map.data.StoragePaths
import com.ralsaria.mapslibrary.LocationUpdatesService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.MapServerStub
import java.time.Duration
import java.nio.file.Files

/**
 * The host that the tests and the start command run the app in: the map-server stand-in, the location
 * service bound as Android would bind it, and MainActivity started with the given intent.
 */
object AppHost {
    fun startServer(): MapServerStub = MapServerStub.start(Files.createTempDirectory("mapserver").toFile())

    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // StoragePaths caches the storage folder for the process: each test's app resolves its own, so no
        // file an earlier test downloaded or moved is found there.
        StoragePaths::class.java.getDeclaredField("storagePath").apply { isAccessible = true }.set(null, null)
        // The track database handle is kept for the process too: each app opens its own.
        TrackDatabase.db = null
        // Robolectric hands a bound service only for a registered intent.
        val service = Intent(app, LocationUpdatesService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, ComponentName(app, LocationUpdatesService::class.java),
            Robolectric.buildService(LocationUpdatesService::class.java, service).create().get().onBind(service))
        return Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java)).setup()
    }

    /** A finger on the screen at the map's pixel [p], held for [holdMs]. */
    fun press(activity: MainActivity, p: PointF, holdMs: Long = 50) {
        val at = IntArray(2).also { activity.mapView.getLocationInWindow(it) }
        val downTime = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at[0] + p.x, at[1] + p.y, 0)
            activity.window.decorView.dispatchTouchEvent(event)
            event.recycle()
            if (action == MotionEvent.ACTION_DOWN) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        }
    }

    /** The rows of a list panel, laid out as on a phone. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, 1080, list.measuredHeight)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Whether the whole view lies within its window, top to bottom. */
    fun inWindow(view: View): Boolean {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return at[1] >= 0 && at[1] + view.height <= view.rootView.height
    }

    /** Lets downloads and posted work finish: they call back on the main looper. */
    fun settle(rounds: Int = 30) = repeat(rounds) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
}
