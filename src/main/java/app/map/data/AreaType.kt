package app.map.data

import android.graphics.Bitmap

/**
 * One kind of area of a map-object layer, shown or hidden as a whole.
 */
data class AreaType(val type: Int, val name: String, val icon: Bitmap?, var isShow: Boolean) : ShowableItem(isShow)
