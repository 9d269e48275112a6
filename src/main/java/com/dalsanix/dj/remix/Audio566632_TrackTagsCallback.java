/*
 * Turns the tags looked up for one audio item into the Audio566632 screen's track-info fields. It
 * closes dialog 3 and clears the pending lookup, takes title and description from the item and
 * artist, album and year from the tags, then opens dialog 2.
 */
package com.dalsanix.dj.remix;

final class Audio566632_TrackTagsCallback implements TrackInfoListener {
    final Audio566632 activity;
    final AudioItem item;

    Audio566632_TrackTagsCallback(final Audio566632 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackTags info) {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        // Null tags give empty strings for artist, album and year rather than nulls.
        if (info != null) {
            activity.trackInfoYear = info.year;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
        }
        else {
            activity.trackInfoYear = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // All fields are filled and the scroll is reset before dialog 2 opens.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
