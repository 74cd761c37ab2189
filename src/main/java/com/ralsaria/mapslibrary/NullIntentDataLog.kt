/*
 * A singleton function object that returns one fixed log string when invoked.
 */
package com.ralsaria.mapslibrary

object NullIntentDataLog : () -> String {
    override fun invoke(): String {
        return "**** intent.data is null in import"
    }
}
