/*
 * Supplies the fixed log text for an out-of-memory error during tile decoding; one shared instance
 * serves every call because it holds no state.
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class OutOfMemoryMessage extends Lambda implements Function0 {

    public static final OutOfMemoryMessage INSTANCE = new OutOfMemoryMessage();

    @Override
    public final String invoke() {
        return "**OOM Tilehandler -> shutDown()";
    }

    OutOfMemoryMessage() {
        super(0);
    }
}
