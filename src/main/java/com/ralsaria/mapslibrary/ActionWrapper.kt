package com.ralsaria.mapslibrary

/**
 * Wrapper class that executes an action.
 */
internal class ActionWrapper(private val action: () -> Unit) : () -> Unit {
    /**
     * Executes the wrapped action.
     */
    fun runAction() {
        action()
    }

    /**
     * Delegates to runAction so it can be passed as a () -> Unit.
     */
    override fun invoke() {
        runAction()
    }
}
