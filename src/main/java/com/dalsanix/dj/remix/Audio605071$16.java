package com.dalsanix.dj.remix;

final class Audio605071$16 implements UrlMetadataTask.Callback {
    final Audio605071 activity;
    final AudioItem val$item;

    /**
     * Only error codes -1 and -3 store the error text in lastBadHtml; any other code is ignored.
     */
    Audio605071$16(Audio605071 audio605071, AudioItem audioitem) {
        activity = audio605071;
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
