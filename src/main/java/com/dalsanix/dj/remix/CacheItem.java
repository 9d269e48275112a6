package com.dalsanix.dj.remix;

/**
 * One cached URL. downloaded tells whether a complete file is on disk; state is the latest
 * download or playback state, which playback may overwrite.
 */
public class CacheItem {
    public enum ItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String key = "";
    /** A bare name in the cache folder; "" means none. */
    public String fileName = "";
    public ItemState state = ItemState.NONE;
    public boolean downloaded;
    /** The playback position in ms. */
    public int progress;

    public CacheItem() {
    }

    public CacheItem(String key) {
        this.key = key != null ? key : "";
    }

    public CacheItem(CacheItem other) {
        key = other.key;
        fileName = other.fileName;
        state = other.state;
        downloaded = other.downloaded;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return new CacheItem();
    }
}
