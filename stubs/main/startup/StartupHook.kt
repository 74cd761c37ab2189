package startup

import activityhost.ActivityBinding

/**
 * Stands in for the AndroidX splash-screen library (SplashScreen.installSplashScreen), which this
 * build cannot link: its resources need API 31 attributes that the build's aapt does not know.
 * Below API 31 the library only switches the activity from its starting theme to the theme given
 * as postSplashScreenTheme; this app's activity has one theme and no starting theme, so the
 * activity keeps its theme.
 */
object StartupHook {
    fun install(binding: ActivityBinding) {}
}
