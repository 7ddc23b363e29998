/*
 * Mutable record of one cached URI that AudioCacheMap creates, changes under its lock and
 * serializes field by field. A new item has an empty path, is not downloaded and is READY.
 */
package com.valdario.maya;

import java.util.ArrayList;
import java.util.List;

/**
 * One item of the audio cache: where its file is, whether it is downloaded, and its state.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public CacheState state = CacheState.READY;
    public int count;
    public final List<CacheState> states = new ArrayList<>();

    /**
     * The item of a URI that the cache doesn't hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
