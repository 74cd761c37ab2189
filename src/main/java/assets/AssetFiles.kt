package assets

import android.content.Context
import android.content.res.AssetManager
import java.io.InputStream

/**
 * Read access to the files packed in the APK's assets folder.
 */
class AssetFiles private constructor(private val assets: AssetManager) {

    /** Opens the asset at the given path below assets/, e.g. "sheets/x.csv". */
    fun getAssetFile(name: String): InputStream = assets.open(name)

    companion object {
        @JvmStatic
        fun get(context: Context): AssetFiles = AssetFiles(context.applicationContext.assets)
    }
}
