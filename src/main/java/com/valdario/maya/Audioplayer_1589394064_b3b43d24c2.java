/*
 * Shows the current playlist's titles in a grid and, on a tap, looks that track's info up.
 * onCreate registers for the playlist manager's broadcasts and then asks it to load the saved
 * file; a NOT_FOUND reply makes the activity expand the bundled snippets instead, and a loaded or
 * expanded reply fills the grid. A tap opens progress dialog 3, starts a background lookup and
 * posts a 5 second timeout. Whichever of the result, the timeout or a failure comes first closes
 * dialog 3 and clears both the timeout and lookupItem, so the others are ignored. The track fields
 * then feed dialog 2.
 */
package com.valdario.maya;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The main screen: the current playlist's tracks in a grid. A tap on a track shows its info.
 * Its first run expands the bundled snippets into the playlist and saves it; later runs load it.
 */
public class Audioplayer_1589394064_b3b43d24c2 extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    static final String PLAYLIST_ID = "snippets";
    private static final int INITIAL_COLUMNS = 2;
    /**
     * After this delay the dialog shows only the title and location that the item holds.
     */
    private static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    /**
     * Set only by TrackLookupCallback.onMessage.
     */
    String lastErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackLocation;
    /**
     * Reset to false by each new lookup; set to true only after the fields and dialog 2's text are
     * ready.
     */
    boolean trackInfoReady;

    /**
     * Dialog 2's text, composed from the track fields by composeTrackInfoText.
     */
    private String trackInfoText = "";
    /**
     * Bound to the main looper, so the timeout runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable trackInfoTimeout;
    /**
     * The item whose track lookup is in flight, null when none is.
     */
    private AudioItem lookupItem;
    private final TrackAdapter adapter = new TrackAdapter();
    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, INITIAL_COLUMNS));
        grid.setAdapter(adapter);
        setContentView(grid);

        // The receiver is registered before the load starts, so the reply cannot arrive before
        // anyone is listening.
        IntentFilter filter = new IntentFilter(
                Audioplayer_1589394064_b3b43d24c2_PlaylistManager.PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1589394064_b3b43d24c2_PlaylistManager.PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1589394064_b3b43d24c2_PlaylistManager.PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1589394064_b3b43d24c2_PlaylistManager.createLoadIntent(this,
                PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // The receiver, the timeout and the lookup are all dropped here, so a late reply, timeout
        // or lookup result never touches the destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        removeTrackInfoTimeout(this);
        endTrackLookup(this);
        super.onDestroy();
    }

    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a NOT_FOUND status leads to expansion; any other not-loaded status leaves the
            // grid empty.
            if (Audioplayer_1589394064_b3b43d24c2_PlaylistManager.PLAYLIST_NOT_LOADED.equals(
                    intent.getAction())) {
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(
                        Audioplayer_1589394064_b3b43d24c2_PlaylistManager.EXTRA_STATUS))) {
                    expandSnippets();
                }
            } else {
                // Both LOADED and EXPANDED end up here, so the grid fills once the expansion
                // finishes too.
                adapter.setTracks(
                        Audioplayer_1589394064_b3b43d24c2_PlaylistManager.getCurrentPlaylist());
            }
        }
    }

    /**
     * Makes a new playlist current and has the playlist manager fill it with the bundled
     * snippets and save it.
     */
    private void expandSnippets() {
        // The new playlist is made current before the expand request is started.
        Audioplayer_1589394064_b3b43d24c2_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
        Intent intent = new Intent(
                Audioplayer_1589394064_b3b43d24c2_PlaylistManager.getPrefix() + "action.EXPAND",
                null, this, Audioplayer_1589394064_b3b43d24c2_PlaylistManager.class);
        intent.putExtra(Audioplayer_1589394064_b3b43d24c2_PlaylistManager.EXTRA_FILES_RES_ID,
                R.array.snippet_files);
        intent.putExtra(Audioplayer_1589394064_b3b43d24c2_PlaylistManager.EXTRA_TITLES_RES_ID,
                R.array.snippet_titles);
        intent.putExtra(
                Audioplayer_1589394064_b3b43d24c2_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                R.array.snippet_descriptions);
        intent.putExtra(
                Audioplayer_1589394064_b3b43d24c2_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                R.array.snippet_track_types);
        intent.putExtra(Audioplayer_1589394064_b3b43d24c2_PlaylistManager.EXTRA_FILENAME,
                PLAYLIST_FILE);
        // Asks the manager to save to PLAYLIST_FILE after expanding, so later runs find the file
        // and load it.
        intent.putExtra(
                Audioplayer_1589394064_b3b43d24c2_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    /**
     * Shows the progress dialog and looks the track's info up, with a timeout that shows what the
     * item itself holds.
     */
    private void showTrackInfo(AudioItem item) {
        // Whatever lookup was running is cancelled first, so its result or timeout cannot fill
        // this track's dialog.
        removeTrackInfoTimeout(this);
        endTrackLookup(this);
        trackInfoReady = false;
        showDialog(3);
        trackInfoTimeout = new TrackInfoTimeout(this, item);
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLIS);
        // Set after the timeout is posted and before the lookup starts, so even an immediate
        // result passes the identity check in onLookupResult.
        lookupItem = item;
        new TrackLookup(item, new TrackLookupCallback(this, item)).start();
    }

    /**
     * Takes a track lookup's result on the UI thread. A result for a lookup that has ended is
     * dropped; no result ends the lookup with a toast.
     */
    static void onLookupResult(Audioplayer_1589394064_b3b43d24c2 activity, AudioItem item,
                               TrackLookupResult result) {
        activity.runOnUiThread(() -> {
            // The check is by identity: a result for an item that is no longer lookupItem is
            // ignored, and that covers results arriving after a timeout or after onDestroy.
            if (item == activity.lookupItem) {
                // A null result ends the lookup with a toast and shows no dialog 2; trackInfoReady
                // stays false.
                if (result == null) {
                    removeTrackInfoTimeout(activity);
                    endTrackLookup(activity);
                    new TrackInfoFailure(activity).run();
                } else {
                    new TrackInfoPresenter(activity, item).onTrackInfo(result.trackInfo);
                }
            }
        });
    }

    /**
     * Composes dialog 2's text from the track fields.
     */
    static void composeTrackInfoText(Audioplayer_1589394064_b3b43d24c2 activity) {
        // orBlank turns null fields into empty strings; otherwise the format would print "null".
        activity.trackInfoText = activity.getString(R.string.track_info,
                orBlank(activity.trackArtist), orBlank(activity.trackAlbum),
                orBlank(activity.trackGenre), orBlank(activity.trackComment),
                orBlank(activity.trackLocation));
    }

    private static String orBlank(String text) {
        return text != null ? text : "";
    }

    /**
     * Removes the pending track info timeout.
     */
    static void removeTrackInfoTimeout(Audioplayer_1589394064_b3b43d24c2 activity) {
        // Safe to call again: once the field is null, nothing is left to remove.
        if (activity.trackInfoTimeout != null) {
            activity.handler.removeCallbacks(activity.trackInfoTimeout);
            activity.trackInfoTimeout = null;
        }
    }

    /**
     * Ends the track lookup in flight, so that its result is dropped.
     */
    static void endTrackLookup(Audioplayer_1589394064_b3b43d24c2 activity) {
        // The lookup thread is not stopped; only its result is dropped.
        activity.lookupItem = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The activity caches managed dialogs, so this builds dialog 2 once and onPrepareDialog
        // updates its title and message on every show.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(trackTitle).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        } else if (id == 3) {
            // Every path that ends a lookup calls removeDialog(3), so each lookup gets a fresh
            // progress dialog.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            dialog.setTitle(trackTitle);
            ((AlertDialog) dialog).setMessage(trackInfoText);
        }
    }

    private static final class TrackLookupCallback implements TrackLookup.Callback {
        final Audioplayer_1589394064_b3b43d24c2 activity;
        final AudioItem item;

        TrackLookupCallback(Audioplayer_1589394064_b3b43d24c2 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(TrackLookupResult result) {
            // Only forwards; onLookupResult moves the work to the UI thread.
            onLookupResult(activity, item, result);
        }

        @Override
        public final void onMessage(String message, int code) {
            // Only NO_LOCATION and UNREADABLE keep the message. Other codes are dropped without
            // changing lastErrorMessage.
            if (code == TrackLookup.NO_LOCATION || code == TrackLookup.UNREADABLE) {
                activity.lastErrorMessage = message;
            }
        }
    }

    private static final class TrackInfoPresenter implements TrackInfoCallback {
        final Audioplayer_1589394064_b3b43d24c2 activity;
        final AudioItem item;

        TrackInfoPresenter(Audioplayer_1589394064_b3b43d24c2 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Closes the progress dialog, then cancels the timeout so it cannot show dialog 2 a
            // second time.
            activity.removeDialog(3);
            removeTrackInfoTimeout(activity);
            activity.trackTitle = item.title;
            // Without track info the fields are blanked, so values from an earlier track are never
            // shown.
            if (info != null) {
                activity.trackArtist = info.artist;
                activity.trackAlbum = info.album;
                activity.trackGenre = info.genre;
            } else {
                activity.trackArtist = "";
                activity.trackAlbum = "";
                activity.trackGenre = "";
            }

            // The comment is always reset. Track info does not supply one here.
            activity.trackComment = "";
            activity.trackLocation = item.location;
            composeTrackInfoText(activity);
            // All track fields are set before this flag turns true and before dialog 2 is shown.
            activity.trackInfoReady = true;
            // The lookup is ended before dialog 2 appears, so any later result for this item is
            // ignored.
            endTrackLookup(activity);
            activity.showDialog(2);
        }
    }

    private static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1589394064_b3b43d24c2 activity;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_1589394064_b3b43d24c2 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // Follows the same path as the track info callback with no result. Only title and
            // location come from the item.
            activity.removeDialog(3);
            // The runnable has already run, so this only clears the field.
            removeTrackInfoTimeout(activity);
            // Ended here so that a result arriving after the timeout does not replace the dialog.
            endTrackLookup(activity);
            activity.trackTitle = item.title;
            // Blanked so that dialog 2 never shows artist, album or genre left over from an earlier
            // track.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
            activity.trackComment = "";
            activity.trackLocation = item.location;
            composeTrackInfoText(activity);
            activity.trackInfoReady = true;
            activity.showDialog(2);
        }
    }

    /**
     * Used only for a null lookup result; the track fields stay as they were, and trackInfoReady
     * stays false.
     */
    private static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1589394064_b3b43d24c2 activity;

        TrackInfoFailure(Audioplayer_1589394064_b3b43d24c2 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            // Dialog 3 is removed before the message appears.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(TextView view) {
            super(view);
        }
    }

    /**
     * Shows each track's title; a tap shows its info.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        /**
         * Empty until a playlist arrives; setTracks keeps the playlist's own list rather than a
         * copy.
         */
        private List<AudioItem> tracks = Collections.emptyList();

        void setTracks(Playlist playlist) {
            tracks = playlist != null ? playlist.tracks : Collections.<AudioItem>emptyList();
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            int padding = getResources().getDimensionPixelSize(R.dimen.track_padding);
            view.setPadding(padding, padding, padding, padding);
            return new TrackHolder(view);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Each bind sets a new listener that captures this position's item, so a recycled view
            // opens the track it now shows.
            holder.itemView.setOnClickListener(view -> showTrackInfo(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
