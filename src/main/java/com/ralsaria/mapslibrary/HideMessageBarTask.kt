package com.ralsaria.mapslibrary

import java.util.TimerTask

/**
 * Timer task that hides the message bar.
 */
class HideMessageBarTask internal constructor(private val mapView: MapView) : TimerTask() {
    /**
     * Runs the task to hide the message bar.
     */
    override fun run() {
        // java.util.Timer calls this on its own background thread, not the main thread.
        mapView.hideMessageBar()
    }
}
