/*
 * Holds one polygon's metadata, outline and fill colors, line width and ordered points.
 * addPolypoint flags the first point added to an empty list as starting a new part. equals and
 * hashCode cover the same eleven fields, points included. The mask constructor swaps chosen
 * parameters for defaults before delegating to the full constructor.
 */
package app.gpx;

import android.graphics.Color;
import android.location.Location;

import com.ralsaria.mapslibrary.PlayLocationController;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.NotImplementedError;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Polygon implements PlayLocationController.LocationDelegate {
   private int id;
   private String name;
   private String description;
   private long timestamp;
   private int color;
   private int fillColor;
   private float lineWidth;
   private String commercialId;
   private long lastChange;
   private int serverId;
   /**
    * The reference is final but the list is mutable, and getPolypoints returns this same list, so
    * changes made through it alter the polygon and its hash.
    */
   private final List<PolygonPoint> polypoints;

   @Override
   public void onLocation(Location location) {
      String message = "An operation is not implemented: " + "Not yet implemented";

      throw new NotImplementedError(message);
   }

   public final void addPolypoint(PolygonPoint polygonpoint) {
      Intrinsics.checkNotNullParameter(polygonpoint, "polygonpoint");
      // Only an empty list triggers this, so the flag goes on the first point. A point added later
      // is stored with whatever flag it already carries.
      if (this.polypoints.size() == 0) {
         polygonpoint.setNewPart(true);
      }

      this.polypoints.add(polygonpoint);
   }

   public final int getColor() {
      return this.color;
   }

   public final void setColor(int color) {
      this.color = color;
   }

   public final int getFillColor() {
      return this.fillColor;
   }

   public final void setFillColor(int fillColor) {
      this.fillColor = fillColor;
   }

   public final List<PolygonPoint> getPolypoints() {
      return this.polypoints;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof Polygon)) {
         return false;
      }
      Polygon polygon = (Polygon) o;
      if (id != polygon.id) {
         return false;
      }
      if (!Objects.equals(name, polygon.name)) {
         return false;
      }
      if (!Objects.equals(description, polygon.description)) {
         return false;
      }
      if (timestamp != polygon.timestamp) {
         return false;
      }
      if (color != polygon.color) {
         return false;
      }
      if (fillColor != polygon.fillColor) {
         return false;
      }
      // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, which matches
      // floatToIntBits in hashCode.
      if (Float.compare(lineWidth, polygon.lineWidth) != 0) {
         return false;
      }
      if (!Objects.equals(commercialId, polygon.commercialId)) {
         return false;
      }
      if (lastChange != polygon.lastChange) {
         return false;
      }
      if (serverId != polygon.serverId) {
         return false;
      }
      return Objects.equals(polypoints, polygon.polypoints);
   }

   public final float getLineWidth() {
      return this.lineWidth;
   }

   public final void setLineWidth(float lineWidth) {
      this.lineWidth = lineWidth;
   }

   public final String getName() {
      return this.name;
   }

   public final void setName(String name) {
      Intrinsics.checkNotNullParameter(name, "<set-?>");
      this.name = name;
   }

   @Override
   public int hashCode() {
      // Combines the fields equals compares, in the same order, multiplying by 31 at each step, so
      // equal polygons hash alike.
      int result = id;
      result = result * 31 + name.hashCode();
      result = result * 31 + description.hashCode();
      result = result * 31 + Long.hashCode(timestamp);
      result = result * 31 + color;
      result = result * 31 + fillColor;
      result = result * 31 + Float.floatToIntBits(lineWidth);
      result = result * 31 + commercialId.hashCode();
      result = result * 31 + Long.hashCode(lastChange);
      result = result * 31 + serverId;
      return result * 31 + polypoints.hashCode();
   }

   @Override
   public String toString() {
      return "Polygon(id=" + id + ", name=" + name + ", description=" + description + ", timestamp=" + timestamp + ", color=" + color + ", fillcolor=" + fillColor + ", lineWidth=" + lineWidth + ", commercialid=" + commercialId + ", lastchange=" + lastChange + ", serverid=" + serverId + ", polypoints=" + polypoints + ")";
   }

   /**
    * Rejects a null name, description, commercialid or polypoints. The list is stored as given,
    * not copied.
    */
   public Polygon(int id, String name, String description, long timestamp, int color, int fillcolor, float lineWidth, String commercialid, long lastchange, int serverid, List<PolygonPoint> polypoints) {
      super();
      Intrinsics.checkNotNullParameter(name, "name");
      Intrinsics.checkNotNullParameter(description, "description");
      Intrinsics.checkNotNullParameter(commercialid, "commercialid");
      Intrinsics.checkNotNullParameter(polypoints, "polypoints");
      this.id = id;
      this.name = name;
      this.description = description;
      this.timestamp = timestamp;
      this.color = color;
      this.fillColor = fillcolor;
      this.lineWidth = lineWidth;
      this.commercialId = commercialid;
      this.lastChange = lastchange;
      this.serverId = serverid;
      this.polypoints = polypoints;
   }

   // A polygon with every field at its default value and no points.
   public Polygon() {
      // 0x7FF sets the low eleven bits, one per parameter, so every null or zero passed here is
      // replaced by its default.
      this(0, null, null, 0L, 0, 0, 0.0F, null, 0L, 0, null, 0x7FF, null);
   }

   // Each bit of defaultMask selects the default value for the matching parameter
   public Polygon(int id, String name, String description, long timestamp, int color, int fillcolor, float lineWidth, String commercialid, long lastchange, int serverid, List polypoints, int defaultMask, DefaultConstructorMarker marker) {
      // Example: mask 0x42 keeps every argument except name, which becomes "Polygon", and
      // lineWidth, which becomes 5.0. The checks for 0x80, 0x100 and 0x200 are written the other
      // way round but follow the same rule: a set bit picks the default.
      this((defaultMask & 1) != 0 ? 0 : id, (defaultMask & 2) != 0 ? "Polygon" : name, (defaultMask & 4) != 0 ? "" : description,
            (defaultMask & 8) != 0 ? 0L : timestamp, (defaultMask & 0x10) != 0 ? Color.argb(255, 159, 84, 214) : color,
            (defaultMask & 0x20) != 0 ? Color.argb(0, 0, 0, 0) : fillcolor, (defaultMask & 0x40) != 0 ? 5.0F : lineWidth,
            (defaultMask & 0x80) == 0 ? commercialid : "", (defaultMask & 0x100) == 0 ? lastchange : 0L,
            (defaultMask & 0x200) == 0 ? serverid : 0, (defaultMask & 0x400) != 0 ? new ArrayList() : polypoints);
   }

}
