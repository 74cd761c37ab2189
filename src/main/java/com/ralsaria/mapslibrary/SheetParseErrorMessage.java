/*
 * Builds, when invoked, the log text for an exception thrown while parsing a bundled sheet CSV,
 * adding its message to a fixed prefix.
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class SheetParseErrorMessage extends Lambda implements Function0 {
    final Exception exception;

    @Override
    public final String invoke() {
        return "Exception while parsing Sheet Names: " + this.exception.getMessage();
    }

    SheetParseErrorMessage(Exception exception) {
        super(0);
        this.exception = exception;
    }
}
