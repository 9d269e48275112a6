package com.dalsanix.dj.remix;

final class Audio566632$18 implements Runnable {
    final Audio566632 activity;
    final AudioItem item;

    Audio566632$18(final Audio566632 audio, final AudioItem item) {
        activity = audio;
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
