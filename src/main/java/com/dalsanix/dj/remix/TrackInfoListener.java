package com.dalsanix.dj.remix;

/**
 * Receives a file's tags on the main thread; null when nothing could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackTags tags);
}
