/*
 * Holds one ground overlay's data: numeric and server ids, name, description, timestamps, a packed
 * colour, four edge floats, rotation, a centre point and image URL and path. The primary
 * constructor rejects null reference arguments and stores every value. The mask constructor
 * replaces any argument whose bit is set with a fixed default, and the no-argument constructor
 * sets every bit. equals, hashCode and toString cover all sixteen fields, while getters and
 * setters exist only for some of them.
 */
package app.gpx;

import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;

import com.ralsaria.mapslibrary.PlayLocationController.LocationDelegate;

import kotlin.NotImplementedError;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

public final class GroundOverlay implements LocationDelegate {

    private int id;

    private String name;

    private String description;

    private long timestamp;

    /**
     * Packed ARGB int; when the mask constructor supplies the default, it is Color.argb(255, 255,
     * 255, 255), which is opaque white.
     */
    private int color;

    private float north;

    private float south;

    private float east;

    private float west;

    private float rotation;

    /**
     * The mask default builds a new PointF(0, 0) on each call, so defaulted instances never share
     * one point object.
     */
    private PointF center;

    /**
     * Both image fields default to the text "failedToGetFile" when their mask bits are set.
     */
    private String imageURL;

    private String imagePath;

    private String commercialId;

    private long lastChange;

    private int serverId;

    // An overlay with every field at its default value.
    public GroundOverlay() {
        // The mask 0xFFFF sets all sixteen low bits, so every nulled or zeroed argument is
        // replaced by its default and the null checks pass.
        this(0, null, null, 0L, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, null, null, null, null, 0L, 0, 0xFFFF, null);
    }

    public GroundOverlay(int id, String name, String description, long timestamp, int color,
                         float north, float south, float east, float west, float rotation,
                         PointF center, String imageURL, String imagePath, String commercialid,
                         long lastChange, int idServer) {
        // Each check throws NullPointerException naming the parameter; primitives need no check,
        // and the setters below do not repeat these checks.
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(description, "description");
        Intrinsics.checkNotNullParameter(center, "center");
        Intrinsics.checkNotNullParameter(imageURL, "imageURL");
        Intrinsics.checkNotNullParameter(imagePath, "imagePath");
        Intrinsics.checkNotNullParameter(commercialid, "commercialid");

        this.id = id;
        this.name = name;
        this.description = description;
        this.timestamp = timestamp;
        this.color = color;
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
        this.rotation = rotation;
        this.center = center;
        this.imageURL = imageURL;
        this.imagePath = imagePath;
        this.commercialId = commercialid;
        this.lastChange = lastChange;
        this.serverId = idServer;
    }

    /**
     * Bit n of mask selects parameter n in declaration order, from 1 for id through 32768 for
     * idServer; the marker only keeps this signature distinct.
     */
    public GroundOverlay(int id, String name, String description, long timestamp, int color,
                         float north, float south, float east, float west, float rotation,
                         PointF center, String imageURL, String imagePath, String commercialId,
                         long lastChange, int idServer, int mask, DefaultConstructorMarker marker) {

        // Example: mask 6 is 2 | 4, so name becomes "GroundOverlay" and description becomes "",
        // while all other values come from the arguments.
        this((mask & 1) != 0 ? 0 : id,
                (mask & 2) != 0 ? "GroundOverlay" : name,
                (mask & 4) != 0 ? "" : description,
                (mask & 8) != 0 ? 0L : timestamp, (mask & 16) != 0 ? Color.argb(255, 255, 255, 255) : color, (mask & 32) != 0 ? 0.0F : north, (mask & 64) != 0 ? 0.0F : south, (mask & 128) != 0 ? 0.0F : east, (mask & 256) != 0 ? 0.0F : west, (mask & 512) != 0 ? 0.0F : rotation, (mask & 1024) != 0 ? new PointF(0.0F, 0.0F) : center, (mask & 2048) != 0 ? "failedToGetFile" : imageURL, (mask & 4096) != 0 ? "failedToGetFile" : imagePath, (mask & 8192) != 0 ? "" : commercialId, (mask & 16384) != 0 ? 0L : lastChange, (mask & 32768) != 0 ? 0 : idServer);
    }

    @Override
    public void onLocation(Location location) {
        throw new NotImplementedError("An operation is not implemented: " + "Not yet implemented");
    }

    public final PointF getCenter() {
        return this.center;
    }

    public final float getEast() {
        return this.east;
    }

    public final String getImagePath() {
        return this.imagePath;
    }

    public final String getImageURL() {
        return this.imageURL;
    }

    public final String getName() {
        return this.name;
    }

    @Override
    public boolean equals( Object other) {
        // Identity short-circuits before the sixteen field comparisons.
        if (this == other) {
            return true;
        } else if (!(other instanceof GroundOverlay)) {
            return false;
        } else {
            // Fields are compared in declaration order, and the first mismatch returns false.
            GroundOverlay that = (GroundOverlay)other;
            if (this.id != that.id) {
                return false;
            } else if (!Objects.equals(this.name, that.name)) {
                return false;
            } else if (!Objects.equals(this.description, that.description)) {
                return false;
            } else if (this.timestamp != that.timestamp) {
                return false;
            } else if (this.color != that.color) {
                return false;
            } else if (Float.compare(this.north, that.north) != 0) {
                return false;
            } else if (Float.compare(this.south, that.south) != 0) {
                return false;
            } else if (Float.compare(this.east, that.east) != 0) {
                return false;
            } else if (Float.compare(this.west, that.west) != 0) {
                return false;
            } else if (Float.compare(this.rotation, that.rotation) != 0) {
                return false;
            } else if (!Objects.equals(this.center, that.center)) {
                return false;
            } else if (!Objects.equals(this.imageURL, that.imageURL)) {
                return false;
            } else if (!Objects.equals(this.imagePath, that.imagePath)) {
                return false;
            } else if (!Objects.equals(this.commercialId, that.commercialId)) {
                return false;
            } else if (this.lastChange != that.lastChange) {
                return false;
            } else {
                return this.serverId == that.serverId;
            }
        }
    }

    public final float getNorth() {
        return this.north;
    }

    public final float getRotation() {
        return this.rotation;
    }

    public final float getSouth() {
        return this.south;
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier fold over the same fields equals compares, so equal overlays hash
        // alike; Integer.hashCode is the value itself.
        int result = Integer.valueOf(this.id).hashCode();
        // Calls hashCode directly on the reference fields, relying on the constructor's non-null
        // checks.
        result = result * 31 + this.name.hashCode();
        result = result * 31 + this.description.hashCode();
        // Long.hashCode XORs the high and low 32 bits, so 1L << 32 hashes to 1.
        result = result * 31 + Long.valueOf(this.timestamp).hashCode();
        // Int fields are added as they are, which equals their boxed hashCode.
        result = result * 31 + this.color;
        result = result * 31 + Float.valueOf(this.north).hashCode();
        result = result * 31 + Float.valueOf(this.south).hashCode();
        result = result * 31 + Float.valueOf(this.east).hashCode();
        result = result * 31 + Float.valueOf(this.west).hashCode();
        result = result * 31 + Float.valueOf(this.rotation).hashCode();
        result = result * 31 + this.center.hashCode();
        result = result * 31 + this.imageURL.hashCode();
        result = result * 31 + this.imagePath.hashCode();
        result = result * 31 + this.commercialId.hashCode();
        result = result * 31 + Long.valueOf(this.lastChange).hashCode();
        result = result * 31 + this.serverId;
        return result;
    }

    public final float getWest() {
        return this.west;
    }

    /**
     * Stores the reference as given, with no null check and no copy.
     */
    public final void setCenter( PointF center) {

        this.center = center;
    }

    public final void setEast(float east) {
        this.east = east;
    }

    public final void setImagePath( String imagePath) {

        this.imagePath = imagePath;
    }

    public final void setImageURL( String imageURL) {

        this.imageURL = imageURL;
    }

    public final void setName( String name) {

        this.name = name;
    }

    public final void setNorth(float north) {
        this.north = north;
    }

    public final void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public final void setSouth(float south) {
        this.south = south;
    }

    public final void setWest(float west) {
        this.west = west;
    }

    @Override
    public String toString() {
        // Labels for the last three fields are lowercase ("commercialid", "lastchange",
        // "serverid") and differ from the field names.
        return "GroundOverlay(id=" + this.id + ", name=" + this.name + ", description=" + this.description + ", timestamp=" + this.timestamp + ", color=" + this.color + ", north=" + this.north + ", south=" + this.south + ", east=" + this.east + ", west=" + this.west + ", rotation=" + this.rotation + ", center=" + this.center + ", imageURL=" + this.imageURL + ", imagePath=" + this.imagePath + ", commercialid=" + this.commercialId + ", lastchange=" + this.lastChange + ", serverid=" + this.serverId + ")";
    }
}
