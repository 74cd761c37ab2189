/*
 * Holds one zoom level of a map layer as a serializable record of grid origin and step, scale,
 * pixel sizes, format and optional overlays; the PointF corners need contextual serializers, and
 * the map type is left out of serialization.
 */
package com.ralsaria.mapslibrary

import android.graphics.PointF
import androidx.annotation.Keep
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Keep
@Serializable
data class ZoomLevelDesc(
    var layerName:String,
    var x0:Float, var y0:Float, var dx:Float, var dy:Float,
    var scale:Float,
    var pixelsx:Float, var pixelsy:Int,
    var time:String,
    var tilematrix:Int,
    var format:String,
    var dpi:Double,
    var updateURL:String? = null,
    var scaleCorr:Float = 0f,
    var tileMeters:Float = 0f,
    var mapScale:Int = 0,
    var mapScaleIn:Int = 0,
    var mapScaleOut:Int = 0,
    var overlays:List<Overlay>?=null,
    @Contextual
    var layerNW:PointF = PointF(0f,0f),
    @Contextual
    var layerSE:PointF = PointF(0f,0f)) {

    /**
     * Not serialized, so it must be set after decoding before any read, or lateinit access throws.
     */
    @Transient
    lateinit var mapType:MapType

    fun getLevelString():String {
        // Integer division drops the remainder: 25000 and 25500 both give "1:25 000", and 2000000
        // gives "1:2000 000".
        return if(mapScale==1000000){
            "1:1 Mio."
        }else{
            "1:" + mapScale / 1000 + " 000"
        }
    }
}
