package com.dalsanix.dj.remix;

/**
 * Only error codes -1 and -3 store the error text in lastBadHtml; any other code is ignored.
 */
final class Audio588399$16 implements UrlMetadataTask.Callback {
    final Audio588399 activity;
    final AudioItem val$item;

    Audio588399$16(Audio588399 audio588399, AudioItem audioitem) {
        activity = audio588399;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(StreamMetadata streammetadata) {
        activity.showTrackInfo(val$item, streammetadata);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
            case -1:
            case -3:
                activity.lastBadHtml = s;
                break;
        }
    }
}
