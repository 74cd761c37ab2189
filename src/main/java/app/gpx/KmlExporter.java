package app.gpx;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

/**
 * Writes a drawing's pins, lines and polygons as KML placemarks.
 * KML colours are aabbggrr (hex, alpha first then blue/green/red).
 */
public final class KmlExporter {


    /**
     * Default colours used when a point's timestamp is 0. Both share the same blue, green and red,
     * but the fill has a lower alpha so polygons stay see-through.
     */
    private String lineColor = "ffd654a0";
    private String fillColor = "55d654a0";

    // Turns an RGB colour into a KML colour; the alpha "XX" stands for fully opaque.
    private final String toKmlColor( long color,  String alpha) {
        // Masking to the low 24 bits drops any alpha in the input and always gives six uppercase
        // digits, even for a negative long. Example: 0xFF336699 with "XX" becomes "ff996633", and
        // with "55" it becomes "55996633".
        String hex = String.format("%06X", color & 0xFFFFFF) ;
        String r= String.valueOf(hex.charAt(0))+hex.charAt(1) ;
        String g =String.valueOf(hex.charAt(2))+hex.charAt(3) ;
        String b= String.valueOf(hex.charAt(4))+hex.charAt(5) ;

        String a;
        if (Objects.equals(alpha, "XX")) {
            a= "ff";
        } else {
            a = alpha;
        }

      return a+ b+ g +r;
    }

    /**
     * Writes the track points to the given file as KML.
     * Returns the file, or null if writing failed.
     */
    public final File writeKml(File file, Track track, HashMap<?, ?> pinNames) {
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(track, "track");

        // The encoding given here must match the one declared in the XML header. The writer is
        // closed when the block exits, even on error.
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {

            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            out.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n");
            out.append("<Document>\n");
            out.append("\t<name>" + "SPM-Drawing" + ".kml</name>\n");

            out.append("<Folder>\n");
            out.append("\t<name>SPM-Drawing</name>\n");
            out.append("\t\t<open>1</open>\n");


            // Stays -1 until the first part starts. The later branches use it to tell whether an
            // open line or polygon must be closed.
            int partMarker = -1; //Kind of the current part: 0 line, 1 polygon, 2 pushpin

            // For an empty track this is -1 and the loop never runs, so only the empty folder is
            // written.
            int lastItemIndex = track.getTrackpoints().size() - 1;

            int i = 0;

            Iterator<TrackPoint> it = track.getTrackpoints().iterator();

            while (it.hasNext()) {

                TrackPoint trackPoint = it.next();

                // p is the index of the next point, used to look ahead and see whether the current
                // part continues.
                int p = i + 1;
                // i only goes negative after int overflow, which this guard turns into an
                // exception.
                if (i < 0) {
                    CollectionsKt.throwIndexOverflow();
                }

                // Add placemark if it is a point

                if (trackPoint.getPointId() == 2) {

                    // The name map is required only when the track holds a pin. It is looked up by
                    // the boxed Integer index, so a missing entry is written as "null". It is escaped
                    // as the GPX export escapes names.
                    Intrinsics.checkNotNull(pinNames);
                    out.append("<Placemark>\n\t<name>" + Track.escapeXml(String.valueOf(pinNames.get(i))) + "</name>\n"); //Publish name of pushpin

                    //Get the colour of the pushpin
                    String pinColor = this.lineColor;
                    // A zero timestamp keeps the default colour; any other value is read as an RGB
                    // colour.
                    if (!Objects.equals(String.valueOf(trackPoint.getTimestamp()), "0")) {
                        pinColor = toKmlColor(trackPoint.getTimestamp(), "XX");
                    }

                    out.append("\t\t<Style id=\"item" + i + "\">\n\t\t\t<IconStyle>\n\t\t\t<scale>1.1</scale>\n\t\t\t<Icon><href>http://maps.google.com/mapfiles/kml/pushpin/ylw-pushpin.png</href></Icon>\n");
                    out.append("\t\t<LineStyle>\n\t\t\t<color>" + pinColor + "</color>\n\t\t</LineStyle>\n");
                    out.append("\t\t<hotSpot x=\"20\" y=\"2\" xunits=\"pixels\" yunits=\"pixels\"/></IconStyle></Style>\n");

                    // KML orders coordinates as longitude,latitude, so x is written first.
                    out.append("<Point>\n\t<coordinates>" + track.getTrackpoints().get(i).getCoor().x + "," + track.getTrackpoints().get(i).getCoor().y + "</coordinates>\n</Point>\n");
                    out.append("</Placemark>");

                    partMarker = 2;

                }


                //The following code opens, continues or closes a line or polygon placemark

                if (trackPoint.isNewPart() && trackPoint.getPointId() == 0) {
                    // A line is opened only if the next point belongs to the same part. A lone
                    // start point writes nothing, yet partMarker still becomes 0.
                    if (i != lastItemIndex && !track.getTrackpoints().get(p).isNewPart()) {
                        out.append("<Placemark>\n\t<name>" + "SPM-Drawing" + "</name>\n");

                        // Style ids carry the point index, so they stay unique within the
                        // document.
                        out.append("\t<Style id=" + "\"item" + i + "\"" + ">\n");

                        String lineString = this.lineColor;
                        if (!Objects.equals(String.valueOf(trackPoint.getTimestamp()), "0")) {
                            lineString = toKmlColor(trackPoint.getTimestamp(), "XX");
                        }
                        out.append("\t\t<LineStyle>\n\t\t\t<color>" + lineString + "</color>\n\t\t\t<width>" + (int) track.getLineWidth() + "</width>\n\t\t</LineStyle>\n");

                        out.append("\t</Style>\n");
                        out.append("\t<LineString>\n\t\t<tesselate>1</tesselate>\n\t\t<coordinates>\n");

                        out.append(track.getTrackpoints().get(i).getCoor().x + "," + track.getTrackpoints().get(i).getCoor().y + " ");
                    }
                    partMarker = 0;
                } else {
                    // Enters when the current part continues, when the open part is not a line or
                    // when this point starts a new part. Otherwise this point ends a line, which is
                    // written and closed below.
                    if (track.getTrackpoints().size() - 1 != i && !track.getTrackpoints().get(p).isNewPart() || partMarker != 0 || trackPoint.isNewPart()) {
                        if (trackPoint.isNewPart() && trackPoint.getPointId() == 1) {

                            if (i != lastItemIndex && !track.getTrackpoints().get(p).isNewPart()) {

                                out.append("<Placemark>\n\t<name>" + "SPM-Drawing" + "</name>\n");
                                out.append("\t<Style id=" + "\"item" + i + "\"" + ">\n");

                                String lineString = this.lineColor;
                                String fillColor1 = this.fillColor;
                                if (!Objects.equals(String.valueOf(trackPoint.getTimestamp()), "0")) {
                                    lineString = toKmlColor(trackPoint.getTimestamp(), "XX");
                                    fillColor1 = toKmlColor(trackPoint.getTimestamp(), "55");
                                }
                                out.append("\t\t<LineStyle>\n\t\t\t<color>" + lineString + "</color>\n\t\t\t<width>" + track.getLineWidth() + "</width>\n\t\t</LineStyle>\n");
                                out.append("\t\t<PolyStyle>\n\t\t\t<color>" +  fillColor1+ "</color>\n\t\t</PolyStyle>\n\t</Style>\n");

                                out.append("\t<Polygon>\n\t\t<tesselate>1</tesselate>\n");
                                out.append("\t\t<outerBoundaryIs>\n\t\t<LinearRing>\n\t\t<coordinates>\n");
                                out.append(track.getTrackpoints().get(i).getCoor().x + "," + track.getTrackpoints().get(i).getCoor().y + " ");
                            }
                            partMarker = 1;

                        }
                        else if (track.getTrackpoints().size() - 1 != i && !track.getTrackpoints().get(p).isNewPart() || partMarker != 1) {
                            // A pin point adds no coordinate here unless a line or polygon is
                            // open.
                            if (trackPoint.getPointId() == 0 || trackPoint.getPointId() == 1 || partMarker == 0 || partMarker == 1) {
                                out.append(track.getTrackpoints().get(i).getCoor().x + "," + track.getTrackpoints().get(i).getCoor().y + " ");
                            }
                        }
                        else {
                            // The coordinate must go out before the closing tags, since the
                            // coordinates element ends right after it.
                            out.append(track.getTrackpoints().get(i).getCoor().x + "," + track.getTrackpoints().get(i).getCoor().y + " ");
                            out.append("\n\t\t</coordinates>\n\t\t</LinearRing>\n\t\t</outerBoundaryIs>\n\t</Polygon>\n</Placemark>\n");
                        }
                    }
                    else {
                        out.append(track.getTrackpoints().get(i).getCoor().x + "," + track.getTrackpoints().get(i).getCoor().y + " ");
                        out.append("\n\t\t</coordinates>\n\t</LineString>\n</Placemark>\n");
                    }
                }
                // Keeps i in step with the iterator for the look-ahead and the index lookups.
                i = p;

            }

            // close elements
            out.append("</Folder>\n" + "</Document>\n" + "</kml>\n");


            out.flush(); // flush; the writer is closed when the block ends

        } catch(IOException e) {
              // On failure the file may hold a partial document, and the caller gets null.
              e.printStackTrace(); return null;
        }

        return file;
    }
}
