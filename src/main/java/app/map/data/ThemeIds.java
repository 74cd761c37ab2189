/*
 * Dark style resource ids; themeDialog styles StoragePaths' missing-storage dialog.
 */
package app.map.data;

public abstract class ThemeIds {


    public static final int themeDialog = R.style.DialogThemeDark;

    public static final int themeAlternate = R.style.PrefsThemeDark;
}
