/*
 * A singleton log supplier that returns the same text as GpxReadyLog.
 */
package com.ralsaria.mapslibrary

object GpxReadyParseLog : () -> String {
    override fun invoke(): String {
        return "GPX String ready - parsing"
    }
}
