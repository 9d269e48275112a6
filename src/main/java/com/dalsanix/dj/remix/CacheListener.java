package com.dalsanix.dj.remix;

/**
 * Marks a component that follows the audio cache; StatusListener hears each item's change.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemState status);
    }
}
