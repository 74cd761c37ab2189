package com.ralsaria.amma

import android.content.ComponentName
import android.content.Intent
import app.map.data.StoragePaths
import com.ralsaria.mapslibrary.LocationUpdatesService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.MapServerStub
import java.nio.file.Files

/**
 * The host that the job tests and the start command run the app in: the map-server stand-in, the location
 * service bound as Android would bind it, and MainActivity started with the given intent.
 */
object AppHost {
    fun startServer(): MapServerStub = MapServerStub.start(Files.createTempDirectory("mapserver").toFile())

    fun start(intent: Intent? = null): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // StoragePaths caches the storage folder for the process: each test's app resolves its own, so no
        // file an earlier test downloaded or moved is found there.
        StoragePaths::class.java.getDeclaredField("storagePath").apply { isAccessible = true }.set(null, null)
        // Robolectric hands a bound service only for a registered intent.
        val service = Intent(app, LocationUpdatesService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, ComponentName(app, LocationUpdatesService::class.java),
            Robolectric.buildService(LocationUpdatesService::class.java, service).create().get().onBind(service))
        return Robolectric.buildActivity(MainActivity::class.java, intent ?: Intent(app, MainActivity::class.java)).setup()
    }

    /** Lets downloads and posted work finish: they call back on the main looper. */
    fun settle(rounds: Int = 30) = repeat(rounds) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
}
