/*
 * Shared zero-argument lambda giving the message unregisterReceiver logs after it stops updates
 * and unregisters the receiver.
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class LogUpdatesStopped extends Lambda implements Function0 {
    public static final LogUpdatesStopped INSTANCE = new LogUpdatesStopped();

    LogUpdatesStopped() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Location updates stopped";
    }
}
