package app.map.util

import android.content.Context
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.ralsaria.mapslibrary.GeoUtils
import com.ralsaria.mapslibrary.MapActivity

/**
 * Makes a one-line text field of a bottom-sheet panel: at most maxWidthDp wide, and the keyboard's
 * done key closes the keyboard and leaves the field.
 */
object TextFieldHelper {
    fun attach(field: EditText, activity: MapActivity, maxWidthDp: Float) {
        field.maxWidth = GeoUtils.dpToPx(maxWidthDp, activity).toInt()
        field.setSingleLine(true)
        field.imeOptions = EditorInfo.IME_ACTION_DONE
        field.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
                view.clearFocus()
                true
            } else {
                false
            }
        }
    }
}
