/*
 * Constant log text that ScaleGestureHandler writes at each onScale callback.
 */
package com.ralsaria.mapslibrary

internal object OnScaleLog : () -> String {
    override fun invoke(): String = "On Scale"
}
