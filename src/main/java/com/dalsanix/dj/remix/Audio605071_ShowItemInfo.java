/*
 * A Runnable that fills the activity's track-info fields from the item alone. It clears the
 * pending task and item, leaves artist, album, year and shoutcast blank, resets the scroll offset
 * to 0, and swaps dialog 3 for dialog 2.
 */
package com.dalsanix.dj.remix;

final class Audio605071_ShowItemInfo implements Runnable {
    final Audio605071 activity;
    final AudioItem item;

    Audio605071_ShowItemInfo(Audio605071 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
