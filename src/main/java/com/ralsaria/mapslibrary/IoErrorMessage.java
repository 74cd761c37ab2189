/*
 * Builds the log text for an IOException raised while closing the cached sheet file, appending the
 * exception's message to a fixed prefix only when invoked.
 */
package com.ralsaria.mapslibrary;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class IoErrorMessage extends Lambda implements Function0 {
        final IOException exception;

        @Override
        public final String invoke() {
            return "Exception while parsing Sheet Names: " + this.exception.getMessage();
        }

        IoErrorMessage(IOException exception) {
            super(0);
            this.exception = exception;
        }
 }
