/*
 * Abstract base that holds a show flag set by its constructor.
 */
package app.map.data;

public abstract class ShowableItem {
    private boolean show;

    public ShowableItem(final boolean show){
        this.show = show;
    }
}
