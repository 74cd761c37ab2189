/*
 * Builds an error log line naming the version info file and the raised exception.
 */
package com.ralsaria.mapslibrary

internal class VersionInfoFileErrorLog(private val fileName: String, private val exception: Exception) : () -> String {
    override fun invoke(): String = "failed to get connection for versioninfo JSON file on file $fileName with $exception"
}
