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

/**
 * Typed references to the children of the color picker layout, whose root is a ScrollView.
 */
public final class ColorPickerBinding {
    public final AlphaSlideBar alphaSlideBar;
    public final FrameLayout alphaLayout;
    public final BrightnessSlideBar brightnessSlideBar;
    public final FrameLayout brightnessLayout;
    public final ColorPickerView colorPickerView;
    public final FrameLayout colorPickerLayout;
    public final Space space;
    private final ScrollView rootView;

    private ColorPickerBinding(ScrollView scrollView, AlphaSlideBar alphaSlideBar, FrameLayout frameLayout, BrightnessSlideBar brightnessSlideBar, FrameLayout frameLayout2, ColorPickerView colorPickerView, FrameLayout frameLayout3, Space space) {
        this.rootView = scrollView;
        this.alphaSlideBar = alphaSlideBar;
        this.alphaLayout = frameLayout;
        this.brightnessSlideBar = brightnessSlideBar;
        this.brightnessLayout = frameLayout2;
        this.colorPickerView = colorPickerView;
        this.colorPickerLayout = frameLayout3;
        this.space = space;
    }

    /**
     * Looks up each required child in a fixed order and stops at the first one not found, naming
     * its resource ID in the NullPointerException. The root is cast to ScrollView, so a layout
     * with a different root type throws ClassCastException.
     */
    public static ColorPickerBinding bind(View view) {
        View spaceView;
        // id is reassigned before every lookup so the error message names whichever view was
        // missing.
        int id = R.id.alphaSlideBar;
        AlphaSlideBar alphaSlideBar = (AlphaSlideBar) ViewBindings.findChildViewById(view, id);
        if (alphaSlideBar != null) {
            id = R.id.alphaLayout;
            FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, id);
            if (frameLayout != null) {
                id = R.id.brightnessSlideBar;
                BrightnessSlideBar brightnessSlideBar = (BrightnessSlideBar) ViewBindings.findChildViewById(view, id);
                if (brightnessSlideBar != null) {
                    id = R.id.brightnessLayout;
                    FrameLayout frameLayout2 = (FrameLayout) ViewBindings.findChildViewById(view, id);
                    if (frameLayout2 != null) {
                        id = R.id.colorPickerView;
                        ColorPickerView colorPickerView = (ColorPickerView) ViewBindings.findChildViewById(view, id);
                        if (colorPickerView != null) {
                            id = R.id.colorPickerLayout;
                            FrameLayout frameLayout3 = (FrameLayout) ViewBindings.findChildViewById(view, id);
                            // The space lookup sets id inside the condition so a missing space
                            // view is still reported by its own ID.
                            if (frameLayout3 != null && (spaceView = ViewBindings.findChildViewById(view, (id = R.id.space))) != null) {
                                return new ColorPickerBinding((ScrollView) view, alphaSlideBar, frameLayout, brightnessSlideBar, frameLayout2, colorPickerView, frameLayout3, (Space) spaceView);
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    /**
     * Inflates without attaching so bind receives the layout's own root. When attachToParent is
     * true, viewGroup must be non-null because the view is added to it.
     */
    public static ColorPickerBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.color_picker, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public ScrollView getRootView() {
        return this.rootView;
    }
}
