package app.map.data

/**
 * A text value of a map-object layer's metadata (e.g. "selection" or a localized line name).
 */
data class MapObjectValue(val value: String)
