/*
 * Supplies the warning text logged when the sheet-name download fails, as a no-argument function
 * evaluated only when the logger invokes it.
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DownloadFailedMessage extends Lambda implements Function0 {
    public static final DownloadFailedMessage INSTANCE = new DownloadFailedMessage();

    @Override
    public final String invoke() {
        return "Sheets Download failed, use local one if exists";
    }

    DownloadFailedMessage() {
        super(0);
    }
}
