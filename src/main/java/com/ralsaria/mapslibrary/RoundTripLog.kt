package com.ralsaria.mapslibrary

/**
 * A singleton function object that returns one fixed log string when invoked.
 */
object RoundTripLog : () -> String {
    override fun invoke(): String {
        return "Round trip"
    }
}
