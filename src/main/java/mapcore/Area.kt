package mapcore

/**
 * An area of a map-object layer hit by a touch, known by its id in the layer database.
 */
data class Area(val id: Int)
