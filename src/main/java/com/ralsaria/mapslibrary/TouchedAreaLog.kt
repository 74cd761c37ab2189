/*
 * Builds, when invoked, a log line naming the touched area's id.
 */
package com.ralsaria.mapslibrary

import mapcore.Area

internal class TouchedAreaLog(private val area: Area) : () -> String {
    override fun invoke(): String = "Touched Area with id: ${area.id}"
}
