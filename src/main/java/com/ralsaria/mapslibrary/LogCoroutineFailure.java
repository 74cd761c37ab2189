/*
 * Zero-argument lambda that captures a Throwable and builds a coroutine failure message from it; a
 * null message is printed as "null".
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class LogCoroutineFailure extends Lambda implements Function0 {
    final Throwable throwable;

    @Override
    public final String invoke() {
        return "Exception in Coroutine: " + throwable.getMessage();
    }

    LogCoroutineFailure(Throwable th) {
        super(0);
        throwable = th;
    }
}
