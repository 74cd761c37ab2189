/*
 * A singleton function object that returns one fixed log string when invoked.
 */
package com.ralsaria.mapslibrary

object StartingGpxLog : () -> String {
    override fun invoke(): String {
        return "Starting GPX"
    }
}
