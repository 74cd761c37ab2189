/*
 * Holds one serializable record: a longitude/latitude bounding box plus db, title, size text and
 * an optional msg.
 */
package com.ralsaria.mapslibrary

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class DbDownloadEntry(
    val minLon: Float,
    val maxLon: Float,
    val minLat: Float,
    val maxLat: Float,
    val db: String,
    val title: String,
    val size: String,
    val msg: String? = null,
)
