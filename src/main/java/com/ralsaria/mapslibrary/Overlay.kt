package com.ralsaria.mapslibrary

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 *
 *  Data structure containing all value required to add an overlay to a map
 *
 * @constructor Creates an Overlay instance
 *
 * @property layerName The Name of the overlay layer
 * @property time The dateTime String value of the overlay layer
 * @property alpha The transparency (opacity) of the overlay layer, pass a value from 0.0 (full transparent) to 1.0 (fully opaque)
 * @property names The translated Title of the overlay layer
 * @property updateURL The url of the overlay layer
 * @property format The format of the updateURL
 *
 */
@Keep
@Serializable
data class Overlay(
    var layerName: String,
    var time: String,
    @Keep
    var alpha: Float,
    var names: Translation,
    var updateURL: String,
    var format: String? = null
) {
    /**
     * Kept even though empty, so extension functions can be declared on Overlay.Companion; the
     * serialization plugin also places the generated serializer() in this object.
     */
    companion object
}
