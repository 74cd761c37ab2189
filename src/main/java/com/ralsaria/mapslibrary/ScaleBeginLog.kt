/*
 * Constant log text that ScaleGestureHandler writes when a pinch gesture begins.
 */
package com.ralsaria.mapslibrary

internal object ScaleBeginLog : () -> String {
    override fun invoke(): String = "Scale begin"
}
