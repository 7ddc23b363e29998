/*
 * Declares the callback through which the audio cache reports a URI's new state to whoever
 * listens.
 */
package com.valdario.maya;

/**
 * Implemented by what listens to the audio cache.
 */
public interface AudioCacheListener {
    interface StatusListener {
        void onStatusChanged(String uriString, CacheItem.CacheState status);
    }
}
