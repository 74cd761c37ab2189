package app.map.data;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.ralsaria.mapslibrary.MapObjects;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A route record. Equality covers all thirteen fields, including the nested LineType.
 */
public final class RouteObject {

    private int id;
    private int type;

    @NotNull
    private PointF coor;

    /**
     * LineType is mutable through setShow and setIcon. Changing it changes equals and hashCode of
     * every RouteObject that holds it.
     */
    @NotNull
    private LineType lineType;

    @NotNull
    private String name;

    @NotNull
    private String description;

    /**
     * Null is allowed. It is compared null-safely and hashes as 0.
     */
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

    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RouteObject)) {
            return false;
        }
        RouteObject r5 = (RouteObject) obj;
        if (this.id != r5.id) {
            return false;
        }
        if (this.type != r5.type) {
            return false;
        }
        if (!Intrinsics.areEqual(this.coor, r5.coor)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lineType, r5.lineType)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.name, r5.name)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.description, r5.description)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.icon, r5.icon)) {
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
        return Intrinsics.areEqual(this.mapObjects, r5.mapObjects);
    }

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

    public int hashCode() {
        // Hash is built in the same field order as equals. The non-null string fields must really
        // be non-null or this throws.
        int hashCode = ((((((((((this.id * 31) + this.type) * 31) + this.coor.hashCode()) * 31) + this.lineType.hashCode()) * 31) + this.name.hashCode()) * 31) + this.description.hashCode()) * 31;
        Bitmap bitmap = this.icon;
        return ((((((((((((hashCode + (bitmap == null ? 0 : bitmap.hashCode())) * 31) + this.url.hashCode()) * 31) + this.fotoUrl.hashCode()) * 31) + this.parm1.hashCode()) * 31) + this.parm2.hashCode()) * 31) + this.parm3.hashCode()) * 31) + this.mapObjects.hashCode();
    }

    @NotNull
    public String toString() {
        int i = this.id;
        int i2 = this.type;
        PointF pointF = this.coor;
        LineType lineType = this.lineType;
        String str = this.name;
        String str2 = this.description;
        Bitmap bitmap = this.icon;
        String str3 = this.url;
        String str4 = this.fotoUrl;
        String str5 = this.parm1;
        String str6 = this.parm2;
        String str7 = this.parm3;
        MapObjects mapObjects = this.mapObjects;
        // Embeds lineType's own toString, so the output includes all of the line type's fields.
        return "RouteObject(id=" + i + ", type=" + i2 + ", coor=" + pointF + ", lineType=" + lineType + ", name=" + str + ", description=" + str2 + ", icon=" + bitmap + ", url=" + str3 + ", fotoUrl=" + str4 + ", parm1=" + str5 + ", parm2=" + str6 + ", parm3=" + str7 + ", mapObjects=" + mapObjects + ")";
    }
}
