/*
 * Runs as its own thread. It checks the item's location, opens it with MediaMetadataRetriever,
 * reads artist, album and genre, and ends with onResult. Both failure paths report through
 * onMessage first, then pass a null result. The callbacks run on this thread, not the caller's,
 * and the retriever is released on every path.
 */
package com.valdario.maya;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's location off the main thread and hands them to the callback.
 */
public class TrackLookup extends Thread {
    public interface Callback {
        void onResult(TrackLookupResult result);

        void onMessage(String message, int code);
    }

    /**
     * The track has no location.
     */
    static final int NO_LOCATION = -3;
    /**
     * The source can't be read.
     */
    static final int UNREADABLE = -1;

    private final AudioItem item;
    private final Callback callback;

    public TrackLookup(AudioItem item, Callback callback) {
        super("TrackLookup");
        this.item = item;
        this.callback = callback;
    }

    @Override
    public void run() {
        String location = item.location;
        // An empty location is rejected here as well as a null one.
        if (location == null || location.length() == 0) {
            callback.onMessage("The track has no location", NO_LOCATION);
            callback.onResult(null);
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The map form of setDataSource is the one used for network locations. A location that
            // cannot be opened raises a RuntimeException, which is handled below.
            retriever.setDataSource(location, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // If all three tags are missing, the result holds null info. This differs from a
            // failure, which passes no result at all.
            TrackInfo info = artist == null && album == null && genre == null
                    ? null : new TrackInfo(artist, album, genre);
            callback.onResult(new TrackLookupResult(info));
        } catch (RuntimeException ex) {
            // The message combines the location with the exception's message, and UNREADABLE tells
            // it apart from NO_LOCATION.
            callback.onMessage("Unable to read " + location + ": " + ex.getMessage(), UNREADABLE);
            callback.onResult(null);
        } finally {
            try {
                retriever.release();
            } catch (IOException ex) {
                // nothing left to release
            }
        }
    }
}
