/*
 * Decodes a MapType from JSON with two zoom levels, 2 and 8, and checks how getClosestZoomLevel
 * chooses a level and formats its map scale.
 */
package com.ralsaria.mapslibrary

import kotlinx.serialization.decodeFromString
import org.junit.Assert.assertEquals
import org.junit.Test

class MapTypeTest {
    /**
     * Only layerName and mapScale vary: level(25000) gives layerName "l25000".
     */
    private fun level(mapScale: Int) = """{"layerName":"l$mapScale","x0":0,"y0":0,"dx":1,"dy":1,"scale":1,"pixelsx":256,
        "pixelsy":256,"time":"2024","tilematrix":1,"format":"png","dpi":96,"mapScale":$mapScale}"""

    @Test
    fun decodesAMapDefinitionAndPicksTheClosestLevel() {
        val type = Json.decodeFromString<MapType>("""{"tileURL":"http://localhost/{z}/{x}/{y}.{ext}","projection":"BEV",
            "range":[2,8],"minLon":9.5,"maxLon":17.2,"minLat":46.3,"maxLat":49.1,
            "levels":{"2":${level(1000000)},"8":${level(25000)}}}""")
        assertEquals("BEV", type.projection)
        // Zoom 3 is nearer 2, giving 1:1 Mio. Zoom 5 lies 3 from each level and gets 8, and 100
        // lies past the range and also gets 8.
        assertEquals("1:1 Mio.", type.getClosestZoomLevel(3f).getLevelString())
        assertEquals("1:25 000", type.getClosestZoomLevel(5f).getLevelString())
        assertEquals("l25000", type.getClosestZoomLevel(100f).layerName)
    }
}
