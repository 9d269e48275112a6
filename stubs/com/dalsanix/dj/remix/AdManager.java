package com.dalsanix.dj.remix;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad, makes no network call and keeps no reference to
 * the activity. The ad container is hidden so the list gets its room.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
    }
}
