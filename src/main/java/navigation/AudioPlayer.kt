package navigation

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaPlayer
import android.util.Log
import preferences.PreferenceStore
import java.util.ArrayDeque

/**
 * Plays queued voice clips one after the other. The volume is read from the int preference
 * named by volumePreferenceKey, in percent (default 100, 0 mutes).
 */
class AudioPlayer private constructor(private val context: Context, var volumePreferenceKey: String) {
    private val queue = ArrayDeque<AssetFileDescriptor>()
    private var player: MediaPlayer? = null

    /** Clips waiting or playing. */
    fun queueSize(): Int = queue.size + (if (player != null) 1 else 0)

    fun enqueue(clip: AssetFileDescriptor?) {
        if (clip != null) queue.add(clip)
    }

    /** Starts playing the queue unless it is already playing. */
    fun play() {
        if (player == null) playNext()
    }

    private fun playNext() {
        val clip = queue.poll()
        if (clip == null) {
            player = null
            return
        }
        val volume = PreferenceStore.getPreferences(context).getInt(volumePreferenceKey, 100) / 100f
        val mp = MediaPlayer()
        player = mp
        try {
            mp.setDataSource(clip.fileDescriptor, clip.startOffset, clip.length)
            clip.close()
            mp.setVolume(volume, volume)
            mp.setOnCompletionListener {
                it.release()
                playNext()
            }
            mp.prepare()
            mp.start()
        } catch (e: Exception) {
            Log.w("AudioPlayer", "Cannot play voice clip: $e")
            mp.release()
            playNext()
        }
    }

    companion object {
        private var instance: AudioPlayer? = null

        /** The shared player, created for the application context on the first call. */
        @JvmStatic
        fun forContext(context: Context, volumePreferenceKey: String): AudioPlayer {
            val p = instance ?: AudioPlayer(context.applicationContext ?: context, volumePreferenceKey)
            p.volumePreferenceKey = volumePreferenceKey
            instance = p
            return p
        }
    }
}
