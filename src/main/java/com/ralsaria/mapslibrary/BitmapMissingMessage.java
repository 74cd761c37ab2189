/*
 * Builds, only when invoked, the log text for a tile file that is on disk but decodes to no
 * bitmap, naming both its path and URL.
 */
package com.ralsaria.mapslibrary;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class BitmapMissingMessage extends Lambda implements Function0 {

    final String filePath;
    final String tileUrl;

    @Override
    public final String invoke() {
        return "**Bitmap should exist but is null...: " + filePath + " - " + this.tileUrl;
    }

    BitmapMissingMessage(String filePath, String tileUrl) {
        super(0);
        this.filePath = filePath;
        this.tileUrl = tileUrl;
    }
}
