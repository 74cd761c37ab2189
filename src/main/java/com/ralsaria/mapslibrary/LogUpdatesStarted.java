/*
 * Shared zero-argument lambda giving the message registerReceiver logs before it registers for the
 * service's location broadcasts.
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class LogUpdatesStarted extends Lambda implements Function0 {
    public static final LogUpdatesStarted INSTANCE = new LogUpdatesStarted();

    LogUpdatesStarted() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Location updates started";
    }
}
