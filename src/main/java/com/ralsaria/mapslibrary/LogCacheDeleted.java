/*
 * Shared zero-argument Kotlin lambda whose invoke returns a fixed log message about deleting the
 * cache after running out of memory.
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class LogCacheDeleted extends Lambda implements Function0 {
    public static final LogCacheDeleted INSTANCE = new LogCacheDeleted();

    LogCacheDeleted() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Deleting Cache: OutOfMemory";
    }
}
