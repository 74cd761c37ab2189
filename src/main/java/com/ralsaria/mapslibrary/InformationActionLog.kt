/*
 * A singleton function object that returns one fixed log string when invoked.
 */
package com.ralsaria.mapslibrary

object InformationActionLog : () -> String {
    override fun invoke(): String {
        return "Action clicked: information"
    }
}
