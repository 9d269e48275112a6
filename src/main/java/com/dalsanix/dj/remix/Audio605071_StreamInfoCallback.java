/*
 * Routes the outcome of one stream metadata lookup back to the Audio605071 screen. Metadata goes
 * to showTrackInfo with the item the lookup was started for. Of the errors, only ERROR_BAD_HTML
 * and ERROR_NO_STATUS_PAGE record the URL in lastBadHtml.
 */
package com.dalsanix.dj.remix;

final class Audio605071_StreamInfoCallback implements UrlMetadataTask.Callback {
    final Audio605071 activity;
    final AudioItem item;

    /**
     * Only error codes -1 and -3 store the error text in lastBadHtml; any other code is ignored.
     */
    Audio605071_StreamInfoCallback(Audio605071 activity, AudioItem item) {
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
