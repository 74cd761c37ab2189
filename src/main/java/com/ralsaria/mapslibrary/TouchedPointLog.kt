package com.ralsaria.mapslibrary

import app.map.data.PointObject

/**
 * Only the point type name and id are printed, not the full point.
 */
internal class TouchedPointLog(private val point: PointObject) : () -> String {
    override fun invoke(): String = "Touched: ${point.pointType.name} - ID: ${point.id}"
}
