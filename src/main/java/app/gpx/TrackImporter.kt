/*
 * Reads GPS data from three XML dialects (GPX, KML and LOC) into Track, Waypoint, Polygon and
 * GroundOverlay objects. KmlReader feeds XmlPullParser events through a small state machine built
 * from the current section and tag. It gathers raw placemark text and styles during the document,
 * then turns them into result objects once the document ends. GpxReader does not use an XML
 * parser: it walks the text with regular expressions, building tracks and waypoints as tags appear
 * and closing the open one when the next trk, rte or wpt starts or the input ends. LocReader reads
 * one waypoint and reads the stream again as ISO-8859-1 when the first decoding produced
 * replacement characters, while readText trims and unwraps CDATA for both the GPX and the LOC
 * reader.
 */
package app.gpx

import android.graphics.Color
import android.graphics.PointF
import android.util.Log
import app.map.data.logWarning
import app.map.data.logError
import app.map.data.logInfo
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.BufferedInputStream
import java.io.InputStream
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.regex.Pattern

/**
 * Class to import Tracks. Supports the formats:
 * - GPX
 * - KML
 * - LOC
 */
class TrackImporter() {
    /**
     * Start tags set the type: Point gives Waypoint, LineString gives Track, Polygon gives
     * Polygon, and LatLonBox or text inside a GroundOverlay gives GroundOverlay. The last type set
     * on a placemark decides which conversion branch parseDocument takes for it.
     */
    enum class PlacemarkType { Waypoint, Track, Polygon, GroundOverlay }

    /**
     * Holds parser state between events, so a reader should be given one document through parse
     * and then read through its result lists.
     */
    inner class KmlReader() {
        /**
         * Becomes true for a placemark named "SPM-Drawing", for any text inside a Polygon section
         * and for any text inside a GroundOverlay section; nothing in this reader sets it back to
         * false.
         */
        var drawing = false
        /** True when coordinates are Swiss grid metres (LV03 or LV95) instead of WGS84 degrees. */
        var isSwissGrid = false
            private set
        /** Set by the importer when the placemarks lack names. */
        var namesMissing = false
        /**
         * Once any LabelStyle text has been seen, waypoint conversion stops adding its own entries
         * to colors, so colors then come only from LabelStyle elements.
         */
        private var hasLabelStyle = false
        /**
         * Counter behind the generated style keys "0", "1", ...; it is never reset, so generated
         * keys stay unique within one reader.
         */
        private var styleCount = 0

        /**
         * Gets an entry for each Point, LineString and LatLonBox start tag and for each text event
         * in a Placemark or GroundOverlay section; nothing in this class removes entries.
         */
        var tagPath = mutableListOf<String>()
            private set
        var tracks = mutableListOf<Track>()
            private set
        var waypoints = mutableListOf<Waypoint>()
            private set
        var overlays = mutableListOf<GroundOverlay>()
            private set
        var polygons = mutableListOf<Polygon>()
            private set
        /**
         * Filled in document order: one entry per converted waypoint while no LabelStyle has been
         * seen, plus one per text event inside a LabelStyle section.
         */
        var colors = mutableListOf<Int>()
            private set
        /**
         * Raw placemarks collected while events arrive; they are converted only after
         * END_DOCUMENT, so styles defined after a placemark can still be resolved.
         */
        private var placemarks = mutableListOf<Placemark>()
        /**
         * Maps both Style id attributes and generated counter keys to styles. It stays null until
         * parseDocument creates it, and the !! accesses rely on that order.
         */
        private var styleById: HashMap<String, Style>? = null
        /**
         * Maps a StyleMap id to the style id of its "normal" Pair, with the leading '#' removed.
         * While this map is empty, placemark styleUrls are looked up directly in styleById.
         */
        private var styleUrlById: HashMap<String, String>? = null
        /**
         * Starts as a placeholder that takes any data seen before the first Placemark or
         * GroundOverlay; each of those start tags replaces it, and only the newest placemark
         * receives text.
         */
        private var currentPlacemark: Placemark = Placemark()
        /**
         * Keeps the point just added, so its elevation can be set after it has been handed to the
         * track or polygon.
         */
        private var lastTrackPoint: TrackPoint? = null
        private var lastPolygonPoint: PolygonPoint? = null
        /**
         * Cleared at every end tag, so the whitespace text between sibling elements is matched
         * against no tag name.
         */
        private var currentTag: String = ""
        /**
         * Receives LineStyle and PolyStyle values. It is created only at a Style start tag, so
         * style text without an enclosing Style throws on the !! and parse returns false.
         */
        private var currentStyle: Style? = null
        /**
         * Id of the most recent StyleMap. It stays set for the rest of the document and changes
         * how later Style elements with an id are registered.
         */
        private var styleId: String? = null
        /**
         * Name of the innermost recognised element. When that element ends it goes back to "", not
         * to the enclosing section, so text after a nested section closes matches only the checks
         * that ignore section.
         */
        private var section: String = ""
        /**
         * Set by a Pair's key text and used up by the next styleUrl in that Pair, so only the
         * "normal" entry of a StyleMap is recorded.
         */
        private var pairKeyIsNormal = false



        /**
         * Method used to parse the KML color codes (aabbggrr) into Android colors
         * @see Color
         * @param colorString String as provided in the KML file
         * @return Integer
         */
        private fun parseColor(colorString: String?): Int {
            // KML orders bytes as alpha, blue, green, red. For example "ff0000ff" gives alpha 255,
            // blue 0, green 0, red 255, which is opaque red after the reordering below. Non-hex
            // characters make toInt(16) throw NumberFormatException.
            if (colorString != null && colorString.length == 8) {
                val alphaCode: Int = colorString.substring(0, 2).toInt(16)
                val blueCode: Int = colorString.substring(2, 4).toInt(16)
                val greenCode: Int = colorString.substring(4, 6).toInt(16)
                val redCode: Int = colorString.substring(6).toInt(16)
                Log.v("smmakmlparse", "Decoded color: " + "alpha=" + alphaCode + " blue=" + blueCode + " green=" + greenCode + " red=" + redCode)

                // Android's argb takes red before blue, so the middle arguments are swapped
                // compared with the KML order.
                return Color.argb(alphaCode, redCode, greenCode, blueCode)
            }
            Log.v("smmakmlparse", "Length of Color string is not 8")
            // Null or any length other than 8 falls back to plain red.
            return Color.RED
        }

        /**
         * parses through a input stream and returns track info
         */
        private fun parseDocument(aInput: InputStream?) {
            // Namespace support is off, so pp.name is the raw tag name; a prefixed tag such as
            // "kml:Placemark" keeps its prefix and matches none of the names checked below.
            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = false

            val pp = factory.newPullParser()
            // The encoding is fixed to UTF-8 whatever the XML declaration says.
            pp.setInput(aInput, "UTF-8")

            // Result lists are replaced here, but overlays, colors and tagPath are not, so they
            // keep entries from any earlier call on the same reader.
            placemarks = ArrayList<Placemark>()
            waypoints = ArrayList<Waypoint>()
            tracks = ArrayList<Track>()
            polygons = ArrayList<Polygon>()
            styleById = HashMap<String, Style>()
            styleUrlById = HashMap<String, String>()
            section = ""

            // First pass: each START_TAG, END_TAG and TEXT event updates the parser state and the
            // current placemark; other event types are only logged.
            var eventType = pp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                Log.v("smmakmlparse", "XPP-Eventtype = " + eventType)
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        Log.v("smmakmlparse","Start tag " + pp.name)
                        handleStartTag(pp)
                    }
                    XmlPullParser.END_TAG -> {
                        Log.v("smmakmlparse","End tag " + pp.name)
                        handleEndTag(pp)
                    }
                    XmlPullParser.TEXT -> handleText(pp)
                    XmlPullParser.START_DOCUMENT -> Log.v("smmakmlparse", "Start parsing")
                }
                eventType = pp.next()
            }

            // Process placemarks to convert them to final structure
            val numPlacemarks = placemarks.size
            // Second pass, in document order: each collected placemark becomes at most one overlay
            // and at most one track, waypoint or polygon.
            for (i in 0 until numPlacemarks) {
                val currentPlacemark = placemarks[i]
                // After building the overlay, control still reaches the coordinate checks below;
                // an overlay without coordinates is then logged as ignored.
                if (currentPlacemark.type == PlacemarkType.GroundOverlay) {
                    val currentOverlay = GroundOverlay()
                    overlays.add(currentOverlay)

                    if (currentPlacemark.name != null) {
                        currentOverlay.name = currentPlacemark.name!!
                    }
                    // Copy the bounding box of the overlay
                    if (currentPlacemark.box != null) {
                        val latLonBox = currentPlacemark.box!!
                        // Rotation is optional and defaults to 0, but north, south, east, west and
                        // href are unwrapped with !!. A missing value throws NullPointerException,
                        // and a non-numeric one throws NumberFormatException from toFloat, and
                        // parse turns either into false.
                        if (latLonBox.rotation != null) {
                            currentOverlay.rotation = latLonBox.rotation!!.toFloat()
                        } else {
                            currentOverlay.rotation = 0F
                        }
                        currentOverlay.north = latLonBox.north!!.toFloat()
                        currentOverlay.south = latLonBox.south!!.toFloat()
                        currentOverlay.east = latLonBox.east!!.toFloat()
                        currentOverlay.west = latLonBox.west!!.toFloat()
                        currentOverlay.center =
                            midpoint(currentOverlay.north, currentOverlay.south, currentOverlay.east, currentOverlay.west)
                        currentOverlay.imageURL = currentPlacemark.box!!.href!!
                    }
                }
                // Order the correct points to Tracks and Waypoints
                if (currentPlacemark.coordinates == null) {
                    Log.v("smmakmlparse", "Ignoring Placemark, no coordinates found")
                    // Ignore
                } else if (currentPlacemark.type == PlacemarkType.Track) {
                    val resultTrack = Track()
                    tracks.add(resultTrack)
                    if (currentPlacemark.name != null) {
                        resultTrack.name = currentPlacemark.name!!
                    }
                    // Use the color and width of the referenced style if available
                    if (currentPlacemark.styleUrl != null && styleUrlById!!.size != 0 && styleById != null) {
                        val currentStyle: Style? = styleUrlById!!.get(
                            currentPlacemark.styleUrl!!.replace("\t|\n|\r".toRegex(), "").substring(1)
                        )?.let {
                            styleById!!.get(
                                it
                            )
                        }
                        if (currentStyle != null) {
                            if (currentStyle.color != null) {
                                resultTrack.color = parseColor(currentStyle.color)
                            }
                            if (currentStyle.width != null) {
                                resultTrack.lineWidth = currentStyle.width!!
                            }
                        }
                    } else if (styleUrlById!!.size == 0 && currentPlacemark.styleUrl != null) {
                        val currentStyle: Style? = styleById!!.get(
                            currentPlacemark.styleUrl!!.replace("\t|\n|\r".toRegex(), "").substring(1)
                        )
                        if (currentStyle != null) {
                            if (currentStyle.color != null) {
                                resultTrack.color = parseColor(currentStyle.color)
                            }
                            if (currentStyle.width != null) {
                                resultTrack.lineWidth = currentStyle.width!!
                            }
                        }
                    }
                    // Prepare coordinate-pair
                    for (currentCoordinate in currentPlacemark.coordinates!!.split("\\s+".toRegex()).toTypedArray()) {
                        val coordinates =
                            currentCoordinate.split(",".toRegex()).toTypedArray()
                        if (coordinates.size >= 2) {
                            lastTrackPoint = TrackPoint(coor = PointF(coordinates[0].toFloat(), coordinates[1].toFloat()))
                            resultTrack.addTrackpoint(lastTrackPoint!!)
                            if (coordinates.size >= 3) {
                                // An empty third field leaves the elevation untouched, and an
                                // unreadable one sets it to 0.
                                if (coordinates[2] != "") {
                                    try {
                                        lastTrackPoint!!.elevation = (coordinates[2].toFloat())
                                    } catch (_: NumberFormatException) {
                                        lastTrackPoint!!.elevation = (0f)
                                    }
                                }
                            }
                        }
                    }
                } else if (currentPlacemark.type == PlacemarkType.Waypoint) {
                    // The whole text is split on commas without a whitespace split, so the first
                    // two numbers form the position and anything after is read only as far as the
                    // elevation field.
                    val coordinates =
                        currentPlacemark.coordinates!!.split(",".toRegex()).toTypedArray()
                    if (coordinates.size >= 2) {
                        val currentWaypoint = Waypoint(coor = PointF(coordinates[0].toFloat(), coordinates[1].toFloat()))
                        waypoints.add(currentWaypoint)
                        if (coordinates.size >= 3) {
                            if (coordinates[2] != "") {
                                try {
                                    currentWaypoint.elevation = (coordinates[2].toFloat())
                                } catch (e: NumberFormatException) {
                                    currentWaypoint.elevation = (0f)
                                }
                            }
                        }
                        if (currentPlacemark.name != null) {
                            currentWaypoint.name = (currentPlacemark.name!!)
                        }

                        // A color entry is added only when there are no StyleMaps or the placemark
                        // has a styleUrl. The lookup goes straight to styleById and skips
                        // styleUrlById; a missing style uses the fixed default string, and a style
                        // without color gives red through parseColor.
                        if (styleUrlById!!.size == 0 || currentPlacemark.styleUrl != null) {
                            // A Point without a styleUrl gets the default color below.
                            val currentStyle: Style? = currentPlacemark.styleUrl?.let {
                                styleById!!.get(it.replace("\t|\n|\r".toRegex(), "").substring(1))
                            }
                            // When a LabelStyle has been seen, waypoints add nothing, so colors
                            // keeps the LabelStyle entries.
                            if (!this.hasLabelStyle) {
                                if (currentStyle == null) {
                                    colors.add(parseColor("ffd654a0"))
                                } else {
                                    val colorstring = currentStyle.color
                                    colors.add(parseColor(colorstring))
                                }
                            }
                        }
                    }
                } else if (currentPlacemark.type == PlacemarkType.Polygon) {
                    val currentPolygon = Polygon()
                    polygons.add(currentPolygon)
                    if (currentPlacemark.name != null) {
                        currentPolygon.name = (currentPlacemark.name!!)
                    }
                    // Use the colors and width of the referenced style if available
                    if (currentPlacemark.styleUrl != null && styleUrlById!!.size != 0 && styleById != null) {
                        val currentStyle: Style? = styleUrlById!!.get(
                            currentPlacemark.styleUrl!!.replace("\t|\n|\r".toRegex(), "").substring(1)
                        )?.let {
                            styleById!!.get(
                                it
                            )
                        }
                        if (currentStyle != null) {
                            if (currentStyle.color != null) {
                                currentPolygon.color = (parseColor(currentStyle.color))
                            }
                            if (currentStyle.fillColor != null) {
                                currentPolygon.setFillColor(parseColor(currentStyle.fillColor))
                            }
                            if (currentStyle.width != null) {
                                currentPolygon.setLineWidth(currentStyle.width!!)
                            }
                        }
                    } else if (styleUrlById!!.size == 0 && currentPlacemark.styleUrl != null) {
                        val currentStyle: Style? = styleById!!.get(
                            currentPlacemark.styleUrl!!.replace("\t|\n|\r".toRegex(), "").substring(1)
                        )
                        if (currentStyle != null) {
                            if (currentStyle.color != null) {
                                currentPolygon.color = (parseColor(currentStyle.color))
                            }
                            if (currentStyle.fillColor != null) {
                                currentPolygon.setFillColor(parseColor(currentStyle.fillColor))
                            }
                            if (currentStyle.width != null) {
                                currentPolygon.setLineWidth(currentStyle.width!!)
                            }
                        }
                    }
                    // Prepare coordinate-tripel
                    for (currentCoordinate in currentPlacemark.coordinates!!.split("\\s+".toRegex()).toTypedArray()) {
                        val coordinates =
                            currentCoordinate.split(",".toRegex()).toTypedArray()

                        if (coordinates.size >= 2) {
                            lastPolygonPoint = PolygonPoint(
                                coor = PointF(
                                    coordinates[0].toFloat(),
                                    coordinates[1].toFloat()
                                )
                            )
                            currentPolygon.addPolypoint(lastPolygonPoint!!)
                            if (coordinates.size >= 3) {
                                if (coordinates[2] != "") {
                                    try {
                                        lastPolygonPoint!!.elevation = (coordinates[2].toFloat())
                                    } catch (e: NumberFormatException) {
                                        lastPolygonPoint!!.elevation = (0f)
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Reached by placemarks that have coordinates but no type, for example when no
                    // Point, LineString, Polygon or LatLonBox tag was seen.
                    Log.v("smmakmlparse", "Error: KML-Placemark with no Type found.")
                }
            }
        }

        /**
         * Only the element that opened the current section clears it. For example, </coordinates>
         * inside a Polygon leaves the section as "Polygon", while </Polygon> clears it.
         */
        private fun handleEndTag(pp: XmlPullParser) {
            val tagName: String = pp.name
            Log.v("smmakmlparse", "Processing End of tag:" + tagName)
            if (tagName == section)
                section = ""
            currentTag = ""
        }


        /**
         * The checks are independent ifs on the tag name, and each one sets the type, the section
         * or a new placemark. Placemark and GroundOverlay start a new current placemark, and
         * everything after that attaches to it.
         */
        private fun handleStartTag(pp: XmlPullParser) {
            val tagName: String = pp.name
            currentTag = tagName
            if (pp.name.length > 0) {
                if (tagName == "Point") {
                    currentPlacemark.type = PlacemarkType.Waypoint
                    tagPath.add(currentTag)
                }
                if (tagName == "LineString") {
                    currentPlacemark.type = PlacemarkType.Track
                    tagPath.add(currentTag)
                }
                if (tagName == "Polygon") {
                    currentPlacemark.type = PlacemarkType.Polygon
                    section = "Polygon"
                }
                if (tagName == "LineStyle") {
                    section = "LineStyle"
                    currentPlacemark.style = Style()
                }
                if (tagName == "PolyStyle") {
                    section = "PolyStyle"
                    currentPlacemark.style = Style()
                }
                // A new placemark is added to the list at once, so later text fills the object
                // that is already in placemarks.
                if (tagName == "Placemark") {
                    currentPlacemark = Placemark()
                    placemarks.add(currentPlacemark)
                    section = "Placemark"
                }
                // Overlays get a LatLonBox at once, so the later north, south, east, west,
                // rotation and href text has a target.
                if (tagName == "GroundOverlay") {
                    currentPlacemark = Placemark()
                    currentPlacemark.box = LatLonBox()
                    placemarks.add(currentPlacemark)
                    section = "GroundOverlay"
                }
                if (tagName == "LatLonBox") {
                    section = "LatLonBox"
                    tagPath.add(currentTag)
                    currentPlacemark.type = PlacemarkType.GroundOverlay
                }
                if (tagName == "href") {
                    section = "href"
                }
                if (tagName == "Pair") {
                    section = "Pair"
                }
                // The first attribute is taken as the id, whatever its name. A StyleMap without
                // attributes throws IndexOutOfBoundsException, which is caught, and styleId keeps
                // its previous value.
                if (tagName == "StyleMap") {
                    try {
                        if (pp.getAttributeValue(0) != null)
                            styleId = pp.getAttributeValue(0)
                    } catch (e: IndexOutOfBoundsException) {
                        Log.v("smmakmlparse", "style-id is null")
                    }
                }
                if (tagName == "LabelStyle") {
                    section = "LabelStyle"
                }
                // A Style without attributes is stored under the next counter key, and the current
                // placemark's styleUrl is set to "#" plus that key; for example, the first such
                // style becomes "0" with styleUrl "#0". A Style with an id is stored under the id
                // and, while no StyleMap has been seen, also under a counter key that replaces the
                // placemark's styleUrl.
                if (tagName == "Style") {
                    section = "Style"
                    currentStyle = Style()
                    try {
                        if (pp.attributeCount == 0) {
                            styleById!!.put(styleCount.toString(), currentStyle!!)
                            currentPlacemark.styleUrl = "#" + styleCount
                            styleCount++
                        } else {
                            if (pp.getAttributeValue(0) != null) {
                                val styleID = pp.getAttributeValue(0)
                                styleById!!.put(styleID, currentStyle!!)
                                // Once a StyleMap has been seen, a Style with an id is registered
                                // only under that id and the placemark's styleUrl is left as the
                                // file gave it.
                                if (styleId != null)
                                    return
                                styleById!!.put(styleCount.toString(), currentStyle!!)
                                currentPlacemark.styleUrl = "#" + styleCount
                                styleCount++
                            } else {
                                Log.v("smmakmlparse", "style-id is null")
                            }
                        }
                    } catch (e: IndexOutOfBoundsException) {
                        Log.v("smmakmlparse", "style-id is null")
                    }
                }
            }
        }

        /**
         * Handle the text-event. Assign the text to the correct position
         */
        private fun handleText(pp: XmlPullParser) {
            // Text is routed by section and currentTag. The checks are independent, so one text
            // event can match more than one of them, such as coordinates inside a Polygon section.
            val txt: String = pp.text
            if (currentPlacemark != null) {
                // name and styleUrl are taken only while the section is exactly "Placemark"; after
                // a nested Style, LineStyle or Polygon section closes, the section is "" and later
                // name or styleUrl text is not stored.
                if (section == "Placemark") {
                    tagPath.add(currentTag)
                    if (currentTag == "styleUrl") {
                        currentPlacemark.styleUrl = txt
                    }
                    if (currentTag == "name") {
                        if (txt == "SPM-Drawing")
                            drawing = true
                        currentPlacemark.name = (txt)
                    }
                }
                // Coordinates are taken in any section, so Point, LineString and Polygon geometry
                // all land in the same field.
                if (currentTag == "coordinates") {
                    currentPlacemark.coordinates = (txt)
                    // A first value beyond 180 cannot be a longitude: it is a Swiss grid easting.
                    val first = txt.trim().split(",")[0].toDoubleOrNull()
                    if (first != null && Math.abs(first) > 180.0)
                        isSwissGrid = true
                }
                // Requires an open StyleMap: styleId!! throws when a Pair's styleUrl comes before
                // any StyleMap with an id. The stored value drops the first character of the text,
                // normally the '#'.
                if (section == "Pair") {
                    if (currentTag == "key") {
                        pairKeyIsNormal = (txt == "normal")
                    }
                    if (currentTag == "styleUrl" && pairKeyIsNormal) {
                        styleUrlById?.put(
                            styleId!!.replace("\t|\n|\r".toRegex(), ""), txt.substring(1)
                        )
                        pairKeyIsNormal = false
                    }
                }
                // width must be a plain number, because toFloat throws NumberFormatException on
                // anything else and parse then returns false.
                if (section == "LineStyle") {
                    if (currentTag == "color")
                        currentStyle!!.color = txt
                    if (currentTag == "width")
                        currentStyle!!.width = txt.toFloat()
                }
                if (section == "PolyStyle") {
                    if (currentTag == "color") {
                        currentStyle!!.fillColor = txt
                    }
                }
                if (section == "Polygon")
                    drawing = true
                // Every text event in this section adds one color, including whitespace between
                // child elements; text that is not 8 characters long becomes red through
                // parseColor.
                if (section == "LabelStyle") {
                    hasLabelStyle = true
                    colors.add(parseColor(pp.text))
                }
                // Any text in this section marks the placemark as an overlay, and a name child
                // sets its name.
                if (section == "GroundOverlay") {
                    drawing = true
                    tagPath.add(currentTag)
                    currentPlacemark.type = PlacemarkType.GroundOverlay
                    section = "GroundOverlay"
                    if (currentTag == "name")
                        currentPlacemark.name = txt
                }
                // Box edges stay strings here and are converted with toFloat only in the second
                // pass.
                if (section == "LatLonBox") {
                    if (currentTag == "north")
                        currentPlacemark.box?.north = txt
                    if (currentTag == "south")
                        currentPlacemark.box?.south = txt
                    if (currentTag == "east")
                        currentPlacemark.box?.east = txt
                    if (currentTag == "west")
                        currentPlacemark.box?.west = txt
                    if (currentTag == "rotation")
                        currentPlacemark.box?.rotation = txt
                }
                // Icon hrefs ending in "pushpin.png" are skipped, so they don't replace an overlay
                // image URL.
                if (section == "href") {
                    if (!txt.endsWith("pushpin.png")) // pushpin icons are ignored
                        currentPlacemark.box?.href = txt
                }
            }
        }


        /**
         * Raw text of a KML LatLonBox; parseDocument converts it, and rotation is the only value
         * that may be absent.
         */
        inner class LatLonBox{
            var north: String? = null
            var south: String? = null
            var east: String? = null
            var west: String? = null
            var rotation: String? = null
            var href: String? = null
        }

        /**
         * Raw per-placemark data gathered during events; coordinates stays unparsed text until the
         * second pass.
         */
        inner class Placemark {
            var name: String? = null
            var styleUrl: String? = null
            var coordinates: String? = null
            var type: PlacemarkType? = null
            var style: Style? = null
            var box: LatLonBox? = null

            override fun toString(): String {
                return "Name=" + name +
                        "; type=" + type +
                        "; coordinates=" + coordinates +
                        "; styleURL=" + styleUrl
            }
        }
        /**
         * width defaults to 5, so a referenced style without a width still sets the line width to
         * 5. color and fillColor keep the KML aabbggrr text.
         */
        inner class Style {
            var id: String? = null
            var width: Float? = 5f
            var color: String? = null
            var fillColor: String? = null

            override fun toString(): String {
                return "Id=" + id +
                        "; width=" + width +
                        "; color=" + color +
                        "; fillcolor=" + fillColor
            }
        }
        /**
         * Any exception makes this return false. An exception in the event loop leaves the result
         * lists empty, and one in the conversion pass leaves the items converted before it.
         */
        internal fun parse(inputStream: InputStream): Boolean {
            try {
                parseDocument(inputStream)
            } catch (e: Exception) {
                Log.v("smmakmlparse", "Exception while parsing " + e)
                e.printStackTrace()
                return false
            }
            return true
        }
    }


    /**
     * Parse the gpx file data
     * @param string The Gpx-data
     * @return GpxReader instance containing the parsed data
     */
    fun parseGpx(string: String): GpxReader {
        // The Boolean result of parse is not passed on, so a failed parse shows only as empty or
        // partly filled lists.
        val xml = GpxReader()
        xml.parse(string)
        logInfo { "GPX - Got tracks: " + xml.tracks }
        logInfo { "Got Waypoints: " + xml.waypoints }
        logInfo { "Done parsing" }
        return xml
    }

    /**
     * Parse the kml file data
     * @param inputStream The Kml-data
     * @return KmlReader instance containing the parsed data
     */
    fun parseKml(inputStream: InputStream): KmlReader {
        // As with GPX, a failed parse is not reported to the caller; the reader is returned with
        // whatever lists it holds.
        val xml = KmlReader()
        xml.parse(inputStream)
        logInfo { "KML - Got tracks: " + xml.tracks }
        logInfo { "Got Waypoints: " + xml.waypoints }
        logInfo { "Got Polys: " + xml.polygons }
        logInfo { "Done parsing" }
        return xml
    }

    /**
     * Parse the file data
     * @param inputStream Loc-Stream
     * @return Waypoint-Object retrieved from the Loc-File
     */
    fun parseLoc(inputStream: InputStream):Waypoint? {
        // Any exception, including I/O errors from re-reading the stream, gives a null waypoint.
        val xml = LocReader()
        var result: Waypoint? = null
        try {
            result = xml.parse(inputStream)
        }catch (e: Exception){
            logInfo { "Exception wile parsing Loc: "+e.message }
        }
        return result
    }

    // Trims the text and removes a surrounding CDATA section
    fun readText(aText: String): String {
        // Trims characters up to ' ' from both ends, then unwraps a surrounding CDATA section. For
        // example "  <![CDATA[Hi]]> " becomes "Hi". Text of only whitespace becomes "".
        var text = aText
        Log.v("locparse", "String detected: " + text)
        var start = 0
        var end = text.length - 1
        var startWrite = false
        var x = 0
        // First x moves right past leading whitespace; after the first visible character, end
        // moves left past trailing whitespace. The loop ends when end reaches a visible character
        // or x passes end.
        while (x <= end) {
            val test = if (startWrite) end else x
            val charAt = text[test]
            val cond = charAt <= ' '
            if (!startWrite) {
                if (!cond) {
                    startWrite = true
                    continue
                }
                x++
            } else {
                if (!cond) break
                end--
            }
        }
        text = text.subSequence(x, end + 1).toString()
        // For "<![CDATA[Hi]]>", substring(9) is "Hi]]>", "]]>" is at 2, so the text becomes
        // substring(9, 11), which is "Hi". Anything after "]]>" is dropped. A missing "]]>" throws
        // IllegalStateException through error().
        if (text.startsWith("<![CDATA[")) {
            start += 9
            val e = text.substring(9).indexOf("]]>")
            if (e == -1) error("argument starts with <![CDATA[ but cannot find pairing ]]>")
            end = e
            text = text.substring(start, start + end)

        }
        return text
    }

    /**
     * Parses GPX text without an XML parser. parse resets the result lists, so each call replaces
     * the previous results, but inMetadata, hasMetadataName and lastName carry over between calls.
     */
    inner class GpxReader() {
        // This class parses the GPX - file.

        /************************************************* Result data **************************************************/
        /** The tracks read from the file. Each track corresponds to one trk- or rte-element in the input.*/
        var tracks: MutableList<Track> = mutableListOf()
            private set

        /** The waypoints read from the file. */
        var waypoints: MutableList<Waypoint> = mutableListOf()
            private set

        private var routes: MutableList<Track> = mutableListOf()

        // Temporary state variables needed for parsing

        private var currentTrack: Track? = null
        private var currentWaypoint: Waypoint? = null

        private var currentTrackPoint: TrackPoint? = null
        /**
         * Flips at every tag whose text contains "metadata", both opening and closing, so it is
         * true between <metadata> and </metadata>.
         */
        private var inMetadata = false
        private var hasMetadataName = false
        /**
         * Name from the metadata block. When it is set and not empty, it replaces the names of the
         * tracks and waypoints that follow.
         */
        private var lastName = ""

        /** Date formats used to parse the time stamps, with and without milliseconds and zone */
        private val isoMillisFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
        private val isoSecondsFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
        private val isoMillisZoneFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
        private val isoSecondsZoneFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")


        /**
         * Parses the provided gpx data and fills this object.
         * @param text The Gpx-Data read from file.
         * @return true, if no problems occured; false, if the file was not a valid Gpx-XML-file.
         */
        fun parse(text: String): Boolean {
            // Builds results as tags stream past: trk, rte and wpt open a new item and close the
            // previous one, and child tags fill whichever item is open. Any exception returns
            // false, keeping the items finished before it.
            try {
                this.tracks = ArrayList<Track>()
                this.waypoints = ArrayList<Waypoint>()
                this.routes = ArrayList<Track>()
                var aTrackSegment = false


                // Group 1 is the tag text between '<' and '>', and group 2 is the text up to the
                // next '<' not followed by '!', so a CDATA section stays inside the value. For
                // example "<name>Foo</name>" gives "name" and "Foo".
                val oPattern = Pattern.compile("<([\\s\\S][^<!]*?)>([\\s\\S]*?)<(?!!)")
                val op2 = Pattern.compile("(.*?)=\"(.*?)\"")

                var matcher = oPattern.matcher(text)

                var date: Date? = null

                var i = 0
                var trackPointIsInTrackSegment = true


                var color: String? = null

                var opacity = 255
                while (matcher.find(i)) {
                    // The next search starts at the '<' that ended this match, so the following
                    // tag, such as "</name>", is found next.
                    i = matcher.end() - 1
                    var strParamData = matcher.group(1) ?: ""
                    // Checked before closing tags are skipped, so the closing tag flips the flag
                    // back.
                    if (strParamData.contains("metadata")){
                        inMetadata = !inMetadata
                        Log.d("gpximport",inMetadata.toString())
                    }
                    // Closing tags carry no data; the open item is closed only when the next trk,
                    // rte or wpt starts or the input ends.
                    if (strParamData.startsWith("/"))
                        continue
                    // Splits the tag name from its attributes. For example 'trkpt lat="47.1"
                    // lon="8.2"' gives the name "trkpt" and the attribute text 'lat="47.1"
                    // lon="8.2"'.
                    val strParams = strParamData
                        .split("\\s+".toRegex(), 2)
                        .toTypedArray()
                    if (strParams.isNotEmpty()){
                        strParamData = strParams[0]
                    }
                    val strKey = if (strParams.size > 1) strParams[1] else null
                    // Whitespace-only or empty text becomes null, so the value checks below only
                    // ever see null or non-empty text.
                    val strValue = matcher.group(2)?.trim { it <= ' ' }?.let {
                        if (it.isNotEmpty()) matcher.group(2)?.trim { it <= ' ' } else null
                    }



                    var map: HashMap<String, String>? = null
                    // Attribute text becomes a map, for example lat="47.1" lon="8.2" gives lat to
                    // "47.1" and lon to "8.2". Later duplicates overwrite earlier ones.
                    if (strKey != null) {
                        map = HashMap<String, String>()
                        val opMatcher = op2.matcher(strKey)
                        while (opMatcher.find()) {
                            val po: String? = opMatcher.group(1)?.trim { it <= ' ' }?.let {
                                opMatcher.group(1)?.trim { it <= ' ' }
                            }
                            val pValue: String? = opMatcher.group(2)?.trim { it <= ' ' }?.let {
                                opMatcher.group(2)?.trim { it <= ' ' }
                            }
                            map[po ?: "dummy"] = pValue ?: ""
                        }
                    }
                    when {
                        // Closes any open track or waypoint before starting the new track; rte is
                        // handled exactly like trk.
                        strParamData == "trk" || strParamData == "rte" -> {
                            val currentTrack = currentTrack
                            if (currentTrack != null) {
                                // Items without their own time get the last free-standing time,
                                // such as the metadata time, or the current time when no time was
                                // read.
                                if (currentTrack.timestamp == 0L) currentTrack.timestamp = if (date != null) date!!.time else Date().time
                                // Tracks without points are dropped, while waypoints were already
                                // added when they were created.
                                if (this.currentTrack!!.trackpoints.size > 0) this.tracks.add(this.currentTrack!!)
                                this.currentTrack = null
                            }

                            val currentWaypoint = currentWaypoint
                            if (currentWaypoint != null) {
                                if (currentWaypoint.timestamp == 0L) currentWaypoint.timestamp = if (date != null) date!!.time else Date().time
                                this.currentWaypoint = null
                            }

                            this.currentTrack = Track()
                            this.currentWaypoint = null
                            currentTrackPoint = null

                            // Marks that name, cmt and desc before the first point belong to the
                            // track, not to a waypoint.
                            aTrackSegment = true
                        }

                        strParamData == "wpt" -> {
                            // In this case, we have to assign a timestamp to the last Track and the last Waypoint, if this has not been done already
                            val track1 = this.currentTrack
                            if (track1 != null) {
                                if (track1.timestamp == 0L) track1.timestamp = if (date != null) date!!.time else Date().time
                                if (this.currentTrack!!.trackpoints.size > 0) this.tracks.add(this.currentTrack!!)
                                this.currentTrack = null
                            }

                            val currentWaypoint = currentWaypoint
                            if (currentWaypoint != null) {
                                if (currentWaypoint.timestamp == 0L) currentWaypoint.timestamp = if (date != null) date!!.time else Date().time
                                this.currentWaypoint = null
                            }

                            // lat and lon attributes are required, and a wpt without them throws
                            // on !!, making parse return false. PointF holds longitude as x and
                            // latitude as y.
                            this.currentWaypoint = Waypoint(
                                coor = PointF(
                                    map!!["lon"]!!.toFloat(),
                                    map["lat"]!!.toFloat()
                                )
                            )
                            // Waypoints go into the result list as soon as they start, and later
                            // tags only fill in their fields.
                            waypoints.add(this@GpxReader.currentWaypoint!!)
                            this.currentTrack = null
                            currentTrackPoint = null

                            aTrackSegment = false
                        }
                        // Android's Color.parseColor reads forms such as "#RRGGBB", "#AARRGGBB" or
                        // color names. Text it cannot read is logged and leaves the track color
                        // unchanged.
                        strParamData == "color" -> {
                            color = strValue

                            if (color == "")
                                continue
                            try{
                                this.currentTrack?.color = (Color.parseColor(color))
                            }
                            catch (err: IllegalArgumentException) {
                                logInfo{"Color "+color+" can not be parsed"}
                            }
                        }
                        // Applies the opacity from the latest opacity tag to the parsed color. For
                        // example, opacity 0.5 gives alpha 127 on the track color.
                        strParamData == "trackcolor" -> {
                            color = strValue

                            if (color == "")
                                continue
                            try{
                                currentTrack?.color = (Color.parseColor(color))
                                currentTrack?.color=(Color.argb(opacity, Color.red(currentTrack!!.color), Color.green(currentTrack!!.color) , Color.blue(currentTrack!!.color)))
                            }
                            catch (err: IllegalArgumentException) {
                                logInfo{"Trackcolor "+color+" can not be parsed"}
                            }
                        }
                        // A value that is not a number is logged and ignored, since
                        // NumberFormatException is an IllegalArgumentException. An empty element
                        // gives a null value and sets the width to 4.
                        strParamData == "width" || strParamData == "weight" -> {
                            if (strValue!="") {
                                try {
                                    currentTrack?.lineWidth = strValue?.toFloat() ?: 4f
                                } catch (err: IllegalArgumentException) {
                                    logInfo { "Width " + strValue + " can not be parsed" }
                                }
                            }
                        }
                        // The value is a fraction. For example 0.5 gives (255 * 0.5).toInt() =
                        // 127, and anything below 0.01 is treated as 1, which gives 255. The
                        // opacity is also kept for later trackcolor tags.
                        strParamData == "trackopacity" || strParamData == "opacity" -> {
                            if (strValue!="") {
                                var newopacity = 1f
                                try {
                                    newopacity = if(strValue!=null) strValue.toFloat() else 1f
                                    if (newopacity < 0.01) {
                                        logInfo { "Opacity " + strValue + " is invalid" }
                                        newopacity = 1f
                                    }
                                    opacity = ((255 * newopacity).toInt())
                                    currentTrack?.color = (Color.argb(opacity, Color.red(currentTrack!!.color), Color.green(currentTrack!!.color) , Color.blue(currentTrack!!.color)))
                                } catch (err: IllegalArgumentException) {
                                    logInfo{"Opacity " + strValue + " can not be parsed"}
                                }
                            }
                        }
                        // A name goes to the track while a trk or rte has no points yet, and to
                        // the current waypoint otherwise. Names after a track's first point reach
                        // no item.
                        strParamData.equals("name", ignoreCase = true) ->{
                            if (strValue!=null){

                                if (inMetadata) {
                                    this.lastName = strValue
                                    this.hasMetadataName = true
                                }

                                if (!inMetadata) {
                                    // When a metadata name exists, it replaces the item's own name
                                    // text.
                                    if (this.hasMetadataName && this.lastName !="") {
                                        if (aTrackSegment && currentTrackPoint == null) // handle name of trk and rte
                                            this.currentTrack?.name = (this.lastName)
                                        else this.currentWaypoint?.name = (this.lastName) // name of waypoints
                                    } else {
                                        if (aTrackSegment && currentTrackPoint == null) this.currentTrack?.name = (readText(strValue)) // handle name of trk and rte
                                        else this.currentWaypoint?.name = (readText(strValue)) // name of waypoints
                                    }
                                }
                            }
                        }
                        // cmt fills only an empty description, while desc always overwrites. So
                        // "desc B" followed by "cmt A" keeps B, and "cmt A" followed by "desc B"
                        // also ends with B.
                        strParamData.equals("cmt", ignoreCase = true) -> {
                            if (strValue!=null) {
                                if (aTrackSegment && currentTrackPoint == null && this.currentTrack!!.description == "")
                                    this.currentTrack?.description = (readText(strValue))  // handle cmt of trk and rte
                                else
                                    if (this.currentWaypoint != null && this.currentWaypoint!!.description == "")
                                        this.currentWaypoint!!.description = (readText(strValue)) // cmt of waypoints
                            }
                        }
                        strParamData.equals("desc", ignoreCase = true) -> {
                            if (strValue!=null) {
                                if (aTrackSegment && currentTrackPoint == null)
                                    this.currentTrack?.description = (readText(strValue))  // handle desc of trk and rte
                                else
                                    this.currentWaypoint?.description = (readText(strValue)) // desc of waypoints
                            }
                        }

                        // The next trkpt starts a new part of the track. The flag also starts out
                        // true, so the first point of any track or route is marked.
                        strParamData.equals("trkseg", ignoreCase = true) -> {
                            if (aTrackSegment) trackPointIsInTrackSegment = true
                        }

                        // Points need lat and lon attributes just like waypoints. After a wpt no
                        // track is open, so points without a new trk are not stored in any track.
                        strParamData.equals("trkpt", ignoreCase = true) || strParamData.equals("rtept", ignoreCase = true) -> {
                            currentTrackPoint = TrackPoint(
                                coor = PointF(
                                    map!!["lon"]!!.toFloat(),
                                    map["lat"]!!.toFloat()
                                )
                            )
                            // Only the first point after a trkseg, or the first point in the file,
                            // gets isNewPart.
                            if (trackPointIsInTrackSegment) {
                                currentTrackPoint!!.isNewPart = true
                                trackPointIsInTrackSegment = false
                            }

                            currentTrack?.addTrackpoint(currentTrackPoint!!)
                        }




                        strParamData.equals("time", ignoreCase = true) -> {
                            // The formats are tried in this order and the first success wins.
                            // SimpleDateFormat.parse(String) does not have to consume the whole
                            // text, so characters after the matched pattern are ignored; the zone
                            // patterns go first so that a zone is not ignored. Patterns without a
                            // zone read the time in the device's default time zone.
                            if (strValue != null) {
                                // "Z" and "+hh:mm" become "+0000" and "+hhmm", the form the zone patterns read
                                val timeText = strValue.replace(Regex("Z$"), "+0000").replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
                                // try to parse with milliseconds and zone
                                var parsedDate: Date? = null
                                try {
                                    parsedDate = isoMillisZoneFormat.parse(timeText)
                                } catch (e: ParseException) {
                                    Log.d("MapImport","error")
                                }
                                // try to parse with zone, without milliseconds
                                if (parsedDate == null) {
                                    try {
                                        parsedDate = isoSecondsZoneFormat.parse(timeText)
                                    } catch (e: ParseException) {
                                        Log.d("MapImport","error")
                                    }
                                }
                                // try to parse without zone
                                if (parsedDate == null) {
                                    try {
                                        parsedDate = isoMillisFormat.parse(timeText)
                                    } catch (e: ParseException) {
                                        Log.d("MapImport","error")
                                    }
                                }
                                if (parsedDate == null) {
                                    try {
                                        parsedDate = isoSecondsFormat.parse(timeText)
                                    } catch (e: ParseException) {
                                        Log.d("MapImport","error")
                                    }
                                }
                                // The nearest open item takes the time: the current point first,
                                // then the current waypoint. Otherwise the time becomes the
                                // default timestamp for items closed later.
                                if (parsedDate != null) {
                                    if (currentTrackPoint != null)
                                        currentTrackPoint!!.timestamp = parsedDate.time
                                    else if (currentWaypoint != null)
                                        currentWaypoint!!.timestamp = parsedDate.time
                                    else
                                        date = parsedDate
                                } else logWarning { "GpxReader: could not parse date: $strValue" }
                            }
                        }

                        // Elevation is stored only on track points, so a waypoint's ele is
                        // ignored. Values that are not numbers are dropped silently.
                        strParamData.equals("ele", ignoreCase = true) -> {
                            if (strValue!=null) {
                                try {
                                    currentTrackPoint?.elevation = (strValue.toFloat())
                                } catch (e: Exception) {
                                }
                            }
                        }


                        else -> {
                            //no action
                        }
                    }
                }
                // Closes the items still open at the end of the input, with the same timestamp
                // default and the same empty-track rule as when a new item starts.
                if (this.currentTrack != null) {
                    if (this.currentTrack!!.timestamp == 0L) this.currentTrack!!.timestamp = if (date != null) date.time else Date().time
                    if (this.currentTrack!!.trackpoints.size > 0) this.tracks.add(this.currentTrack!!)
                    this.currentTrack = null
                }

                if (this.currentWaypoint != null) {
                    if (this.currentWaypoint!!.timestamp == 0L) this.currentWaypoint!!.timestamp = if (date != null) date.time else Date().time
                    this.currentWaypoint = null
                }

                return true
            } catch (ex: Exception) {
                logError { "Exception while parsing GPX: $ex" }
                return false
            }

        }
    }

    /**
     * Reads a LOC document into one waypoint. parse may decode the stream twice, first with the
     * detected encoding and then as ISO-8859-1.
     */
    inner class LocReader() {



        // This class parses the Loc- File.

        /**
         * Parses the provided Loc-data.
         *
         * @param aText The Loc-Data read from file.
         * @param cs The charset of the data, or null to detect it.
         * @return the waypoint read from the data, or null if there is none.
         */
        private fun parseWithCharset(aText: InputStream,cs:String?): Waypoint? {
            // currentState is "name" only between a name start tag and the next end tag, so only
            // that text becomes the name.
            var currentState = ""
            var resultLoc: Waypoint? = null


            val factory = XmlPullParserFactory.newInstance()
            factory.isNamespaceAware = false

            val pp = factory.newPullParser()

            // With a null charset, XmlPullParser works the encoding out from the XML declaration
            // or the byte order mark.
            pp.setInput(aText, cs)
            var eventType = pp.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {

                Log.v("locparse", "XPP-Eventtype = $eventType")

                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        Log.v("locparse", "Start tag " + pp.name)
                        val strTagName = pp.name
                        when (strTagName) {
                            "coord" -> if (pp.attributeCount == 2) {
                                val latText = pp.getAttributeValue(null, "lat")
                                val lonText = pp.getAttributeValue(null, "lon")
                                Log.v("locparse", "Lat $latText - Lon: $lonText")
                                val lat = latText.toFloat()
                                val lon = lonText.toFloat()

                                // A coord before any waypoint tag is dropped, and a later waypoint
                                // tag starts a fresh result, so the last waypoint in the document
                                // is the one returned.
                                if (resultLoc != null) resultLoc.coor = PointF(lon, lat)
                            }

                            "waypoint" -> {
                                // Starting a new document... create result loc-object
                                resultLoc = Waypoint()
                                // LOC data has no time here, so the waypoint gets the moment of
                                // parsing.
                                resultLoc.timestamp = Date().time
                            }
                            "name" -> currentState = "name"
                        }// Ignore everything else
                    }

                    XmlPullParser.END_TAG -> {
                        Log.v("locparse", "End tag " + pp.name)
                        currentState = ""
                    }

                    XmlPullParser.START_DOCUMENT ->
                        Log.v("locparse", "Start parsing")

                    XmlPullParser.TEXT -> {
                        val strText = pp.text
                        when (currentState) {
                            "name" -> if (resultLoc != null) {
                                try {
                                    // readText throws IllegalStateException on CDATA without a
                                    // closing "]]>", and the raw text is used instead.
                                    resultLoc.name = readText(strText)
                                } catch (err: IllegalStateException) {
                                    resultLoc.name = strText
                                }
                            }
                            else -> {}
                        }//no action
                    }

                    else -> {}
                }
                eventType = pp.next()
            }

            return resultLoc
        }
        /**
         * Decodes with the detected charset first. If the name contains U+FFFD, the stream is
         * rewound and decoded again as ISO-8859-1.
         */
        fun parse(inputStream: InputStream) :Waypoint? {
            val mutableDoc=BufferedInputStream(inputStream)
            var result: Waypoint? = null
            // use closes the buffered stream, and with it the caller's stream, when parsing ends
            // or fails.
            mutableDoc.use {
                // reset works only while at most 16000 bytes have been read since this mark; past
                // that, BufferedInputStream throws IOException, and parseLoc turns it into null.
                mutableDoc.mark(16000)
                result=parseWithCharset(mutableDoc,null)
                // U+FFFD is the character decoders put in place of bytes they cannot decode, which
                // points to a wrong charset guess.
                if(result?.name?.contains("\uFFFD") == true){
                    mutableDoc.reset()
                    result=parseWithCharset(mutableDoc,"ISO-8859-1")
                }
            }
            return result
        }

    }

}
