/*
 * Lazily builds the log text for any throwable raised while decoding a stored tile file, quoting
 * only that throwable's message.
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class LoadFailureMessage extends Lambda implements Function0 {

    final Throwable cause;

    @Override
    public final String invoke() {
        return "**Exception while loading bitmap from file: " + cause.getMessage();
    }

    LoadFailureMessage(Throwable cause) {
        super(0);
        this.cause = cause;
    }
}
