package com.dalsanix.dj.remix;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and theme references from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the attribute points at, or 0. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemeFor(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The themed primary text colour (the toolbar text), else opaque white. */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0xFFFFFFFF);
    }

    /** The themed secondary text colour, else the fallback. */
    public static int getOffColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour of the attribute, or 0. */
    public static int getColorAttr(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
