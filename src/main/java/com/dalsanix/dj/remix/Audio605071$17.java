package com.dalsanix.dj.remix;

final class Audio605071$17 implements TrackInfoListener {
    final Audio605071 activity;
    final AudioItem val$item;

    Audio605071$17(Audio605071 audio605071, AudioItem audioitem) {
        activity = audio605071;
        val$item = audioitem;
    }

    /**
     * Null tags blank artist, album and year instead of leaving nulls. Title and description
     * always come from the item, and shoutcast is always cleared before dialog 2 opens.
     */
    @Override
    public final void onTrackInfo(TrackTags tracktags) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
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
