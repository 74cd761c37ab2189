/*
 * A singleton log supplier that returns one fixed string when invoked.
 */
package com.ralsaria.mapslibrary

object GpxReadyLog : () -> String {
    override fun invoke(): String {
        return "GPX String ready - parsing"
    }
}
