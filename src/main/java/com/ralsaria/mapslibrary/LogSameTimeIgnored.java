/*
 * Shared zero-argument lambda giving the message onLocationChanged logs when it drops a reading
 * within 500 ms of the previous one.
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class LogSameTimeIgnored extends Lambda implements Function0 {
    public static final LogSameTimeIgnored INSTANCE = new LogSameTimeIgnored();

    LogSameTimeIgnored() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Getting Location with same time ... ignoring";
    }
}
