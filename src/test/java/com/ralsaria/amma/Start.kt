package com.ralsaria.amma

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.FileOutputStream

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
        val stub = AppHost.startServer()
        try {
            val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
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
            val activity = AppHost.start(intent).get()
            AppHost.settle()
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
