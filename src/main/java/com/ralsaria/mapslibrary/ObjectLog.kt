/*
 * Builds a log message from the full point object's own toString output.
 */
package com.ralsaria.mapslibrary

import app.map.data.PointObjectFull

internal class ObjectLog(private val point: PointObjectFull) : () -> String {
    override fun invoke(): String = point.toString()
}
