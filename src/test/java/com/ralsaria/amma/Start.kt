package com.ralsaria.amma

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ralsaria.mapslibrary.LocationUpdatesService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.MapServerStub
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files

/**
 * The start command (see README): runs MainActivity under Robolectric, its host here, with the map-server
 * stand-in, opens the file named by -Dstart.file as an ACTION_VIEW intent, prints the texts on the screen and
 * writes the screen to target/start.png. Not a test: surefire runs it only when asked with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val stub = MapServerStub.start(Files.createTempDirectory("mapserver").toFile())
        try {
            val app = RuntimeEnvironment.getApplication()
            // The host binds the location service as Android would: Robolectric hands a bound service only for a
            // registered intent.
            val service = Intent(app, LocationUpdatesService::class.java)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(service, ComponentName(app, LocationUpdatesService::class.java),
                Robolectric.buildService(LocationUpdatesService::class.java, service).create().get().onBind(service))
            val intent = Intent(app, MainActivity::class.java)
            System.getProperty("start.file")?.takeIf { it.isNotEmpty() }?.let {
                val type = when (it.substringAfterLast('.').lowercase()) {
                    "gpx" -> "application/gpx+xml"
                    "kml" -> "application/vnd.google-earth.kml+xml"
                    "kmz" -> "application/vnd.google-earth.kmz"
                    "zip" -> "application/zip"
                    else -> "application/octet-stream"
                }
                intent.setAction(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(File(it).absoluteFile), type)
            }
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            repeat(30) { ShadowLooper.idleMainLooper(); Thread.sleep(100) }
            val root = activity.window.decorView
            printTexts(root)
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            FileOutputStream("target/start.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen ${root.width}x${root.height} written to target/start.png; tiles asked: ${stub.requests.size}")
        } finally {
            stub.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("text: ${view.text}")
        else if (view.contentDescription?.isNotBlank() == true) println("button: ${view.contentDescription}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
