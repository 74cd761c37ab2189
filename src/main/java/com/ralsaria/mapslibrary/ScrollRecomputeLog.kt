/*
 * Singleton supplying constant log text about a scroll-triggered recompute.
 */
package com.ralsaria.mapslibrary

internal object ScrollRecomputeLog : () -> String {
    override fun invoke(): String = "Recompute because we scrolled more than 300 px"
}
