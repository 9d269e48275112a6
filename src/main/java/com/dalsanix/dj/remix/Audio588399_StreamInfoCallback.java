package com.dalsanix.dj.remix;

/**
 * Only error codes -1 and -3 store the error text in lastBadHtml; any other code is ignored.
 */
final class Audio588399_StreamInfoCallback implements UrlMetadataTask.Callback {
    final Audio588399 activity;
    final AudioItem item;

    Audio588399_StreamInfoCallback(Audio588399 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int code) {
        switch (code) {
            case UrlMetadataTask.ERROR_BAD_HTML:
            case UrlMetadataTask.ERROR_NO_STATUS_PAGE:
                activity.lastBadHtml = url;
                break;
        }
    }
}
