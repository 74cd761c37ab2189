package com.ralsaria.mapslibrary

/**
 * Handles the message bar action while editing a track or measuring.
 * Encapsulates the logic for editing the current track or stopping measurement mode.
 */
internal class EditTrackClickAction(private val mapView: MapView) : () -> Unit {
    
    /**
     * Executes the edit track logic.
     * If a trackpoint is selected and the last message bar button type is 2, removes the selected trackpoint.
     * Otherwise, notifies the delegate about track changes or stops measuring if active.
     */
    fun handleTrackClick() {
        // The editing branch excludes measuring, so measuring takes this other path; with neither
        // active, nothing happens.
        when {
            mapView.trackToEdit != null && !mapView.isMeasuring -> {
                // -> remove selected track position
                if (mapView.selectedTPClicked != null &&
                    mapView.messageBar.lastButtonType == 2
                ) {
                    // The last remaining point is never removed, so trackpoints[0] below always
                    // exists; with one point, only the button type is reset.
                    if (mapView.trackToEdit!!.trackpoints.size > 1) {
                        // The undo entry is taken before removal so that undo restores the removed
                        // point.
                        mapView.addTrackToUndoList("Drawing")
                        val removedTrackPoint = mapView.selectedTPClicked
                        mapView.trackToEdit!!.trackpoints.remove(removedTrackPoint)

                        // The first point always starts a new part
                        if (!mapView.trackToEdit!!.trackpoints[0].isNewPart) {
                            // Removing the first point can leave a new first point without
                            // isNewPart set.
                            mapView.trackToEdit!!.trackpoints[0].isNewPart = true
                        }

                        mapView.selectedTPClicked = null
                        mapView.selectedTPColored = null
                        // invalidate here so that changes in line are redrawn immediately.
                        mapView.mapBuffer?.invalidate()
                        mapView.showEditTrackLength()
                    }
                    // This runs whether or not a point was removed.
                    mapView.messageBar.setButtonType(1)
                } else {
                    // -> end track drawing
                    mapView.hideMessageBar()
                    // Ending the drawing hands the edited track to the delegate.
                    mapView.delegate.onTrackChanged(mapView.trackToEdit!!)
                }
            }
            // Reached only while measuring, whether or not a track is being edited.
            mapView.isMeasuring -> {
                // terminate measuring
                mapView.stopMeasuring()
                mapView.delegate.onMeasuringStopped()
            }
        }
    }

    override fun invoke() {
        handleTrackClick()
    }
}
