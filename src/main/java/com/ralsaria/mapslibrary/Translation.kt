package com.ralsaria.mapslibrary

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 *
 * Serializable data structure containing translation strings
 *
 * @constructor Creates a Translation data structure
 *
 * @property de Text translated to German
 * @property en Text translated to English
 * @property it Text translated to Italian
 * @property fr Text translated to French
 *
 */
@Keep
@Serializable
data class Translation(
    var de: String,
    var en: String,
    var it: String,
    var fr: String
) {
    /**
     * Extension functions on Translation.Companion need this empty companion; the generated
     * serializer() is added here too.
     */
    companion object
}
