/*
 * Shared Json instance that also writes properties still holding their default values.
 */
package com.ralsaria.mapslibrary

import kotlinx.serialization.json.Json

// JSON common settings
internal val Json: Json =
    Json {
        encodeDefaults = true
    }
