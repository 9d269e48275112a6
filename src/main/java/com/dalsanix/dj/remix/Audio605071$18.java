package com.dalsanix.dj.remix;

final class Audio605071$18 implements Runnable {
    final Audio605071 activity;
    final AudioItem val$item;

    Audio605071$18(Audio605071 audio605071, AudioItem audioitem) {
        activity = audio605071;
        val$item = audioitem;
    }

    /**
     * Shows only the item's own title and description, with artist, album, year and shoutcast
     * blanked and no tag lookup.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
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
