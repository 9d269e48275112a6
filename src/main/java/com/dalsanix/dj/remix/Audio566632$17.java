package com.dalsanix.dj.remix;

final class Audio566632$17 implements TrackInfoListener {
    final Audio566632 activity;
    final AudioItem item;

    Audio566632$17(final Audio566632 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        activity.removeDialog(3);
        activity.stopProgress();
        activity.infoSource = item.source;
        if (info != null) {
            activity.infoTitle = info.title;
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
        }
        else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        this.activity.infoComment = "";
        this.activity.infoName = item.name;
        // All fields are filled and infoReady is set before the views refresh and dialog 2 opens.
        this.activity.updateInfoFields();
        this.activity.infoReady = true;
        this.activity.refreshViews();
        this.activity.showDialog(2);
    }
}
