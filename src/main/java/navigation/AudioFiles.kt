package navigation

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.util.Log
import java.io.IOException

/**
 * The voice clips of the turn-by-turn guidance, read from the APK assets as
 * voice/<key>.wav. Keys: turns (straight, hright, hleft, right, left, sright, sleft), slopes
 * (sup, up, hup, sdown, down, hdown), off, badpos, cont, reached, now, in, meter and the
 * distances 20, 30 ... 200 and 250.
 */
class AudioFiles private constructor(private val context: Context) {

    /** Opens the clip for key, or null when the assets hold none. The receiver closes it. */
    fun getAsset(key: String): AssetFileDescriptor? {
        return try {
            context.assets.openFd("voice/$key.wav")
        } catch (e: IOException) {
            Log.w("AudioFiles", "No voice clip for '$key': $e")
            null
        }
    }

    companion object {
        private var instance: AudioFiles? = null

        /** The shared instance, created for the application context on the first call. */
        @JvmStatic
        fun forContext(context: Context): AudioFiles {
            val files = instance ?: AudioFiles(context.applicationContext ?: context)
            instance = files
            return files
        }

        /** The instance made by forContext. */
        @JvmStatic
        fun shared(): AudioFiles = instance ?: error("AudioFiles.forContext was not called")
    }
}
