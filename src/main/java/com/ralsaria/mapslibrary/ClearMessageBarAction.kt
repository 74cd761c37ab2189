package com.ralsaria.mapslibrary

import android.view.View

/**
 * Action to hide and clear the message bar.
 */
internal class ClearMessageBarAction(private val mapView: MapView) : () -> Unit {
    
    /**
     * Hide the message bar, clear its text and close altitude coloring.
     */
    fun hideAndClearMessageBar() {
        // Same steps as HideMessageBarAction; invoke() lets it be passed wherever a () -> Unit is
        // expected.
        mapView.messageBar.visibility = View.INVISIBLE
        mapView.messageBar.setStatusText("")
        mapView.closeAltitudeColoring()
    }

    override fun invoke() {
        hideAndClearMessageBar()
    }
}
