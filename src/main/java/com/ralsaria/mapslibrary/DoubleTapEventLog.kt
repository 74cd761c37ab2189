/*
 * Builds, when invoked, a log line embedding the double-tap event's text.
 */
package com.ralsaria.mapslibrary

import android.view.MotionEvent

internal class DoubleTapEventLog(private val event: MotionEvent) : () -> String {
    override fun invoke(): String = "onDoubleTapEvent: $event"
}
