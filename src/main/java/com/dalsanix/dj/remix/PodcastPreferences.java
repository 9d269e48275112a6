package com.dalsanix.dj.remix;

import android.content.Context;

/**
 * Playback preferences shared by the screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The app has one player, so this is always STREAM; never null.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
