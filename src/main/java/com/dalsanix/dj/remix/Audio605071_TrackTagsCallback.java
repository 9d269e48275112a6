/*
 * A track-info callback that clears trackInfoTask and gettingTrackInfoItem, copies the item's
 * title and description and the tag artist, album and year into the activity's fields, and then
 * swaps dialog 3 for dialog 2.
 */
package com.dalsanix.dj.remix;

final class Audio605071_TrackTagsCallback implements TrackInfoListener {
    final Audio605071 activity;
    final AudioItem item;

    Audio605071_TrackTagsCallback(Audio605071 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackTags tags) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Null tags blank artist, album and year instead of failing; the scroll offset restarts at
        // 0 either way.
        if (tags != null) {
            activity.trackInfoArtist = tags.artist;
            activity.trackInfoAlbum = tags.album;
            activity.trackInfoYear = tags.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
