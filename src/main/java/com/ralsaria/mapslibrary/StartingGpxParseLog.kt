/*
 * A singleton log supplier that returns the same text as StartingGpxLog.
 */
package com.ralsaria.mapslibrary

object StartingGpxParseLog : () -> String {
    override fun invoke(): String {
        return "Starting GPX"
    }
}
