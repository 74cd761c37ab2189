/*
 * Builds an error log line embedding the exception raised while connecting for version info.
 */
package com.ralsaria.mapslibrary

internal class VersionInfoConnectionErrorLog(private val exception: Exception) : () -> String {
    override fun invoke(): String = "failed to get connection for versioninfo JSON file: $exception"
}
