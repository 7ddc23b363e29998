/*
 * A playlist's public fields, plus two helpers that fill one. PlaylistLoader round-trips a
 * playlist through a JSON file in app-private storage, and PlaylistExpander builds one from
 * parallel arrays. Both keep a volatile LoadState that another thread may set to CANCELLED. Their
 * loops poll it between steps, and DONE is written only while the state is still RUNNING, so
 * finishing does not overwrite a cancel set before it.
 */
package com.valdario.maya;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String artwork;
    public String author;
    public String genre;
    /**
     * The track list is final, so readers and builders add to it rather than replace it.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files, as JSON.
     */
    public static class PlaylistLoader {
        /**
         * PlaylistExpander reuses this enum for its own state.
         */
        public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        /**
         * Set to CANCELLED from another thread to stop a read.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * The time, in milliseconds, at which the playlist read or written was saved.
         */
        public long timestamp;
        /**
         * For write, this is the playlist given to the constructor. read replaces it only after
         * the whole file has parsed, so a failed or cancelled read keeps the earlier value.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * write reads every field of the playlist passed here.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it can't be
         * read as a playlist. Returns early, leaving no playlist, once the state turns CANCELLED.
         */
        public void read(Context context, String filename) throws IOException {
            // A loader cancelled before read starts never opens the file.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            // A missing file raises FileNotFoundException, which is an IOException. It is caught
            // below, the state is set to ERROR, and the exception is rethrown.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled()) {
                        // When cancelled mid-read, the method returns with state CANCELLED, and
                        // playlist and timestamp are untouched.
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }
                // The whole file is buffered before decoding, using UTF-8 to match write.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(),
                        StandardCharsets.UTF_8));
                Playlist read = new Playlist();
                // A missing key leaves the field null rather than failing.
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.description = json.optString("description", null);
                read.artwork = json.optString("artwork", null);
                read.author = json.optString("author", null);
                read.genre = json.optString("genre", null);
                // Unlike the metadata, "tracks" and "timestamp" are required: if either is
                // missing, a JSONException is thrown, which ends as an IOException with state
                // ERROR.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("location", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("type", null)));
                }
                // timestamp and playlist are set only after every track has been parsed, so the
                // loader never exposes a half-read playlist.
                timestamp = json.getLong("timestamp");
                playlist = read;
                finish();
            } catch (JSONException | IOException ex) {
                state = LoadState.ERROR;
                // JSON errors are wrapped so callers handle a single exception type.
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            // write has no cancel checks: once started, it runs to the end or to an exception.
            state = LoadState.RUNNING;
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The stamp is taken before serializing, so after a successful write the loader's
                // timestamp equals the stored one.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("description", playlist.description);
                json.put("artwork", playlist.artwork);
                json.put("author", playlist.author);
                json.put("genre", playlist.genre);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // These keys must match the ones read back in read.
                    tracks.put(new JSONObject().put("location", item.location)
                            .put("title", item.title).put("description", item.description)
                            .put("type", item.type));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                finish();
            } catch (JSONException | IOException ex) {
                state = LoadState.ERROR;
                throw ex instanceof IOException ? (IOException) ex : new IOException(ex);
            }
        }

        private void finish() {
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        /**
         * Returns null from a loader built with no playlist until a read has parsed one; otherwise
         * it returns the playlist given to the constructor or the last one read.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoadState.ERROR;
        }
    }

    /**
     * Makes a playlist with the given id and name from lists of tracks.
     */
    public static class PlaylistExpander {
        public String name;
        public String description;
        public String artwork;
        public String author;
        public String genre;
        private final String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Only cancel() sets CANCELLED from outside; the other transitions happen inside expand.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each entry of the four arrays, which have one length. Stops when
         * cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            // Only PENDING becomes RUNNING. A later expand after DONE still appends tracks but
            // leaves the state DONE, while after a cancel it adds nothing.
            if (state == PlaylistLoader.LoadState.PENDING) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            // The loop runs over files.length entries, so titles, descriptions and trackTypes must
            // each be at least that long. Tracks added before a cancel are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (state == PlaylistLoader.LoadState.RUNNING) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        /**
         * build may be called in any state, even after a cancel with only some tracks added. The
         * new playlist gets its own list holding the same AudioItem references.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.genre = genre;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }
}
