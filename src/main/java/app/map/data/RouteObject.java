/*
 * Holds one route on the map: an id and a type number, a PointF position, the LineType that styles
 * it, name and description, an optional icon, url and fotoUrl strings, three opaque parm strings
 * and a MapObjects reference. The constructor sets all thirteen fields, and the class has no
 * setters. Getters expose only lineType, name and parm3. equals, hashCode and toString cover every
 * field, so routes compare as values.
 */
package app.map.data;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.ralsaria.mapslibrary.MapObjects;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RouteObject {

    private int id;
    /**
     * This route's own number, held apart from the type inside lineType; both count in equality.
     */
    private int type;

    @NotNull
    private PointF coor;

    @NotNull
    private LineType lineType;

    @NotNull
    private String name;

    @NotNull
    private String description;

    @Nullable
    private Bitmap icon;

    @NotNull
    private String url;

    @NotNull
    private String fotoUrl;

    @NotNull
    private String parm1;

    @NotNull
    private String parm2;

    @NotNull
    private String parm3;

    @NotNull
    private MapObjects mapObjects;

    /**
     * Stores each argument as given, with no copies or null checks; only icon may be null without
     * breaking hashCode.
     */
    public RouteObject(int id, int type, @NotNull PointF coor, @NotNull LineType lineType, @NotNull String name, @NotNull String description, @Nullable Bitmap icon, @NotNull String url, @NotNull String fotoUrl, @NotNull String parm1, @NotNull String parm2, @NotNull String parm3, @NotNull MapObjects mapObjects) {
        this.id = id;
        this.type = type;
        this.coor = coor;
        this.lineType = lineType;
        this.name = name;
        this.description = description;
        this.icon = icon;
        this.url = url;
        this.fotoUrl = fotoUrl;
        this.parm1 = parm1;
        this.parm2 = parm2;
        this.parm3 = parm3;
        this.mapObjects = mapObjects;
    }

    /**
     * lineType is compared with LineType.equals, so a route's equality changes when its LineType's
     * icon or show is later changed.
     */
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteObject)) {
            return false;
        }
        RouteObject other = (RouteObject) obj;
        if (this.id != other.id) {
            return false;
        }
        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.coor, other.coor)) {
            return false;
        }
        if (!Objects.equals(this.lineType, other.lineType)) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.description, other.description)) {
            return false;
        }
        if (!Objects.equals(this.icon, other.icon)) {
            return false;
        }
        if (!Objects.equals(this.url, other.url)) {
            return false;
        }
        if (!Objects.equals(this.fotoUrl, other.fotoUrl)) {
            return false;
        }
        if (!Objects.equals(this.parm1, other.parm1)) {
            return false;
        }
        if (!Objects.equals(this.parm2, other.parm2)) {
            return false;
        }
        if (!Objects.equals(this.parm3, other.parm3)) {
            return false;
        }
        return Objects.equals(this.mapObjects, other.mapObjects);
    }

    /**
     * Returns the held instance itself, so calling setIcon or setShow through it changes this
     * route's equals and hashCode.
     */
    @NotNull
    public final LineType getLineType() {
        return this.lineType;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }

    @NotNull
    public final String getParm3() {
        return this.parm3;
    }

    /**
     * icon counts as 0 when null, and any other null field throws NullPointerException; e.g. id 1
     * and type 2 give (1*31+2)*31 = 1023 before coor is added.
     */
    public int hashCode() {
        int hashCode = ((((((((((this.id * 31) + this.type) * 31) + this.coor.hashCode()) * 31) + this.lineType.hashCode()) * 31) + this.name.hashCode()) * 31) + this.description.hashCode()) * 31;
        Bitmap bitmap = this.icon;
        return ((((((((((((hashCode + (bitmap == null ? 0 : bitmap.hashCode())) * 31) + this.url.hashCode()) * 31) + this.fotoUrl.hashCode()) * 31) + this.parm1.hashCode()) * 31) + this.parm2.hashCode()) * 31) + this.parm3.hashCode()) * 31) + this.mapObjects.hashCode();
    }

    /**
     * Embeds the full LineType text, so one line shows the fields of both objects.
     */
    @NotNull
    public String toString() {
        return "RouteObject(id=" + this.id + ", type=" + this.type + ", coor=" + this.coor + ", lineType=" + this.lineType + ", name=" + this.name + ", description=" + this.description + ", icon=" + this.icon + ", url=" + this.url + ", fotoUrl=" + this.fotoUrl + ", parm1=" + this.parm1 + ", parm2=" + this.parm2 + ", parm3=" + this.parm3 + ", mapObjects=" + this.mapObjects + ")";
    }
}
