/*
 * Shared zero-argument lambda giving the message logged when Companion.getOrCreateInstance has to
 * construct a new controller.
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class LogNewInstance extends Lambda implements Function0 {
    public static final LogNewInstance INSTANCE = new LogNewInstance();

    LogNewInstance() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "New Instance of GooglePlayLocationController ";
    }
}
