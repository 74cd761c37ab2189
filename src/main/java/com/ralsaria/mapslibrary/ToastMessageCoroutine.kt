/*
 * Shows the given text as a long toast, using the activity as context.
 */
package com.ralsaria.mapslibrary

import android.widget.Toast

suspend fun MapActivity.showToast(msg: String) {
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
