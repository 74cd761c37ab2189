/*
 * Shared zero-argument lambda giving the fixed message that onLocationChanged logs through
 * LazyLogger.log for every incoming location.
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class LogLocationChanged extends Lambda implements Function0 {
    public static final LogLocationChanged INSTANCE = new LogLocationChanged();

    LogLocationChanged() {
        super(0);
    }

    @Override
    public final String invoke() {
        return "Location changed!";
    }
}
