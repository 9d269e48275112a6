package com.dalsanix.dj.remix;

final class Audio588399$17 implements TrackInfoListener {
    final Audio588399 activity;
    final AudioItem val$item;

    Audio588399$17(Audio588399 audio588399, AudioItem audioitem) {
        activity = audio588399;
        val$item = audioitem;
    }

    /**
     * Null tags blank artist, album and year instead of leaving nulls. Title and description
     * always come from the item, and shoutcast is always cleared before dialog 2 opens.
     */
    @Override
    public final void onTrackInfo(TrackTags tracktags) {
        activity.removeDialog(3);
        activity.pendingLoadTask = null;
        activity.pendingItem = null;
        activity.trackInfoTitle = val$item.title;
        if (tracktags != null) {
            activity.trackInfoArtist = tracktags.artist;
            activity.trackInfoAlbum = tracktags.album;
            activity.trackInfoYear = tracktags.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
