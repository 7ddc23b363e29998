/*
 * A non-null result with null trackInfo means the source was read but had no tags; a failed lookup
 * passes no result.
 */
package com.valdario.maya;

/**
 * What a TrackLookup found: the track's info, or null when its source has no tags.
 */
public class TrackLookupResult {
    public final TrackInfo trackInfo;

    public TrackLookupResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
