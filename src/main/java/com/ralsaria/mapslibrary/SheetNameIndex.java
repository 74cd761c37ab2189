/*
 * Finds the name of the map sheet covering a geographic position, using parallel arrays of names,
 * north-west and south-east corner coordinates and scales. initForMapView chooses where the rows
 * come from. A file name starting with "ch_" parses two bundled CSV assets straight away. Any
 * other name queues a download from the map server into app storage, and the download callbacks
 * then parse the new or an earlier semicolon-separated copy through readCachedSheets. getMapNameAt
 * returns "" until loaded is set, then returns the first row whose box holds the position and
 * whose scale fits the current level.
 */
package com.ralsaria.mapslibrary;

import android.graphics.PointF;

import assets.AssetFiles;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import app.map.data.LazyLogger;
import app.map.data.StoragePaths;

public class SheetNameIndex implements MapDownloader.DownloadListener {
    private String fileName = "bev_sheet_name_encoding.csv";
    /**
     * Built from the map server address and the file name in initForMapView.
     */
    private String remoteUrl = "";
    private String localPath;
    private String[] mapName;
    /**
     * Corner coordinates are in the map's projection and truncated to int; y grows northward, so
     * ynw is above yse.
     */
    private int[] xnw;
    private int[] ynw;
    private int[] xse;
    private int[] yse;
    private String[] year;
    /**
     * Per-row sheet scale; 0 matches every level in getMapNameAt.
     */
    public int[] scale;
    private MapView mapView;
    /**
     * Line count of the most recently parsed file, not the total row count after appending.
     */
    private int len;
    /**
     * Gates getMapNameAt; set after a successful load path and never cleared.
     */
    private boolean loaded;

    private final CoroutineScope coroutineScope;

    private final void loadBuiltinSheets() {
        String assetFileName = "sheets/sheet_name_encoding25000.csv";
        InputStream stream = AssetFiles.get(this.mapView.getContext()).getAssetFile(assetFileName);
        Intrinsics.checkNotNullExpressionValue(stream, "getAssetFile(...)");
        // The 25000 file must come first with bnew true, since the append path throws while the
        // arrays are still unset.
        parseSheets(stream, 25000, true);
        assetFileName = "sheets/sheet_name_encoding50000.csv";
        stream = AssetFiles.get(this.mapView.getContext()).getAssetFile(assetFileName);
        Intrinsics.checkNotNullExpressionValue(stream, "getAssetFile(...)");
        // Appending puts the 50000 rows after the 25000 ones, so a position covered by both
        // resolves to the 25000 sheet.
        parseSheets(stream, 50000, false);
    }

    /**
     * Reads every line first. With bnew it allocates the arrays, otherwise it grows them by the
     * line count. Fields are: 0 number, 1 quoted name, 2-5 xnw, ynw, xse, yse. Empty or missing
     * coordinates stay 0, and every row gets sheetScale.
     */
    private final void parseSheets(InputStream stream, int sheetScale, boolean bnew) {
        List<String> lines = new ArrayList<>();

        // Any failure is logged with SheetParseErrorMessage and swallowed; rows already written
        // stay in the arrays.
        try {
            int i = 0;
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            Throwable failure = null;

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                    ++i;
                }

                int startrec = 0;
                String[] names;
                if (bnew) {
                    startrec = 0;
                    this.len = i;
                    names = new String[this.len];
                    for (int k = 0; k < this.len; ++k) {
                        names[k] = "";
                    }

                    this.mapName = names;
                    this.xnw = new int[this.len];
                    this.ynw = new int[this.len];
                    this.xse = new int[this.len];
                    this.yse = new int[this.len];
                    this.year = new String[this.len];
                    names = this.year;
                    for (int k = 0; k < this.len; ++k) {
                        names[k] = "";
                    }

                    this.scale = new int[this.len];
                } else {
                    // New rows are appended after the rows already loaded
                    names = this.mapName;
                    if (names == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mapName");
                    }

                    // Example: 300 rows already loaded and a 200-line file give startrec 300,
                    // arrays grown to 500, and rows 300 to 499 filled.
                    startrec = names.length;
                    this.len = i;
                    names = this.mapName;
                    if (names == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mapName");
                    }

                    // copyOf pads String arrays with null and int arrays with 0, so new slots hold
                    // those until their line is parsed.
                    names = Arrays.copyOf(names, names.length + this.len);
                    Intrinsics.checkNotNullExpressionValue(names, "copyOf(...)");
                    this.mapName = names;
                    int[] coords = this.xnw;
                    if (coords == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("xnw");
                    }

                    coords = Arrays.copyOf(coords, coords.length + this.len);
                    Intrinsics.checkNotNullExpressionValue(coords, "copyOf(...)");
                    this.xnw = coords;
                    coords = this.ynw;
                    if (coords == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("ynw");
                    }

                    coords = Arrays.copyOf(coords, coords.length + this.len);
                    Intrinsics.checkNotNullExpressionValue(coords, "copyOf(...)");
                    this.ynw = coords;
                    coords = this.xse;
                    if (coords == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("xse");
                    }

                    coords = Arrays.copyOf(coords, coords.length + this.len);
                    Intrinsics.checkNotNullExpressionValue(coords, "copyOf(...)");
                    this.xse = coords;
                    coords = this.yse;
                    if (coords == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("yse");
                    }

                    coords = Arrays.copyOf(coords, coords.length + this.len);
                    Intrinsics.checkNotNullExpressionValue(coords, "copyOf(...)");
                    this.yse = coords;
                    names = this.year;
                    if (names == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("year");
                    }

                    names = Arrays.copyOf(names, names.length + this.len);
                    Intrinsics.checkNotNullExpressionValue(names, "copyOf(...)");
                    this.year = names;
                    int[] scales = Arrays.copyOf(this.getScale(), this.getScale().length + this.len);
                    Intrinsics.checkNotNullExpressionValue(scales, "copyOf(...)");
                    this.setScale(scales);
                }

                // An empty file gives endrec = startrec - 1, so the loop is skipped.
                int endrec = startrec + this.len - 1;
                int irec = startrec;
                if (startrec <= endrec) {
                    while (true) {
                        // The limit -1 keeps trailing empty fields, so empty coordinate columns
                        // are present and skipped by the length checks below.
                        String[] fields = lines.get(irec - startrec).split(",", -1);
                        String sheetname = fields[1].replace("\"", "") + " (" + fields[0] + ")";
                        names = this.mapName;
                        if (names == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("mapName");
                        }

                        names[irec] = sheetname;
                        int[] coords;
                        if (fields.length > 2 && fields[2].length() > 0) {
                            coords = this.xnw;
                            if (coords == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("xnw");
                            }

                            // Apostrophes are stripped before parsing and the cast drops the
                            // fraction, so "12'345.6" becomes 12345.
                            coords[irec] = (int)Float.parseFloat(fields[2].replace("'", ""));
                        }

                        if (fields.length > 3 && fields[3].length() > 0) {
                            coords = this.ynw;
                            if (coords == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("ynw");
                            }

                            coords[irec] = (int)Float.parseFloat(fields[3].replace("'", ""));
                        }

                        if (fields.length > 4 && fields[4].length() > 0) {
                            coords = this.xse;
                            if (coords == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("xse");
                            }

                            coords[irec] = (int)Float.parseFloat(fields[4].replace("'", ""));
                        }

                        if (fields.length > 5 && fields[5].length() > 0) {
                            coords = this.yse;
                            if (coords == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("yse");
                            }

                            coords[irec] = (int)Float.parseFloat(fields[5].replace("'", ""));
                        }

                        this.getScale()[irec] = sheetScale;
                        if (irec == endrec) {
                            break;
                        }

                        ++irec;
                    }
                }
            } catch (Throwable thrown) {
                failure = thrown;
                throw thrown;
            } finally {
                // closeFinally closes the reader and, if the body failed, attaches any close error
                // to that failure instead of replacing it.
                CloseableKt.closeFinally(reader, failure);
            }

        } catch (Exception e) {
            LazyLogger.error(this, new SheetParseErrorMessage(e));
            e.printStackTrace();
        }
    }

    public final int[] getScale() {
        int[] scale = this.scale;
        if (scale == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scale");
            scale = null;
        }

        return scale;
    }

    /**
     * Returns "" before loading finishes, when nothing matches, or when the arrays are empty.
     */
    public final String getMapNameAt(PointF pos) {
        Intrinsics.checkNotNullParameter(pos, "pos");
        if (!this.loaded) {
            return "";
        } else {
            PointF loc = GeoUtils.INSTANCE.wgsToProjection(pos, this.mapView.getProjection());
            String[] names = this.mapName;
            if (names == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mapName");
            }

            int irec = names.length - 1;
            if (irec >= 0) {
                int i = 0;

                while (true) {
                    // West and south edges are inclusive, east and north exclusive. For a box with
                    // x 100 to 200 and y 400 to 500, (150, 450) matches but (200, 450) does not.
                    // The first matching row in array order wins.
                    if (loc.x >= (float)this.xnw[i] && loc.x < (float)this.xse[i] && loc.y < (float)this.ynw[i] && loc.y >= (float)this.yse[i] && (this.getScale()[i] == 0 || this.getScale()[i] == this.mapView.getLevel().getMapScale())) {
                        String name = this.mapName[i];
                        Intrinsics.checkNotNull(name);
                        return name;
                    }

                    if (i == irec) {
                        break;
                    }

                    ++i;
                }
            }

            return "";
        }
    }

    public final void initForMapView(MapView mapView) {
        Intrinsics.checkNotNullParameter(mapView, "mapView");
        this.mapView = mapView;
        // Bundled sheets load synchronously and set loaded; any other file is loaded later by a
        // download callback.
        if (this.fileName.startsWith("ch_")) {
            this.loadBuiltinSheets();
            this.loaded = true;
        } else {
            remoteUrl = mapView.getMapServer() + fileName;
            localPath = StoragePaths.getFilesDirPath() + "/" + fileName;
            // The parent directory is created so the downloader can write localPath.
            new File(localPath).getParentFile().mkdirs();
            MapDownloader downloader = MapDownloader.INSTANCE;
            // With network use disallowed no download is queued, and loaded stays false here.
            if (downloader.checkNetworkAllowed()) {
                downloader.enqueue(new MapDownloader.Download(remoteUrl, localPath, this));
            }
        }

    }

    public void readCachedSheets() {
        FileInputStream file;
        try {
            file = new FileInputStream(new File(localPath));
        } catch (FileNotFoundException e) {
            // A missing file leaves as an unchecked throw to the caller before any array changes,
            // so the callbacks below do not reach their loaded = true.
            throw sneakyThrow(e);
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(file));
        List<String> lines = new ArrayList<>();

        try {
            try {
                int i = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                    ++i;
                }

                // Every array is reallocated at this size, replacing rows from any earlier load.
                len = i;

                mapName = new String[len];
                String[] names = this.mapName;
                for (int k = 0; k < this.len; ++k) {
                    names[k] = "";
                }

                xnw = new int[this.len];
                ynw = new int[this.len];
                xse = new int[this.len];
                yse = new int[this.len];
                year = new String[this.len];
                names = this.year;
                for (int k = 0; k < this.len; ++k) {
                    names[k] = "";
                }

                // No scale is read from this file, so every row keeps 0 and matches any level.
                scale = new int[this.len];

                int size = lines.size();
                for (int row = 0; row < size; ++row) {
                    String[] fields = lines.get(row).split(";", -1);
                    // Example: fields a;b;c;d produce the name "b a (c) d".
                    String sheetname = fields[0].replace("\"", "") + " (" + fields[2] + ") " + fields[3];
                    mapName[row] = fields[1] + " " + sheetname;
                    if (fields.length > 5 && fields[5].length() > 0) {
                        // This file orders coordinates as xnw, xse, yse, ynw in columns 5 to 8.
                        xnw[row] = (int)Float.parseFloat(fields[5].replace("'", ""));
                    }

                    if (fields.length > 8 && fields[8].length() > 0) {
                        ynw[row] = (int)Float.parseFloat(fields[8].replace("'", ""));
                    }

                    if (fields.length > 6 && fields[6].length() > 0) {
                        xse[row] = (int)Float.parseFloat(fields[6].replace("'", ""));
                    }

                    if (fields.length > 7 && fields[7].length() > 0) {
                        yse[row] = (int)Float.parseFloat(fields[7].replace("'", ""));
                    }
                }
            } catch (Exception e) {
                // A malformed line, such as one with fewer than four fields, stops parsing at that
                // line; earlier rows stay filled and later rows keep empty names and zero boxes.
                LazyLogger.error(this, new ParseErrorMessage(e));
                e.printStackTrace();
            }
        } finally {
            // Closing errors are logged with IoErrorMessage rather than thrown.
            try {
                reader.close();
                file.close();
            } catch (IOException e) {
                LazyLogger.error(this, new IoErrorMessage(e));
            }
        }

    }

    public final void setScale(int[] scale) {
        Intrinsics.checkNotNullParameter(scale, "<set-?>");
        this.scale = scale;
    }

    @Override
    public void onDownloadFailed(MapDownloader.Download download) {
        Intrinsics.checkNotNullParameter(download, "download");
        LazyLogger.warn(this, DownloadFailedMessage.INSTANCE);
        // Falls back on a copy left at localPath by an earlier download.
        File sheetfile = new File(localPath);
        if (sheetfile.exists()) {
            readCachedSheets();
            loaded = true;
        }
    }

    @Override
    public void onDownloadFinished(MapDownloader.Download download) {
        Intrinsics.checkNotNullParameter(download, "download");
        readCachedSheets();
        loaded = true;
    }

    @Override
    public void onDownloadProgress(Long count, long loaded, String url) {
        Intrinsics.checkNotNullParameter(url, "url");
    }

    // Lets a checked exception leave a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception leaves unchanged; the
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    public SheetNameIndex() {
        // localPath is set here from the default file name as well, so it has a value before
        // initForMapView runs.
        this.localPath = StoragePaths.getFilesDirPath() + "/" + this.fileName;
        // A SupervisorJob keeps one failing child from cancelling the others, and its work runs on
        // the IO dispatcher.
        this.coroutineScope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
    }
}
