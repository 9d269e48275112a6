package com.dalsanix.dj.remix;

final class Audio566632_ShowItemInfo implements Runnable {
    final Audio566632 activity;
    final AudioItem item;

    Audio566632_ShowItemInfo(final Audio566632 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Path without track info: only the title and description are filled and the rest are
     * blank, then dialog 2 opens.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoYear = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
