package app.map.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import com.ralsaria.mapslibrary.gui.TextArc
import androidx.appcompat.content.res.AppCompatResources
import app.map.data.R.layout as LayoutRes
import app.map.data.R.id as ViewIds

/**
 * The [MapMenuItem] class is a wrapper around an icon button of the map menu.
 *
 * @property name unique identifier (name) of the MapMenuItem
 * @property titleRes string resource of the menu item's title
 * @property iconRes drawable resource used to display the button's icon
 * @property viewId identifier used to set the ID of the inflated view
 * @property hasToggle whether the menu item can be switched on and off; default = TRUE
 * @property isToggled current toggle state; default = FALSE
 * @property showInSettings a lambda function deciding whether the menu item is counted in the action list; default always TRUE
 * @property onClickListener a lambda function called when the button is clicked
 */
class MapMenuItem (
    val name: String,
    val titleRes: Int,
    val iconRes: Int,
    val viewId: Int,
    val hasToggle: Boolean = true,
    var isToggled: Boolean = false,
    val showInSettings: () -> Boolean = { true },
    val onClickListener: (View) -> Unit,
) {

    /**
     * This function inflates the menu item layout, sets its ID, icon and click action, and
     * returns the configured [FrameLayout].
     *
     * @param context The [Context] in which the [View] is running, through which it can access the
     * current theme, resources, etc.
     * @param root The parent that the created view will eventually be attached to.
     */
    fun createView(context: Context, root: ViewGroup): FrameLayout {
        // Inflate the layout
        val view = LayoutInflater.from(context).inflate(LayoutRes.menuItem, root, false) as FrameLayout
        // Callers look up this button by viewId, so each item needs its own value. With two equal
        // IDs, findViewById would only ever return the first one.
        view.id = viewId

        // Configure the image button
        val imageButton = view.findViewById<ImageButton>(ViewIds.actionIcon)
        imageButton.setImageDrawable(AppCompatResources.getDrawable(context, iconRes))
        imageButton.setOnClickListener { onClickListener(it) }

        // Only the information and menu items show the title arc
        val arc = view.findViewById<TextArc>(ViewIds.elevationArc)

        // Matched by exact name, so only items named "information" or "menu" keep the arc.
        // Renaming either item hides its arc.
        if(name != "information" && name != "menu") {
            arc.visibility = View.GONE
        }

        // Inflated with attachToRoot false, so root only supplies layout params. The caller must
        // add the returned view itself.
        return view
    }
}
