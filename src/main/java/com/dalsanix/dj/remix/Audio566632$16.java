package com.dalsanix.dj.remix;

final class Audio566632$16 implements UrlMetadataTask.Callback {
    final Audio566632 activity;
    final AudioItem item;

    Audio566632$16(final Audio566632 audio, final AudioItem item) {
        activity = audio;
        this.item = item;
    }

    /**
     * Hands the result back together with the item this lookup was started for.
     */
    @Override
    public final void onMetadata(final StreamMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only message codes -3 and -1 are kept as the lookup message; others are dropped.
        if (n == -3 || n == -1) {
            activity.lastBadHtml = s;
        }
    }
}
