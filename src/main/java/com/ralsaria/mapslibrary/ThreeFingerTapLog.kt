package com.ralsaria.mapslibrary

import android.view.MotionEvent

/**
 * Constant log text for the three-finger tap gesture; holds no state.
 */
object ThreeFingerTapLog : () -> String {
    override fun invoke(): String {
        return "Got three finger tap"
    }

    /**
     * Holds the event and formats it only when the returned supplier is invoked.
     */
    operator fun invoke(event: MotionEvent): () -> String = { "ThreeFingerTap: $event" }
}
