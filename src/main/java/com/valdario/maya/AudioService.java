/*
 * Holds at most one prepared playlist in a static field shared across the process. releasePlaylist
 * compares by identity, so releasing an older playlist never drops a newer one.
 */
package com.valdario.maya;

/**
 * Keeps the playlist that is prepared for playback.
 */
public class AudioService {
    private static Playlist preparedPlaylist;

    /**
     * Keeps a freshly loaded playlist as the one prepared for playback.
     */
    public static synchronized void preparePlaylist(Playlist playlist) {
        preparedPlaylist = playlist;
    }

    /**
     * Drops the playlist when it is the one prepared for playback.
     */
    public static synchronized void releasePlaylist(Playlist playlist) {
        if (preparedPlaylist == playlist) {
            preparedPlaylist = null;
        }
    }
}
