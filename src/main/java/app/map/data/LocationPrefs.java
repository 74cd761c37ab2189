/*
 * Reads and writes a single boolean in the PreferenceStore preferences that records whether
 * location updates are requested; it reads false when nothing is stored.
 */
package app.map.data;

import android.content.Context;

import preferences.PreferenceStore;

public final class LocationPrefs {
    /**
     * Both methods are static, so callers do not need this instance.
     */
    public static final LocationPrefs instance = new LocationPrefs();

    private LocationPrefs() {}

    public static boolean isRequestingLocationUpdates(Context context) {
        return PreferenceStore.getPreferences(context).getBoolean("requesting_locaction_updates", false);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requesting) {
        PreferenceStore.getPreferences(context).edit().putBoolean("requesting_locaction_updates", requesting).apply();
    }
}
