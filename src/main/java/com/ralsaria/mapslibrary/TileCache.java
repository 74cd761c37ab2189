/*
 * Serves map tile bitmaps from an in-memory LRU cache, then from files under a base directory, and
 * otherwise queues a download and hands back a placeholder empty tile. A tile's disk path comes
 * from buildTilePath and its cache key from buildTileUrl, which fills the view's URL template. The
 * LRU starts inactive at one entry; loadTileBitmap switches it on once memory and timing
 * conditions allow and grows it after evictions, while onMemoryPressure shrinks it and shutDown
 * empties it. nextResizeTime is the shared gate: each shrink, growth or shutdown pushes it forward
 * so that growth and activation pause for a while.
 */
package com.ralsaria.mapslibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.LruCache;

import app.map.data.LazyLogger;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class TileCache {

    /**
     * Root under which tiles are stored as layer/tilematrix/x/y.ext.
     */
    private final String baseDirPath;


    /**
     * Device memory in megabytes (total bytes divided by 1024 twice), compared with
     * memoryThreshold before the LRU may activate.
     */
    private final long totalMemory;
    /**
     * Milliseconds (5000) that activation and growth wait after a resize or shutdown;
     * onMemoryPressure waits twice this.
     */
    private final int shutDownDelay;
    /**
     * Whether lookups and inserts use the LRU; cleared by shutDown and by the critical pressure
     * level.
     */
    private boolean lruActive;
    private final MapDownloader tileSource;
    private boolean lruAllowed;

    /**
     * Wall-clock time before which the LRU is neither activated nor grown.
     */
    private long nextResizeTime;


    /**
     * Eviction total seen at the last growth; a rise in the cache's own count triggers the next
     * growth.
     */
    private int evictionCount;
    /**
     * Factors that onMemoryPressure matches exactly (5, 10, 20, 100); any other value only logs
     * and resizes nothing.
     */
    private final int normalLevel;
    private final int lowLevel;
    private final int criticalLevel;
    private final int emergencyLevel;
    /**
     * Floor of 1024 entries for shrinking, and the base growth starts from when the cache is
     * smaller.
     */
    private final int minLruSize;

    private final MapView mapView;
    private final Context context;

    /**
     * Placeholder decoded from an asset in the constructor and returned whenever a real tile is
     * not available.
     */
    private Bitmap emptyTile;
    /**
     * loadTileBitmap returns the empty tile for any disk path listed here before it consults cache
     * or disk.
     */
    private List<String> pendingTiles;

    private boolean ready;

    /**
     * Keyed by tile URL; a plain LruCache counts each entry as one, so sizes are entry counts.
     * Every access locks on this object.
     */
    private LruCache<String, Bitmap> lruCache;

    /**
     * Total device memory, in megabytes, that must be exceeded (2200) before the LRU may activate.
     */
    private final int memoryThreshold;

    /**
     * Grows the cache by ten percent only when evictions happened since the last growth; e.g. size
     * 1500 becomes 1650, while size 300 is first lifted to 1024 and becomes 1126.
     */
    private final void resizeLru() {

        if (evictionCount < lruCache.evictionCount()) {

            evictionCount = lruCache.evictionCount();

            synchronized (lruCache) {
                int currentSize = lruCache.size();
                int curSize = currentSize < minLruSize ? minLruSize : currentSize;

                int newSize = curSize + (int) ((double) curSize * 0.1);
                lruCache.resize(newSize);

                Log.d("SPMMemorySize", "increased LRU by: " + (newSize - curSize) + " Total: " + newSize);

                // Growth happens at most once per delay window.
                nextResizeTime = System.currentTimeMillis() + shutDownDelay;
            }
        }

    }

    /**
     * Prefetch counterpart of loadTileBitmap: returns true when the tile is already cached or on
     * disk, or when a counted download is refused, and otherwise what enqueue reports. Coordinates
     * for the URL are x0 + x*tileMeters and y0 - y*tileMeters, e.g. x0 1000, x 3, tileMeters 250
     * gives 1750.
     */
    public final boolean queueDownload(int x, int y, int tilematrix, int x0, int y0, int tileMeters, String layerName, String tileFormat, MapView.Projection projection, ZoomLevelDesc level, String time, MapDownloader.DownloadListener downloadFinishedListener) {
        Intrinsics.checkNotNullParameter(layerName, "layerName");
        Intrinsics.checkNotNullParameter(tileFormat, "tileFormat");
        Intrinsics.checkNotNullParameter(projection, "projection");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(time, "time");
        Intrinsics.checkNotNullParameter(downloadFinishedListener, "downloadFinishedListener");
        String fallbackDownloadPath = this.buildTilePath(layerName, x, y, tilematrix, tileFormat);
        String url = this.buildTileUrl(x, y, tilematrix, x0 + x * tileMeters, y0 - y * tileMeters, layerName, tileFormat, time);

        if (this.lruActive) {

            try {
                synchronized (this.lruCache) {
                    Bitmap cached = this.lruCache.get(url);
                    if (cached != null) {
                        return true;
                    }
                }
            } catch (OutOfMemoryError e) {
                // An out-of-memory error during lookup tears the cache down, and the method goes
                // on to the disk check.
                this.shutDown();
            }
        }

        if ((new File(fallbackDownloadPath)).exists()) {
            return true;
        }

        // Decryption is requested for LGL or BEV projections unless the format is exactly "png".
        boolean decrypt = projection == MapView.Projection.LGL || projection == MapView.Projection.BEV;
        decrypt = decrypt && !Objects.equals(tileFormat, "png");
        MapDownloader.Download d = new MapDownloader.Download(url, fallbackDownloadPath, downloadFinishedListener, decrypt);

        // Tiles at map scales below 500000 are flagged as counted; when the delegate forbids
        // counted downloads, true is returned without queueing.
        if (level.getMapScale() < 500000) {
            d.setMustBeCounted(true);
            if (!this.mapView.getDelegate().isCountedDownloadAllowed()) {
                return true;
            }
        }

        return this.tileSource.enqueue(d);
    }

    /**
     * Removes size/factor entries, floored at minLruSize; e.g. 4000 entries with factor 5 become
     * 3200, and with factor 10 become 3600. Normal and low resize only while active, critical
     * deactivates and drops to the floor, emergency calls shutDown. A factor of zero throws
     * ArithmeticException.
     */
    public final void onMemoryPressure(int memoryReductionFactor) {

        this.nextResizeTime = System.currentTimeMillis() + 2L * (long) this.shutDownDelay;
        int newLruSize = this.lruCache.size();
        newLruSize -= newLruSize / memoryReductionFactor;
        if (newLruSize < this.minLruSize) {
            newLruSize = this.minLruSize;
        }
        // The label "Offline" stays in the log when no level matches or an inactive cache skips
        // the resize.
        String mode = "Offline";
        synchronized (this.lruCache) {

            if (memoryReductionFactor == this.normalLevel) {

                if (this.lruActive) {
                    this.lruCache.resize(newLruSize);
                    mode = "normal";
                }
            } else if (memoryReductionFactor == this.lowLevel) {

                if (this.lruActive) {
                    this.lruCache.resize(newLruSize);
                    mode = "low";
                }
            } else if (memoryReductionFactor == this.criticalLevel) {

                if (!this.lruActive) {
                    Log.d("SPMMemorySize", "LRU deactivated");
                }
                lruActive = false;
                newLruSize = minLruSize;
                lruCache.resize(newLruSize);
                mode = "critical";
            } else if (memoryReductionFactor == this.emergencyLevel) {

                // shutDown locks lruCache again; Java monitors are reentrant, so this nested lock
                // does not block.
                this.shutDown();
                mode = "**emergency shutdown**";
                // The logged size matches the one-entry cache that shutDown leaves.
                newLruSize = 1;
            }

            Log.d("SPMMemorySize", "New LRU size for case " + mode + ": " + newLruSize + " - " + memoryReductionFactor + "% decrease");
        }

    }

    public final Bitmap getEmptyTile() {
        return this.emptyTile;
    }

    /**
     * E.g. base "/tiles", layer "ortho", tilematrix 7, x 3, y 5, format "png" gives
     * "/tiles/ortho/7/3/5.png".
     */
    public final String buildTilePath(String layerName, int x, int y, int tilematrix, String tileFormat) {

        Intrinsics.checkNotNullParameter(layerName, "layerName");
        Intrinsics.checkNotNullParameter(tileFormat, "tileFormat");

        return this.baseDirPath + '/' + layerName + '/' + tilematrix + '/' + x + '/' + y + '.' + tileFormat;
    }

    public final int getCriticalLevel() {
        return this.criticalLevel;
    }

    public final int getEmergencyLevel() {
        return this.emergencyLevel;
    }

    public final int getLowLevel() {
        return this.lowLevel;
    }

    public final int getNormalLevel() {
        return this.normalLevel;
    }

    /**
     * Truncates the level's origin and tile size to int before multiplying, takes the projection
     * from the view, then delegates to loadTileBitmap.
     */
    public final Bitmap getTile(int x, int y, ZoomLevelDesc level, MapDownloader.DownloadListener downloadFinishedListener) throws IOException {
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(downloadFinishedListener, "downloadFinishedListener");

        int x0 = (int) level.getX0();
        int y0 = (int) level.getY0();
        int tileMeters = (int) level.getTileMeters();

        return this.loadTileBitmap(x, y, level.getTilematrix(), x0 + tileMeters * x, y0 - tileMeters * y, level.getLayerName(), level.getFormat(), this.mapView.getProjection(), level, level.getTime(), downloadFinishedListener);
    }

    public final LruCache<String, Bitmap> getLruCache() {
        return this.lruCache;
    }

    /**
     * Checks in order: pending list, LRU, disk file (only when the same download is not queued),
     * then download. Every path without a ready bitmap returns the empty tile.
     */
    public final Bitmap loadTileBitmap(int x, int y, int tilematrix, int xKm, int yKm, String layerName, String tileFormat, MapView.Projection projection, ZoomLevelDesc level, String time, MapDownloader.DownloadListener downloadFinishedListener) throws IOException {

        Intrinsics.checkNotNullParameter(layerName, "layerName");
        Intrinsics.checkNotNullParameter(tileFormat, "tileFormat");
        Intrinsics.checkNotNullParameter(projection, "projection");
        Intrinsics.checkNotNullParameter(level, "level");
        Intrinsics.checkNotNullParameter(time, "time");
        Intrinsics.checkNotNullParameter(downloadFinishedListener, "downloadFinishedListener");

        String fallbackDownloadPath = this.buildTilePath(layerName, x, y, tilematrix, tileFormat);
        String url = this.buildTileUrl(x, y, tilematrix, xKm, yKm, layerName, tileFormat, time);


        if (this.pendingTiles.contains(fallbackDownloadPath)) {
            return this.emptyTile;
        } else {

            if (this.lruActive) {
                try {
                    synchronized (this.lruCache) {
                        Bitmap cached = this.lruCache.get(url);
                        if (cached != null) {
                            return cached;
                        }
                    }
                } catch (OutOfMemoryError e) {
                    this.shutDown();
                }
            }

            boolean decrypt = projection == MapView.Projection.LGL || projection == MapView.Projection.BEV;
            decrypt = decrypt && !Objects.equals(tileFormat, "png");

            MapDownloader.Download d = new MapDownloader.Download(url, fallbackDownloadPath, downloadFinishedListener, decrypt);
            File targetFile = new File(fallbackDownloadPath);
            if (targetFile.exists() && !this.tileSource.isQueued(d)) {
                // This read lies outside the try below, so an IOException from it reaches the
                // caller.
                byte[] data = FilesKt.readBytes(targetFile);

                try {
                    Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length, this.mapView.getBitmapFactoryOptions());
                    if (image != null) {


                        // Verkleinert um Skalierungskorrektur und Benutzer-Zoom

                        int scaledTileSize = (int) (level.getPixelsx() / level.getScaleCorr() / this.mapView.getUserZoom());

                        // The size above divides the level's pixel width by scale correction and
                        // user zoom; e.g. 256 / 1.0 / 2 gives a 128-pixel square.
                        Bitmap scaledImage = Bitmap.createScaledBitmap(image, scaledTileSize, scaledTileSize, true);
                        Intrinsics.checkNotNullExpressionValue(scaledImage, "createScaledBitmap(...)");

                        boolean isLowMemory = GeoUtils.INSTANCE.getMemoryInfo(this.context).lowMemory;
                        // Activation needs all of: currently inactive, past nextResizeTime, system
                        // not low on memory, allowed by setLruAllowed, and more than 2200 MB total
                        // memory.
                        if (!this.lruActive && System.currentTimeMillis() > this.nextResizeTime && !isLowMemory && this.lruAllowed && this.totalMemory > (long) this.memoryThreshold) {
                            this.lruActive = true;
                            Log.d("SPMMemorySize", "LRU activated");
                        }

                        if (this.lruActive) {
                            try {
                                synchronized (this.lruCache) {
                                    // The scaled bitmap is what gets cached, so hits skip scaling;
                                    // growth is then considered under the same lock.
                                    this.lruCache.put(url, scaledImage);
                                    if (System.currentTimeMillis() > this.nextResizeTime && !isLowMemory) {
                                        this.resizeLru();
                                    }
                                }
                            } catch (OutOfMemoryError e) {
                                this.shutDown();
                            }
                        }

                        return scaledImage;
                    } else {
                        LazyLogger.log(this, new BitmapMissingMessage(fallbackDownloadPath, url));
                        return this.emptyTile;
                    }
                } catch (OutOfMemoryError e) {
                    LazyLogger.log(this, OutOfMemoryMessage.INSTANCE);
                    this.shutDown();
                } catch (Throwable e) {
                    LazyLogger.log(this, new LoadFailureMessage(e));
                }

                return this.emptyTile;
            } else {
                // Same counted-download gate as queueDownload, but returning the empty tile.
                if (level.getMapScale() < 500000) {
                    d.setMustBeCounted(true);
                    if (!this.mapView.getDelegate().isCountedDownloadAllowed()) {
                        return this.emptyTile;
                    }
                }

                // Queued only when the downloader allows network use; enqueue's result is ignored
                // here.
                if (MapDownloader.INSTANCE.checkNetworkAllowed(true)) {
                    this.tileSource.enqueue(d);
                }

                return this.emptyTile;
            }
        }
    }

    /**
     * Uses String.replace, so every occurrence of a placeholder is substituted and unknown
     * placeholders remain; e.g. ".../{layer}/{z}/{x}/{y}.{ext}" with ortho, 7, 3, 5, png gives
     * ".../ortho/7/3/5.png". The result is also the LRU key.
     */
    public final String buildTileUrl(int tilex, int tiley, int tilematrix, int xKm, int yKm, String layerName, String tileFormat, String time) {

        Intrinsics.checkNotNullParameter(layerName, "layerName");
        Intrinsics.checkNotNullParameter(tileFormat, "tileFormat");
        Intrinsics.checkNotNullParameter(time, "time");

        String url = this.mapView.getTileURL();
        url = url.replace("{z}", String.valueOf(tilematrix));
        url = url.replace("{x}", String.valueOf(tilex));
        url = url.replace("{y}", String.valueOf(tiley));
        url = url.replace("{kmx}", String.valueOf(xKm));
        url = url.replace("{kmy}", String.valueOf(yKm));
        url = url.replace("{ext}", tileFormat);
        url = url.replace("{layer}", layerName);
        url = url.replace("{time}", time);


        return url;
    }

    public final boolean isLruActive() {
        return this.lruActive;
    }

    public final boolean isLruAllowed() {
        return this.lruAllowed;
    }

    public final boolean isReady() {
        return this.ready;
    }

    /**
     * Only gates activation in loadTileBitmap; clearing it does not deactivate a cache that is
     * already active.
     */
    public final void setLruAllowed(boolean lruAllowed) {
        this.lruAllowed = lruAllowed;
    }

    /**
     * Empties the cache, shrinks it to one entry and blocks reactivation and growth for five
     * seconds; callers already holding the cache lock re-enter it without blocking.
     */
    public final void shutDown() {

        nextResizeTime = System.currentTimeMillis() + shutDownDelay;
        lruActive = false;
        synchronized (lruCache) {
            lruCache.evictAll();
            lruCache.resize(1);
        }

        Log.d("SPMMemorySize", "LRU shutdown");
    }


    /**
     * Starts with a one-entry inactive cache and nextResizeTime five seconds ahead, so activation
     * waits at least that long, and registers the view with the shared downloader.
     */
    public TileCache(MapView mapView, Context context, String baseDirPath) {
        Intrinsics.checkNotNullParameter(mapView, "mapView");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(baseDirPath, "baseDirPath");
        this.mapView = mapView;
        this.context = context;
        this.baseDirPath = baseDirPath;
        this.lruCache = new LruCache<>(1);
        this.tileSource = MapDownloader.INSTANCE;
        this.shutDownDelay = 5 * 1000;

        this.nextResizeTime = System.currentTimeMillis() + this.shutDownDelay;
        this.lruAllowed = true;
        this.normalLevel = 5;
        this.lowLevel = 10;
        this.criticalLevel = 20;
        this.emergencyLevel = 100;
        this.minLruSize = 1024;

        long totalMemory = GeoUtils.INSTANCE.getMemoryInfo(context).totalMem;
        this.totalMemory = totalMemory / (long) 1024 / (long) 1024;
        this.memoryThreshold = 2200;


        this.ready = true;

        Log.d("SPMMemorySize", "total memory= " + this.totalMemory);
        // A missing or unreadable empty-tile asset makes the constructor fail; the stream is closed
        // either way.
        try (InputStream bitMapData = context.getAssets().open("images/EmptyTile.png")) {
            Intrinsics.checkNotNullExpressionValue(bitMapData, "open(...)");
            byte[] data = ByteStreamsKt.readBytes(bitMapData);
            Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, this.mapView.getBitmapFactoryOptions());
            Intrinsics.checkNotNullExpressionValue(decoded, "decodeByteArray(...)");
            this.emptyTile = decoded;
        } catch (IOException e) {
            // The declared return type lets this read as a throw statement; the call itself throws
            // before returning.
            throw sneakyThrow(e);
        }
        this.tileSource.setMapView(this.mapView);
        this.pendingTiles = new ArrayList<>();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so it cannot fail and the original throwable
        // propagates unchanged.
        throw (T) thrown;
    }
}
