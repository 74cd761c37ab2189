/*
 * A log supplier that formats both points with their own toString only when invoked.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF

class PoisLog(private val from : PointF, private val to : PointF) : () -> String {
    override fun invoke(): String {
        return "getPois $from, $to"
    }
}
