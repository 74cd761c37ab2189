/*
 * A log supplier that reads the track's name only when it is invoked.
 */
package com.ralsaria.mapslibrary

import app.gpx.Track

class GpxTrackLog(private val track : Track) : () -> String {
    override fun invoke(): String {
        return "GPX: Inserting Track ${track.name}"
    }
}
