/*
 * Supplies, when invoked, a log line naming the touched circular area's id.
 */
package com.ralsaria.mapslibrary

import mapcore.Area

internal class CircularAreaLog(private val area: Area) : () -> String {
    override fun invoke(): String = "Touched circluar area with id: ${area.id}"
}
