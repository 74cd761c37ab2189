/*
 * Builds a recompute log line with position and map scale; null values print as null.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF

internal class RecomputeLog(
    private val pos: PointF?,
    private val desc: ZoomLevelDesc?,
) : () -> String {
    override fun invoke(): String = "Recompute: Set again to true: Pos: $pos, Level: ${desc?.mapScale}"
}
