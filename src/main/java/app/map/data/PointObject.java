/*
 * Holds one point placed on the map: an int id, a PointF position, its PointType, an optional tint
 * and a MapObjects reference. The constructor sets all five fields, and the class has no setters.
 * equals, hashCode and toString each cover all five fields, so two instances with equal fields
 * count as the same point.
 */
package app.map.data;

import android.graphics.PointF;

import com.ralsaria.mapslibrary.MapObjects;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PointObject {

    private int id;

    @NotNull
    private PointF coor;

    @NotNull
    private PointType pointType;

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
     * pointType is compared with PointType.equals, so points with the same id and position still
     * differ when their types differ in icon, show or any other field.
     */
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PointObject)) {
            return false;
        }
        PointObject other = (PointObject) obj;
        if (this.id != other.id) {
            return false;
        }
        if (!Objects.equals(this.coor, other.coor)) {
            return false;
        }
        if (!Objects.equals(this.pointType, other.pointType)) {
            return false;
        }
        if (!Objects.equals(this.tint, other.tint)) {
            return false;
        }
        return Objects.equals(this.mapObjects, other.mapObjects);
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

    /**
     * Null when the constructor got no tint, so callers must check before unboxing.
     */
    @Nullable
    public final Integer getTint() {
        return this.tint;
    }

    /**
     * A null tint counts as 0; a null in any of the other fields throws NullPointerException here.
     */
    public int hashCode() {
        int hashCode = ((((this.id * 31) + this.coor.hashCode()) * 31) + this.pointType.hashCode()) * 31;
        Integer num = this.tint;
        return ((hashCode + (num == null ? 0 : num.hashCode())) * 31) + this.mapObjects.hashCode();
    }

    @NotNull
    public String toString() {
        return "PointObject(id=" + this.id + ", coor=" + this.coor + ", pointType=" + this.pointType + ", tint=" + this.tint + ", mapObjects=" + this.mapObjects + ")";
    }
}
