/*
 * Works out and caches the folder where the app keeps its map, export and import data, and creates
 * those subfolders when asked. getStoragePath reads the saved path from the package-named
 * preferences file, uses the external files dir as the default, and caches the result in a static
 * field that setStoragePath also updates. init, showMissingStorageDialog and the directory getters
 * all go through getStoragePath, so the cache they see is shared. getFolderSize and
 * sanitizeFileName are standalone helpers.
 */
package app.map.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StoragePaths {

    public static final StoragePaths instance = new StoragePaths();

    /**
     * Null until a lookup succeeds, and set back to null when the saved folder is missing, so the
     * next call tries again.
     */
    private static String storagePath;

    /**
     * Set only as a side effect of getStoragePath reaching its existence check; until then it
     * stays "".
     */
    private static String filesDirPath = "";

    private StoragePaths() {
    }

    /**
     * OK action: removes the saved path so the next lookup falls back to the external files dir,
     * then closes the dialog.
     */
    private static final void removeStoragePathPreference(SharedPreferences prefs, String storagePathPreferenceKey, DialogInterface dialogInterface, int i) {
        prefs.edit().remove(storagePathPreferenceKey).apply();
        dialogInterface.cancel();
    }

    private static final void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }

    /**
     * Saves the path and updates the cache at once, so later calls return it without reading
     * prefs; the folder's existence is not checked here.
     */
    public static void setStoragePath(@NotNull Activity activity, @NotNull String newPath) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String storagePathPreferenceKey = activity.getString(R.string.pref_storage_path);
        prefs.edit().putString(storagePathPreferenceKey, newPath).apply();
        storagePath = newPath;
    }

    /**
     * Resolves only while the cache is null and a context is given; otherwise it returns the
     * cached value, which may be null. It returns null when there is no external files dir or the
     * saved folder is gone.
     */
    public static String getStoragePath(@Nullable Context context) {
        if (storagePath == null && context != null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
            String storagePathPreferenceKey = context.getString(R.string.pref_storage_path);
            File externalStorage = context.getExternalFilesDir(null);
            String defaultStoragePath = externalStorage == null ? null : externalStorage.getAbsolutePath();
            if (defaultStoragePath == null) {
                return storagePath;
            }
            // With no saved value, the external files dir is the default, so a first run resolves
            // there.
            String savedStoragePath = prefs.getString(storagePathPreferenceKey, defaultStoragePath);
            if (savedStoragePath == null) {
                return storagePath;
            }
            File storageDir = new File(savedStoragePath);
            String absolutePath = context.getFilesDir().getAbsolutePath();
            filesDirPath = absolutePath;
            // A missing saved folder is not recreated; the null result lets init prompt the user
            // instead.
            if (!storageDir.exists()) {
                storagePath = null;
                return null;
            }
            storageDir.mkdirs();
            storagePath = storageDir.getAbsolutePath();
        }
        return storagePath;
    }

    /**
     * Resolves and caches the storage path at start. When a saved storage folder is gone, the
     * user is asked whether to fall back to the default.
     */
    public static void init(@NotNull Activity activity) {
        if (getStoragePath(activity) == null) {
            showMissingStorageDialog(activity);
        }
    }

    /**
     * Returns "" until getStoragePath has passed its external-dir and saved-path checks at least
     * once.
     */
    public static String getFilesDirPath() {
        return filesDirPath;
    }

    /**
     * The storage path, or while it is unresolved (a saved folder gone, no external files dir) the
     * default external files dir, else the internal one, so no folder named "null" is made.
     */
    private static String storagePathOrDefault(Activity activity) {
        String path = getStoragePath(activity);
        File external = activity.getExternalFilesDir(null);
        return path != null ? path : (external != null ? external : activity.getFilesDir()).getAbsolutePath();
    }

    @NotNull
    public static File mapDir(@NotNull Activity activity) {
        // e.g. a storage path of /data/x gives /data/x/map/; mkdirs also creates any missing
        // parent folders.
        File mapDir = new File(storagePathOrDefault(activity) + "/map/");
        mapDir.mkdirs();
        return mapDir;
    }

    @NotNull
    public static File getExportDir(@NotNull Activity activity) {
        File exportDir = new File(storagePathOrDefault(activity) + "/exported/");
        exportDir.mkdirs();
        return exportDir;
    }

    @NotNull
    public static File getImportDir(@NotNull Activity activity) {
        File importDir = new File(storagePathOrDefault(activity) + "/imported/");
        importDir.mkdirs();
        return importDir;
    }

    /**
     * Only colons change; e.g. "a:b.txt" becomes "a-b.txt" and every other character passes
     * through.
     */
    public static String sanitizeFileName(@NotNull String fileName) {
        return fileName.replace(":", "-");
    }

    /**
     * Sums sizes breadth-first with a queue rather than recursion. A missing path gives 0, a plain
     * file gives its own length, and a folder gives the summed length of every entry below it,
     * directory entries included.
     */
    public static long getFolderSize(@NotNull File file) {
        if (!file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long length = 0;
        LinkedList<File> folderList = new LinkedList<>();
        folderList.add(file);
        while (!folderList.isEmpty()) {
            // remove(0) takes the oldest entry, so folders are visited level by level.
            File folder = folderList.remove(0);
            // A queued folder that no longer exists is skipped.
            if (folder.exists()) {
                File[] listFiles = folder.listFiles();
                if (listFiles != null && listFiles.length != 0) {
                    int index = 0;
                    int count = listFiles.length;
                    while (index < count) {
                        File child = listFiles[index];
                        index++;
                        length += child.length();
                        if (child.isDirectory()) {
                            folderList.add(child);
                        }
                    }
                }
            }
        }
        return length;
    }

    /**
     * Shows the prompt only when a path was saved and that folder no longer exists; with no saved
     * path, or one that exists, nothing happens.
     */
    public static void showMissingStorageDialog(@NotNull Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        String storagePathPreferenceKey = activity.getString(R.string.pref_storage_path);
        String storedPath = prefs.getString(storagePathPreferenceKey, null);
        if (storedPath != null && !new File(storedPath).exists()) {
            // OK removes the saved path. Cancel keeps it, so the same prompt comes back on the
            // next init while the folder is still missing.
            new AlertDialog.Builder(activity, ThemeIds.themeDialog).setMessage(R.string.storage_missing_message).setPositiveButton(activity.getString(R.string.ok), (dialog, i) -> removeStoragePathPreference(prefs, storagePathPreferenceKey, dialog, i)).setNegativeButton(activity.getString(R.string.cancel), (dialog, i1) -> cancelDialog(dialog, i1)).show();
        }
    }
}
