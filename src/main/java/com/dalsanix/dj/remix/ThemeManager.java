package com.dalsanix.dj.remix;

import android.content.Context;

/**
 * The app has one theme, the one set in the manifest.
 */
public final class ThemeManager {
    private ThemeManager() {
    }

    public static int getDefaultTheme(Context context) {
        return 0;
    }

    /** The name shared as "Listening to …" when nothing is playing: the app's label. */
    public static String getThemeName(Context context, int themeIndex) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label != null ? label.toString() : "";
    }
}
