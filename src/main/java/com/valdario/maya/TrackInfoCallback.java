/*
 * Single-method listener through which a TrackInfo is handed to its receiver.
 */
package com.valdario.maya;

public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
