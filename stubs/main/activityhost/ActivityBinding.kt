package activityhost

import android.app.Activity

/**
 * Stands in for the activity wrapper of the AndroidX splash-screen library (see
 * startup.StartupHook): it holds the activity the startup screen belongs to.
 */
class ActivityBinding(val activity: Activity)
