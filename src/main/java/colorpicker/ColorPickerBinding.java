/*
 * Binds the color picker layout: a ScrollView root holding an alpha slider, a brightness slider, a
 * ColorPickerView, a FrameLayout around each of the three, and a Space. inflate builds the view
 * tree from the layout resource and passes it to bind. bind finds each child by ID and returns one
 * object exposing all of them. If any single child is missing, the whole binding fails with an
 * exception instead of returning a partial object.
 */
package colorpicker;

import com.ralsaria.amma.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Space;

import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.sliders.AlphaSlideBar;
import com.skydoves.colorpickerview.sliders.BrightnessSlideBar;

import androidx.viewbinding.ViewBindings;

public final class ColorPickerBinding {
    public final AlphaSlideBar alphaSlideBar;
    public final FrameLayout alphaLayout;
    public final BrightnessSlideBar brightnessSlideBar;
    public final FrameLayout brightnessLayout;
    public final ColorPickerView colorPickerView;
    public final FrameLayout colorPickerLayout;
    public final Space space;
    /**
     * Root of the inflated layout, kept private and exposed through getRootView.
     */
    private final ScrollView rootView;

    private ColorPickerBinding(ScrollView rootView, AlphaSlideBar alphaSlideBar, FrameLayout alphaLayout, BrightnessSlideBar brightnessSlideBar, FrameLayout brightnessLayout, ColorPickerView colorPickerView, FrameLayout colorPickerLayout, Space space) {
        this.rootView = rootView;
        this.alphaSlideBar = alphaSlideBar;
        this.alphaLayout = alphaLayout;
        this.brightnessSlideBar = brightnessSlideBar;
        this.brightnessLayout = brightnessLayout;
        this.colorPickerView = colorPickerView;
        this.colorPickerLayout = colorPickerLayout;
        this.space = space;
    }

    /**
     * Looks the children up in a fixed order and stops at the first one not found. id always holds
     * the ID last tried, so the exception names exactly that view. For example, if both alpha
     * views exist but the brightness slider does not, the message names the brightness slider ID.
     * The root itself must be a ScrollView, or the cast in the constructor call fails.
     */
    public static ColorPickerBinding bind(View view) {
        View spaceView;
        int id = R.id.alphaSlideBar;
        AlphaSlideBar alphaSlideBar = (AlphaSlideBar) ViewBindings.findChildViewById(view, id);
        if (alphaSlideBar != null) {
            id = R.id.alphaLayout;
            FrameLayout alphaLayout = (FrameLayout) ViewBindings.findChildViewById(view, id);
            if (alphaLayout != null) {
                id = R.id.brightnessSlideBar;
                BrightnessSlideBar brightnessSlideBar = (BrightnessSlideBar) ViewBindings.findChildViewById(view, id);
                if (brightnessSlideBar != null) {
                    id = R.id.brightnessLayout;
                    FrameLayout brightnessLayout = (FrameLayout) ViewBindings.findChildViewById(view, id);
                    if (brightnessLayout != null) {
                        id = R.id.colorPickerView;
                        ColorPickerView colorPickerView = (ColorPickerView) ViewBindings.findChildViewById(view, id);
                        if (colorPickerView != null) {
                            id = R.id.colorPickerLayout;
                            FrameLayout colorPickerLayout = (FrameLayout) ViewBindings.findChildViewById(view, id);
                            if (colorPickerLayout != null && (spaceView = ViewBindings.findChildViewById(view, (id = R.id.space))) != null) {
                                return new ColorPickerBinding((ScrollView) view, alphaSlideBar, alphaLayout, brightnessSlideBar, brightnessLayout, colorPickerView, colorPickerLayout, (Space) spaceView);
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * The layout is always inflated with attachToRoot false and only added to the parent
     * afterwards, so layout params are still generated from viewGroup when one is given. viewGroup
     * must not be null when attachToParent is true, since addView is called on it.
     */
    public static ColorPickerBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View root = layoutInflater.inflate(R.layout.color_picker, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(root);
        }
        return bind(root);
    }

    public ScrollView getRootView() {
        return this.rootView;
    }
}
