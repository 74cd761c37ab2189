package com.ralsaria.amma

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import app.map.data.R
import app.map.menu.MenuFragment
import app.map.ui.WaypointFragment2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.navigation.NavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackKeyTest {
    private val stub = AppHost.startServer()

    @After
    fun stop() = stub.stop()

    private fun idle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Half a second of frames: the drawer slides while its window is drawn. */
    private fun frames(activity: MainActivity) {
        val root = activity.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        repeat(30) { idle(16); root.draw(canvas) }
    }

    private fun back(activity: MainActivity) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()
    }

    private fun content(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.bottomSheetContent)

    @Test
    fun backClosesTheDrawerThenStepsBackThroughThePanelsThenExitsOnASecondPressWithin3s() {
        val activity = AppHost.start().get()
        AppHost.settle()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        activity.findViewById<View>(R.id.menuButton).performClick()
        frames(activity)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        back(activity)
        frames(activity)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        // main menu from the drawer, then its waypoint row on top of it
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu as MenuBuilder
        menu.performItemAction((0 until menu.size()).map { menu.getItem(it) }.first { it.title == activity.getString(R.string.fromMenu) }, 0)
        idle()
        (content(activity) as MenuFragment).listView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        idle()
        assertTrue(content(activity) is WaypointFragment2)
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, activity.bottomSheetBehavior.state)

        back(activity)
        assertTrue(content(activity) is MenuFragment)
        back(activity)
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, activity.bottomSheetBehavior.state)
        assertFalse(content(activity) is MenuFragment)

        // with the sheet hidden, a press alone does not exit, nor one more than 3 s later; the next one does
        back(activity)
        Thread.sleep(3100)
        back(activity)
        assertFalse(activity.isFinishing)
        back(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun trimMemoryLevelsShrinkTheTileCacheAndTheDeepestEmptiesIt() {
        // a 4 GB device: tiles read from storage are kept in memory once the cache's start delay is over
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 4L shl 30 })
        val activity = AppHost.start().get()
        AppHost.settle()
        Thread.sleep(5000)
        // a small pan lays the grid out again from the stored tiles
        val map = activity.mapView
        val downTime = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 160f, MotionEvent.ACTION_MOVE to 150f, MotionEvent.ACTION_MOVE to 140f, MotionEvent.ACTION_UP to 140f)) {
            val event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 235f, 0)
            map.dispatchTouchEvent(event)
            event.recycle()
            idle(20)
        }
        val cache = map.tileHandler.lruCache
        val kept = cache.size()
        assertTrue(map.tileHandler.isLruActive && kept > 1)
        assertTrue(cache.maxSize() > 1024)

        // running low: the cache limit drops to its floor of 1024 tiles, the tiles stay
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertEquals(1024, cache.maxSize())
        assertEquals(kept, cache.size())
        assertTrue(map.tileHandler.isLruActive)

        // the process is about to be killed: the cache is emptied and switched off
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        assertEquals(0, cache.size())
        assertFalse(map.tileHandler.isLruActive)
    }
}
