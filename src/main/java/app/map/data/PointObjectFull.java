/*
 * Holds the full record for one map point: an int id, a PointF position, its PointType, name,
 * description, url and fotoUrl strings, ten opaque parm strings and a MapObjects reference. The
 * constructor sets all eighteen fields, and the class has no setters. Getters cover only id, coor,
 * pointType, name, description and mapObjects. equals, hashCode and toString each walk every field
 * in declaration order, so the record behaves as a value.
 */
package app.map.data;

import android.graphics.PointF;

import com.ralsaria.mapslibrary.MapObjects;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Java serialization writes every non-transient field, so it succeeds only when the PointF,
 * PointType and MapObjects values held here can be serialized too.
 */
public final class PointObjectFull implements Serializable {

    private int id;

    @NotNull
    private PointF coor;

    @NotNull
    private PointType pointType;

    @NotNull
    private String name;

    @NotNull
    private String description;

    @NotNull
    private String url;

    @NotNull
    private String fotoUrl;

    /**
     * parm1 to parm10 are carried as given; this class gives them no meaning and reads them only
     * in equals, hashCode and toString.
     */
    @NotNull
    private String parm1;

    @NotNull
    private String parm2;

    @NotNull
    private String parm3;

    @NotNull
    private String parm4;

    @NotNull
    private String parm5;

    @NotNull
    private String parm6;

    @NotNull
    private String parm7;

    @NotNull
    private String parm8;

    @NotNull
    private String parm9;

    @NotNull
    private String parm10;

    @NotNull
    private MapObjects mapObjects;

    /**
     * Stores each argument as given, with no copies and no null checks, so the PointF and
     * PointType passed in are shared with the caller.
     */
    public PointObjectFull(int id, @NotNull PointF coor, @NotNull PointType pointType, @NotNull String name, @NotNull String description, @NotNull String url, @NotNull String fotoUrl, @NotNull String parm1, @NotNull String parm2, @NotNull String parm3, @NotNull String parm4, @NotNull String parm5, @NotNull String parm6, @NotNull String parm7, @NotNull String parm8, @NotNull String parm9, @NotNull String parm10, @NotNull MapObjects mapObjects) {
        this.id = id;
        this.coor = coor;
        this.pointType = pointType;
        this.name = name;
        this.description = description;
        this.url = url;
        this.fotoUrl = fotoUrl;
        this.parm1 = parm1;
        this.parm2 = parm2;
        this.parm3 = parm3;
        this.parm4 = parm4;
        this.parm5 = parm5;
        this.parm6 = parm6;
        this.parm7 = parm7;
        this.parm8 = parm8;
        this.parm9 = parm9;
        this.parm10 = parm10;
        this.mapObjects = mapObjects;
    }

    /**
     * Stops at the first field that differs; all eighteen must match, and the string fields are
     * compared by content.
     */
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PointObjectFull)) {
            return false;
        }
        PointObjectFull other = (PointObjectFull) obj;
        if (this.id != other.id) {
            return false;
        }
        if (!Objects.equals(this.coor, other.coor)) {
            return false;
        }
        if (!Objects.equals(this.pointType, other.pointType)) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.description, other.description)) {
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
        if (!Objects.equals(this.parm4, other.parm4)) {
            return false;
        }
        if (!Objects.equals(this.parm5, other.parm5)) {
            return false;
        }
        if (!Objects.equals(this.parm6, other.parm6)) {
            return false;
        }
        if (!Objects.equals(this.parm7, other.parm7)) {
            return false;
        }
        if (!Objects.equals(this.parm8, other.parm8)) {
            return false;
        }
        if (!Objects.equals(this.parm9, other.parm9)) {
            return false;
        }
        if (!Objects.equals(this.parm10, other.parm10)) {
            return false;
        }
        return Objects.equals(this.mapObjects, other.mapObjects);
    }

    @NotNull
    public final PointF getCoor() {
        return this.coor;
    }

    @NotNull
    public final String getDescription() {
        return this.description;
    }

    public final int getId() {
        return this.id;
    }

    @NotNull
    public final MapObjects getMapObjects() {
        return this.mapObjects;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }

    @NotNull
    public final PointType getPointType() {
        return this.pointType;
    }

    /**
     * Folds all eighteen fields with a 31 multiplier in the order equals checks them, so equal
     * records hash alike. The NotNull annotations are not enforced here, so a null in any field
     * throws NullPointerException.
     */
    public int hashCode() {
        return (((((((((((((((((((((((((((((((((this.id * 31) + this.coor.hashCode()) * 31) + this.pointType.hashCode()) * 31) + this.name.hashCode()) * 31) + this.description.hashCode()) * 31) + this.url.hashCode()) * 31) + this.fotoUrl.hashCode()) * 31) + this.parm1.hashCode()) * 31) + this.parm2.hashCode()) * 31) + this.parm3.hashCode()) * 31) + this.parm4.hashCode()) * 31) + this.parm5.hashCode()) * 31) + this.parm6.hashCode()) * 31) + this.parm7.hashCode()) * 31) + this.parm8.hashCode()) * 31) + this.parm9.hashCode()) * 31) + this.parm10.hashCode()) * 31) + this.mapObjects.hashCode();
    }

    /**
     * Prints every field, including all ten parm values and the nested PointType, so one record
     * can produce a long line.
     */
    @NotNull
    public String toString() {
        return "PointObjectFull(id=" + this.id + ", coor=" + this.coor + ", pointType=" + this.pointType + ", name=" + this.name + ", description=" + this.description + ", url=" + this.url + ", fotoUrl=" + this.fotoUrl + ", parm1=" + this.parm1 + ", parm2=" + this.parm2 + ", parm3=" + this.parm3 + ", parm4=" + this.parm4 + ", parm5=" + this.parm5 + ", parm6=" + this.parm6 + ", parm7=" + this.parm7 + ", parm8=" + this.parm8 + ", parm9=" + this.parm9 + ", parm10=" + this.parm10 + ", mapObjects=" + this.mapObjects + ")";
    }
}
