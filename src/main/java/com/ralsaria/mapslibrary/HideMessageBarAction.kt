package com.ralsaria.mapslibrary

import android.view.View

/**
 * Action to hide and clear the message bar.
 */
internal class HideMessageBarAction(private val mapView: MapView) : () -> Unit {
    
    /**
     * Hide the message bar, clear its text and close altitude coloring.
     */
    fun hideAndClearMessageBar() {
        // Hides the bar first, then empties its text so a later show starts without the old
        // status.
        mapView.messageBar.visibility = View.INVISIBLE
        mapView.messageBar.setStatusText("")
        mapView.closeAltitudeColoring()
    }

    override fun invoke() {
        hideAndClearMessageBar()
    }
}
