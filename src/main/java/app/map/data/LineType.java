/*
 * Describes one kind of map line: a numeric type, a name, a color, an optional icon, a width,
 * minScale and maxScale ints, a decoration code and a show flag. equals, hashCode and toString all
 * cover the same nine fields in the same order, so instances behave as values. Only icon and show
 * can change after construction, and both take part in equality and hashing. A second constructor
 * replaces chosen arguments with zero, null, false or "" according to a bit mask, then delegates
 * to the first.
 */
package app.map.data;

import android.graphics.Bitmap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LineType extends ShowableItem {

    private int type;
    private String name;
    private int color;
    private Bitmap icon;
    private float width;
    private int minScale;
    private int maxScale;
    private int decoration;
    /**
     * This copy is separate from the flag passed to ShowableItem; isShow and setShow read and
     * write only this one.
     */
    private boolean show;

    public boolean isShow(){
        return this.show;
    }

    public void setShow(final boolean show){
        this.show = show;
    }

    /**
     * name is not checked here; a null name is accepted but makes hashCode throw
     * NullPointerException.
     */
    public LineType(int type, String name, int color, Bitmap icon, float width, int minScale, int maxScale, int decoration, final boolean show) {
        super(show);
        this.type = type;
        this.name = name;
        this.color = color;
        this.icon = icon;
        this.width = width;
        this.minScale = minScale;
        this.maxScale = maxScale;
        this.decoration = decoration;
        this.show = show;
    }

    /**
     * width uses Float.compare, so NaN equals NaN and 0.0f differs from -0.0f, which matches
     * floatToIntBits in hashCode.
     */
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LineType)) {
            return false;
        }
        LineType other = (LineType) obj;
        if (this.type != other.type) {
            return false;
        }
        if (!Objects.equals(this.name, other.name)) {
            return false;
        }
        if (this.color != other.color) {
            return false;
        }
        if (!Objects.equals(this.icon, other.icon)) {
            return false;
        }
        if (Float.compare(this.width, other.width) != 0) {
            return false;
        }
        if (this.minScale != other.minScale) {
            return false;
        }
        if (this.maxScale != other.maxScale) {
            return false;
        }
        if (this.decoration != other.decoration) {
            return false;
        }
        return this.show == other.show;
    }

    public final int getColor() {
        return this.color;
    }

    public final int getDecoration() {
        return this.decoration;
    }

    @Nullable
    public final Bitmap getIcon() {
        return this.icon;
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

    public final int getType() {
        return this.type;
    }

    public final float getWidth() {
        return this.width;
    }

    /**
     * The icon takes part in equals and hashCode, so changing it moves an instance already stored
     * as a key in a hash-based collection.
     */
    public final void setIcon(@Nullable Bitmap bitmap) {
        this.icon = bitmap;
    }

    /**
     * Folds the fields in equals order with a 31 multiplier, counting a null icon as 0 and show as
     * 1 or 0, and int overflow wraps; e.g. type 2 and name "a" (hash 97) give (2*31+97)*31 = 4929
     * before color is added.
     */
    public int hashCode() {
        int hashCode = ((((this.type * 31) + this.name.hashCode()) * 31) + this.color) * 31;
        Bitmap bitmap = this.icon;
        return ((((((((((hashCode + (bitmap == null ? 0 : bitmap.hashCode())) * 31) + Float.floatToIntBits(this.width)) * 31) + this.minScale) * 31) + this.maxScale) * 31) + this.decoration) * 31) + (this.show ? 1 : 0);
    }

    @NotNull
    public String toString() {
        return "LineType(type=" + this.type + ", name=" + this.name + ", color=" + this.color + ", icon=" + this.icon + ", width=" + this.width + ", minScale=" + this.minScale + ", maxScale=" + this.maxScale + ", decoration=" + this.decoration + ", show=" + this.show + ")";
    }

    /**
     * Each set bit in mask swaps one argument for a default, from bit 1 for type up to bit 256 for
     * show; e.g. mask 10 (8+2) uses "" for name and null for icon and keeps the other arguments.
     * marker only tells this signature apart.
     */
    public LineType(int type, String name, int color, Bitmap icon, float width, int minScale, int maxScale, int decoration, boolean show, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0 : type, (mask & 2) != 0 ? "" : name, (mask & 4) != 0 ? 0 : color, (mask & 8) != 0 ? null : icon, (mask & 16) != 0 ? 0.0f : width, (mask & 32) != 0 ? 0 : minScale, (mask & 64) != 0 ? 0 : maxScale, (mask & 128) != 0 ? 0 : decoration, (mask & 256) != 0 ? false : show);
    }
}
