/*
 * Passes stream metadata fetched by a UrlMetadataTask to the activity's showTrackInfo for the
 * given item. On one of two error codes it records the URL in lastBadHtml; other errors are
 * ignored.
 */
package com.dalsanix.dj.remix;

final class Audio566632_StreamInfoCallback implements UrlMetadataTask.Callback {
    final Audio566632 activity;
    final AudioItem item;

    Audio566632_StreamInfoCallback(final Audio566632 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final StreamMetadata result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String url, final int code) {
        if (code == UrlMetadataTask.ERROR_NO_STATUS_PAGE || code == UrlMetadataTask.ERROR_BAD_HTML) {
            activity.lastBadHtml = url;
        }
    }
}
