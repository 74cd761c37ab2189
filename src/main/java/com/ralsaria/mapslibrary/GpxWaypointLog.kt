/*
 * A log supplier for a waypoint insert. It reads the shared track id reference only when invoked,
 * so the message shows the id held at that moment.
 */
package com.ralsaria.mapslibrary

import app.gpx.Waypoint
import kotlin.jvm.internal.Ref

class GpxWaypointLog(private val waypoint : Waypoint, private val trackId : Ref.IntRef) : () -> String {
    override fun invoke(): String {
        return "GPX: Inserting Waypoint ${waypoint.name} with track id ${trackId.element}"
    }
}
