/*
 * A Runnable that, when run, removes dialog 3 from the activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.dalsanix.dj.remix;

import android.widget.Toast;

final class Audio605071_TrackInfoFailed implements Runnable {
    final Audio605071 activity;

    Audio605071_TrackInfoFailed(Audio605071 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
