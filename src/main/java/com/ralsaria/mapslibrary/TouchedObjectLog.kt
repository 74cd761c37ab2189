/*
 * Builds a log message from the touched route object's toString output.
 */
package com.ralsaria.mapslibrary

import app.map.data.RouteObject

internal class TouchedObjectLog(private val routeObject: RouteObject) : () -> String {
    override fun invoke(): String = routeObject.toString()
}
