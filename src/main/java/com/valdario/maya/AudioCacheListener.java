package com.valdario.maya;

/**
 * Implemented by what listens to the audio cache.
 */
public interface AudioCacheListener {
    interface StatusListener {
        /**
         * fileName is the URI of the item whose state changed.
         */
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }
}
