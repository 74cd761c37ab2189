package com.ralsaria.mapslibrary

/**
 * Constant log text for the three-finger tap gesture; holds no state.
 */
object ThreeFingerTapLog : () -> String {
    override fun invoke(): String {
        return "Got three finger tap"
    }
}
