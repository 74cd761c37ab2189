/*
 * Singleton supplying the same constant notice text as LegacyNoticeLog on each call.
 */
package com.ralsaria.mapslibrary

internal object NoLongerUsedLog : () -> String {
    override fun invoke(): String = "**** This should no longer be in use as it is handled above"
}
