/*
 * A Runnable that, when run, removes dialog 3 from the activity and shows a long toast saying the
 * track info could not be fetched.
 */
package com.dalsanix.dj.remix;

import android.widget.Toast;

final class Audio588399_TrackInfoFailed implements Runnable {
    final Audio588399 activity;

    Audio588399_TrackInfoFailed(Audio588399 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
