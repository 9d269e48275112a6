package com.dalsanix.dj.remix;

import android.widget.Toast;

final class Audio605071$19 implements Runnable {
    final Audio605071 activity;

    Audio605071$19(Audio605071 audio605071) {
        activity = audio605071;
    }

    /**
     * Closes dialog 3 and tells the user that track info could not be fetched.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
