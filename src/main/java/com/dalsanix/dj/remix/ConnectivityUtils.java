package com.dalsanix.dj.remix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Network and storage checks for playback and the audio cache. init() keeps the application
 * context; every method is static and may be called from any thread.
 */
public final class ConnectivityUtils {
    private static volatile Context appContext;

    private ConnectivityUtils() {
    }

    public static void init(Context context) {
        if (appContext == null && context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    static Context getContext() {
        return appContext;
    }

    /** True when the active network is connected, and before init(). */
    public static boolean isAvailable() {
        Context context = appContext;
        if (context == null) {
            return true;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return true;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDownloadAllowed() {
        return isAvailable();
    }

    /** True when the cache folder's storage is usable: internal storage always is. */
    public static boolean isCacheAllowed() {
        Context context = appContext;
        if (context == null) {
            return true;
        }
        File external = context.getExternalFilesDir(null);
        String dir = AudioCacheMap.emptyCache.getDirectory();
        if (external != null && dir.startsWith(external.getAbsolutePath())) {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
        return true;
    }
}
