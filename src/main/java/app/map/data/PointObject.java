package app.map.data;

import android.graphics.PointF;

import com.ralsaria.mapslibrary.MapObjects;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A placed point on the map. Equality covers id, coordinate, point type, tint and mapObjects.
 */
public final class PointObject {

    private int id;

    @NotNull
    private PointF coor;

    @NotNull
    private PointType pointType;

    /**
     * Null means no tint. It is compared null-safely and hashes as 0.
     */
    @Nullable
    private Integer tint;

    @NotNull
    private MapObjects mapObjects;

    public PointObject(int id, @NotNull PointF coor, @NotNull PointType pointType, @Nullable Integer tint, @NotNull MapObjects mapObjects) {
        this.id = id;
        this.coor = coor;
        this.pointType = pointType;
        this.tint = tint;
        this.mapObjects = mapObjects;
    }

    /**
     * coor is a mutable PointF that takes part in equality. Moving it after the object is stored
     * in a hash-based collection breaks lookups.
     */
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PointObject)) {
            return false;
        }
        PointObject r5 = (PointObject) obj;
        if (this.id != r5.id) {
            return false;
        }
        if (!Intrinsics.areEqual(this.coor, r5.coor)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.pointType, r5.pointType)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.tint, r5.tint)) {
            return false;
        }
        return Intrinsics.areEqual(this.mapObjects, r5.mapObjects);
    }

    @NotNull
    public final PointF getCoor() {
        return this.coor;
    }

    public final int getId() {
        return this.id;
    }

    @NotNull
    public final PointType getPointType() {
        return this.pointType;
    }

    @Nullable
    public final Integer getTint() {
        return this.tint;
    }

    public int hashCode() {
        // Hash is built in the same field order as equals. Every non-null field must really be
        // non-null or this throws.
        int hashCode = ((((this.id * 31) + this.coor.hashCode()) * 31) + this.pointType.hashCode()) * 31;
        Integer num = this.tint;
        return ((hashCode + (num == null ? 0 : num.hashCode())) * 31) + this.mapObjects.hashCode();
    }

    @NotNull
    public String toString() {
        int i = this.id;
        PointF pointF = this.coor;
        PointType pointType = this.pointType;
        Integer num = this.tint;
        MapObjects mapObjects = this.mapObjects;
        return "PointObject(id=" + i + ", coor=" + pointF + ", pointType=" + pointType + ", tint=" + num + ", mapObjects=" + mapObjects + ")";
    }
}
