/*
 * Describes one kind of map point: a numeric type and a name, two optional bitmaps (icon and
 * mapIcon), four float values left, right, top and bottom, minScale and maxScale ints, and a show
 * flag. equals, hashCode and toString cover all eleven fields, so instances behave as values. Only
 * icon and show can change after construction, and changing either one changes the hash.
 * PointObject and PointObjectFull include a PointType in their own equality, so changes here also
 * change how those objects compare.
 */
package app.map.data;

import android.graphics.Bitmap;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PointType extends ShowableItem {

    private int type;

    @NotNull
    private String name;

    @Nullable
    private Bitmap icon;

    @Nullable
    private Bitmap mapIcon;
    private float left;

    private float right;

    private float top;

    private float bottom;

    private int minScale;

    private int maxScale;

    /**
     * This copy is separate from the flag passed to ShowableItem; isShow and setShow read and
     * write only this one.
     */
    private boolean show;

    public boolean isShow() {
        return this.show;
    }

    public void setShow(final boolean show) {
        this.show = show;
    }

    /**
     * name is not checked; a null name is accepted here but makes hashCode throw
     * NullPointerException.
     */
    public PointType(int type, @NotNull String name, @Nullable Bitmap icon, @Nullable Bitmap mapIcon, float left, float right, float top, float bottom, int minScale, int maxScale, final boolean show) {
        super(show);
        this.type = type;
        this.name = name;
        this.icon = icon;
        this.mapIcon = mapIcon;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.minScale = minScale;
        this.maxScale = maxScale;
        this.show = show;
    }

    /**
     * The four float fields use Float.compare, matching floatToIntBits in hashCode, so NaN equals
     * NaN and 0.0f differs from -0.0f.
     */
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PointType)) {
            return false;
        }
        PointType other = (PointType) obj;
        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (!Objects.equals(this.icon, other.icon)) {
            return false;
        }
        if (!Objects.equals(this.mapIcon, other.mapIcon)) {
            return false;
        }
        if (Float.compare(this.left, other.left) != 0) {
            return false;
        }
        if (Float.compare(this.right, other.right) != 0) {
            return false;
        }
        if (Float.compare(this.top, other.top) != 0) {
            return false;
        }
        if (Float.compare(this.bottom, other.bottom) != 0) {
            return false;
        }
        if (this.minScale != other.minScale) {
            return false;
        }
        if (this.maxScale != other.maxScale) {
            return false;
        }
        return this.show == other.show;
    }

    public final float getBottom() {
        return this.bottom;
    }

    @Nullable
    public final Bitmap getIcon() {
        return this.icon;
    }

    public final float getLeft() {
        return this.left;
    }

    @Nullable
    public final Bitmap getMapIcon() {
        return this.mapIcon;
    }

    public final int getMaxScale() {
        return this.maxScale;
    }

    public final int getMinScale() {
        return this.minScale;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }

    public final float getRight() {
        return this.right;
    }

    public final float getTop() {
        return this.top;
    }

    public final int getType() {
        return this.type;
    }

    /**
     * The icon takes part in equals and hashCode, so changing it also changes the hash of any
     * PointObject that holds this type.
     */
    public final void setIcon(@Nullable Bitmap bitmap) {
        this.icon = bitmap;
    }

    /**
     * Folds the fields in equals order with a 31 multiplier. i starts at 0, so a null mapIcon adds
     * nothing, just as a null icon does. e.g. type 1 and name "a" (hash 97) give (1*31+97)*31 =
     * 3968 before the icons are added.
     */
    public int hashCode() {
        int hashCode = ((this.type * 31) + this.name.hashCode()) * 31;
        Bitmap bitmap = this.icon;
        int i = 0;
        int hashCode2 = (hashCode + (bitmap == null ? 0 : bitmap.hashCode())) * 31;
        Bitmap bitmap2 = this.mapIcon;
        if (bitmap2 != null) {
            i = bitmap2.hashCode();
        }
        return ((((((((((((((hashCode2 + i) * 31) + Float.floatToIntBits(this.left)) * 31) + Float.floatToIntBits(this.right)) * 31) + Float.floatToIntBits(this.top)) * 31) + Float.floatToIntBits(this.bottom)) * 31) + this.minScale) * 31) + this.maxScale) * 31) + (this.show ? 1 : 0);
    }

    @NotNull
    public String toString() {
        return "PointType(type=" + this.type + ", name=" + this.name + ", icon=" + this.icon + ", mapicon=" + this.mapIcon + ", left=" + this.left + ", right=" + this.right + ", top=" + this.top + ", bottom=" + this.bottom + ", minScale=" + this.minScale + ", maxScale=" + this.maxScale + ", show=" + this.show + ")";
    }
}
