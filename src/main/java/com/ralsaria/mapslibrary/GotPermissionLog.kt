/*
 * A singleton function object that returns one fixed log string each time it is invoked.
 */
package com.ralsaria.mapslibrary

object GotPermissionLog : () -> String {
    override fun invoke(): String {
        return "GOT PERMISSION"
    }
}
