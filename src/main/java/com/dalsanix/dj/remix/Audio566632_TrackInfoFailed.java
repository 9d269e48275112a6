/*
 * A Runnable that removes the activity's dialog with id 3 and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.dalsanix.dj.remix;

import android.widget.Toast;

final class Audio566632_TrackInfoFailed implements Runnable {
    final Audio566632 activity;

    Audio566632_TrackInfoFailed(final Audio566632 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
