/*
 * Builds a log line with the event's x and y coordinates.
 */
package com.ralsaria.mapslibrary

import android.view.MotionEvent

internal class TapCoordinatesLog(private val event: MotionEvent) : () -> String {
    override fun invoke(): String = "Ex = ${event.x} Ey = ${event.y}"
}
