package preferences

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's default preferences: the file `<package>_preferences`, which the rest of the app also
 * opens by that name.
 */
object PreferenceStore {
    @JvmStatic
    fun getPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
}
