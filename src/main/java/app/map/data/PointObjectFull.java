package app.map.data;

import android.graphics.PointF;

import com.ralsaria.mapslibrary.MapObjects;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Full record of a point: names, texts, two URLs and ten generic string parameters. Every string
 * field is non-null.
 */
public final class PointObjectFull implements Serializable {

    /**
     * No serialVersionUID is declared. Adding or removing fields changes the computed one, and
     * earlier serialized data then fails to read.
     */
    private int id;

    @NotNull
    private PointF coor;

    @NotNull
    private PointType pointType;

    /**
     * All string fields must be non-null. hashCode calls hashCode on each one directly.
     */
    @NotNull
    private String name;

    @NotNull
    private String description;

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
     * Pass "" rather than null for absent text, or hashCode will throw later.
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
     * Equality compares each field in turn, in the same order hashCode uses. Records that differ
     * in a single parm are unequal.
     */
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PointObjectFull)) {
            return false;
        }
        PointObjectFull r5 = (PointObjectFull) obj;
        if (this.id != r5.id) {
            return false;
        }
        if (!Intrinsics.areEqual(this.coor, r5.coor)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pointType, r5.pointType)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, r5.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.description, r5.description)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, r5.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fotoUrl, r5.fotoUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parm1, r5.parm1)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parm2, r5.parm2)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parm3, r5.parm3)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parm4, r5.parm4)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parm5, r5.parm5)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parm6, r5.parm6)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parm7, r5.parm7)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parm8, r5.parm8)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parm9, r5.parm9)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.parm10, r5.parm10)) {
            return false;
        }
        return Intrinsics.areEqual(this.mapObjects, r5.mapObjects);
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

    public int hashCode() {
        // Builds h = h * 31 + field across all 18 fields. int overflow wraps silently, which is
        // harmless for a hash.
        return (((((((((((((((((((((((((((((((((this.id * 31) + this.coor.hashCode()) * 31) + this.pointType.hashCode()) * 31) + this.name.hashCode()) * 31) + this.description.hashCode()) * 31) + this.url.hashCode()) * 31) + this.fotoUrl.hashCode()) * 31) + this.parm1.hashCode()) * 31) + this.parm2.hashCode()) * 31) + this.parm3.hashCode()) * 31) + this.parm4.hashCode()) * 31) + this.parm5.hashCode()) * 31) + this.parm6.hashCode()) * 31) + this.parm7.hashCode()) * 31) + this.parm8.hashCode()) * 31) + this.parm9.hashCode()) * 31) + this.parm10.hashCode()) * 31) + this.mapObjects.hashCode();
    }

    @NotNull
    public String toString() {
        int i = this.id;
        PointF pointF = this.coor;
        PointType pointType = this.pointType;
        String str = this.name;
        String str2 = this.description;
        String str3 = this.url;
        String str4 = this.fotoUrl;
        String str5 = this.parm1;
        String str6 = this.parm2;
        String str7 = this.parm3;
        String str8 = this.parm4;
        String str9 = this.parm5;
        String str10 = this.parm6;
        String str11 = this.parm7;
        String str12 = this.parm8;
        String str13 = this.parm9;
        String str14 = this.parm10;
        MapObjects mapObjects = this.mapObjects;
        // Lists every field, so logging this prints all text content of the point.
        return "PointObjectFull(id=" + i + ", coor=" + pointF + ", pointType=" + pointType + ", name=" + str + ", description=" + str2 + ", url=" + str3 + ", fotoUrl=" + str4 + ", parm1=" + str5 + ", parm2=" + str6 + ", parm3=" + str7 + ", parm4=" + str8 + ", parm5=" + str9 + ", parm6=" + str10 + ", parm7=" + str11 + ", parm8=" + str12 + ", parm9=" + str13 + ", parm10=" + str14 + ", mapObjects=" + mapObjects + ")";
    }
}
