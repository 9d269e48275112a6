package com.dalsanix.dj.remix;

final class Audio588399$18 implements Runnable {
    final Audio588399 activity;
    final AudioItem val$item;

    Audio588399$18(Audio588399 audio588399, AudioItem audioitem) {
        activity = audio588399;
        val$item = audioitem;
    }

    /**
     * Shows only the item's own title and description, with artist, album, year and shoutcast
     * blanked and no tag lookup.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.pendingLoadTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
