/*
 * Holds a serializable map configuration: tile source, projection, numeric-keyed zoom levels, a
 * bounding box and optional translated texts, icons and downloads; its method picks the level that
 * best fits a requested zoom.
 */
package com.ralsaria.mapslibrary

import androidx.annotation.Keep
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class MapType(
    var tileURL: String,
    var projection: String,
    val range: IntArray,
    var levels: Map<String, ZoomLevelDesc>,
    // bounding box of the map
    var minLon: Float,
    var maxLon: Float,
    var minLat: Float,
    var maxLat: Float,
    var names: Translation? = null,
    var descs: Translation? = null,
    var legend: Translation? = null,
    var delete: List<String>? = null,
    var layericons: Map<String, String>? = null,
    var image: String? = null,
    @Contextual
    var userOverlayAlphas: List<Float>? = null,
    var db_downloads: Map<String, List<DbDownloadEntry>>? = null
) {
    // picks the level whose key (parsed as a number) is nearest to the given value by ratio
    fun getClosestZoomLevel(zoom: Float): ZoomLevelDesc {
        // Throws when levels is empty; otherwise the first entry is the starting answer.
        var closest = levels.values.first()
        var bestRatio = 999.0f
        for (key in levels.keys) {
            var ratio = key.toFloat() / zoom
            if (ratio < 1.0f) {
                // Folding keeps every ratio at one or above, so overshoot and undershoot count
                // alike: key "8" for zoom 16 gives 0.5, folded to 2.0.
                ratio = 1.0f / ratio
            }
            // Strict comparison keeps the earlier key on ties.
            if (ratio < bestRatio) {
                closest = levels[key]!!
                bestRatio = ratio
            }
        }
        return closest
    }
}
