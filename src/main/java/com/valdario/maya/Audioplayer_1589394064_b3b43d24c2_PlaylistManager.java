/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in SharedPreferences, so other components can poll progress through the static is…()
 * helpers. A LOAD stores the loaded playlist in the static currentPlaylist. EXPAND then builds a
 * larger playlist from resource string arrays and replaces it, optionally saving it, and SAVE
 * writes whatever is current. onStartCommand handles CANCEL on the main thread by flagging and
 * cancelling the active loader or expander while a job is still running.
 */
package com.valdario.maya;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1589394064_b3b43d24c2_PlaylistManager extends IntentService {

    /**
     * Used as the prefix for actions and broadcasts, and also as the name of the SharedPreferences
     * file that holds the status.
     */
    public final static String PREFIX = "com.valdario.maya.Audioplayer_1589394064_b3b43d24c2.PlaylistManager";
    // extras use a shorter prefix than actions and broadcasts
    private final static String EXTRA_PREFIX = "com.valdario.maya.PlaylistManager";
    /**
     * The value stored under this key is always a PlaylistStatus name() written by writeStatus, so
     * readStatus can turn it back with valueOf.
     */
    private final static String KEY_STATUS = "STATUS";

    /**
     * The actions are private; of these, only ACTION_LOAD is built here, by createLoadIntent.
     */
    private final static String ACTION_LOAD = PREFIX + ".action.LOAD";
    private final static String ACTION_CANCEL = PREFIX + ".action.CANCEL";
    private final static String ACTION_EXPAND = PREFIX + ".action.EXPAND";
    private final static String ACTION_SAVE = PREFIX + ".action.SAVE";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    public final static String PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED";
    public final static String PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED";
    public final static String PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public final static String PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public final static String ERROR = PREFIX + ".broadcast.ERROR";

    public final static String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced for each operation and read from the main thread by onStartCommand and onDestroy,
     * so a cancel reaches whichever loader or expander is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so it outlives a service instance; broadcastLoaded, broadcastExpanded and
     * setCurrentPlaylist set it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;

    /**
     * Only ever set to true, at CANCEL; it then holds for the rest of this instance, and LOAD and
     * EXPAND both check it.
     */
    private volatile boolean cancelled;

    /**
     * If the extra is missing, the one-day default below applies; createLoadIntent always puts 0
     * instead.
     */
    private final static String EXTRA_MAX_AGE_MILLIS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private final static long DEFAULT_MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;   // a day

    public Audioplayer_1589394064_b3b43d24c2_PlaylistManager() {
        // The name passed to IntentService names its worker thread.
        super("Audioplayer_1589394064_b3b43d24c2_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the specified playlist file.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(context, Audioplayer_1589394064_b3b43d24c2_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        // With 0, the maxAgeMillis > 0 test in loadPlaylist fails, so a playlist of any age counts
        // as fresh.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);     // 0 disables the age check

        return intent;
    }

    /**
     * Returns a playlist only when a fresh read succeeds. In every other case it returns null and
     * leaves status as set here or as it was before the call.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading doesn't add to the computed
                // age.
                long nowMillis = System.currentTimeMillis();

                loader.read(this, filename);

                if (!loader.isCancelled() && !loader.hasError()) {
                    long ageMillis = nowMillis - loader.timestamp;

                    // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms ago gives
                    // STALE; a timestamp in the future gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Only a fresh load reaches this call; after a successful expansion, the
                        // EXPAND branch calls releasePlaylist on the playlist it replaced.
                        AudioService.preparePlaylist(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch has to come before the IOException one, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Any path that doesn't reach the return below, including a null playlist or a null or empty
     * name, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so that CANCEL can mark it; onDestroy leaves it alone while the
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.write(this, playlistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(playlistFileName);
                    // Without this return, a successful save would fall through and also report
                    // ERROR_SAVING.
                    return;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Static and read from shared preferences, so it works from any component; it gives UNKNOWN if
     * no status has been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(
                        sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getPrefix() {
        // Adds a trailing dot, e.g. PREFIX + "." for building names under it.
        return PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * The field feeds the EXTRA_STATUS of broadcasts, and the stored copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
                getSharedPreferences(PREFIX, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the stored status is already updated by the
                // time the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent saved = new Intent();

        saved.setAction(PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(saved);
    }

    /**
     * Carries the current status so receivers can tell which step failed; null filename or id
     * extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();

        error.setAction(ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before onHandleIntent runs, since every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Loading is cancelled on destroy only when no save is in progress, so a write that has
     * started is left to finish; a running expander is cancelled in any case.
     */
    @Override
    public void onDestroy() {
        // Don't cancel saving.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before validation so isLoadingOrExpanding is true for the whole job, even
                // when it fails at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS,
                        DEFAULT_MAX_AGE_MILLIS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked after loading ends, so a CANCEL that arrives during the read turns
                    // the result into CANCELLED_LOADING even if a playlist was returned.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // notify client that the load playlist task has completed.
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            // Its EXTRA_STATUS is whatever loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent notLoaded = new Intent();

                            notLoaded.setAction(PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(notLoaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must have happened first, or it fails with ERROR_EXPANDING.
                Playlist playlist = getCurrentPlaylist();

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // Each resource ID falls back to 0 when its extra is absent; all four are
                    // passed to getStringArray in expandSnippets.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null one passes this test and reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expanded;

                    // A cancel that arrives before expansion starts skips the work entirely, and
                    // expanded stays null.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        expanded = null;
                    } else {
                        expanded = expandSnippets(playlist, filesResId, titlesResId,
                                descriptionsResId, trackTypesResId);
                    }

                    // When expansion was skipped because of cancelled, the test below is false, so
                    // no second error is broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // The old playlist is released before broadcastExpanded makes the
                            // expanded one current.
                            AudioService.releasePlaylist(playlist);

                            broadcastExpanded(expanded);

                            if (saveAfterExpanding) {
                                // Saving runs after the EXPANDED broadcast, so the status then
                                // moves on to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expanded, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL takes effect while the
     * worker is still busy. The intent is still handed to super, and later reaches the empty
     * branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads four string arrays, one per resource ID, copies the source playlist's metadata into
     * the expander, and builds the result. It returns null if the playlist or the resources are
     * null.
     */
    private Playlist expandSnippets(Playlist playlist, int filesResId, int titlesResId,
                                    int descriptionsResId, int trackTypesResId) {
        Playlist resultingList = null;

        Resources resources = getResources();

        if (playlist != null && resources != null) {
            // Kept in the field so onStartCommand and onDestroy can cancel it while expand runs.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

            if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                expander.description = playlist.description;
                expander.artwork = playlist.artwork;
                expander.author = playlist.author;
                expander.genre = playlist.genre;

                resultingList = expander.expand(files, titles, descriptions, trackTypes).build();
            }
        }

        return resultingList;
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loaded = new Intent();

            loaded.setAction(PLAYLIST_LOADED);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so a receiver that calls
            // getCurrentPlaylist gets this playlist.
            setCurrentPlaylist(playlist);
            loaded.putExtra(EXTRA_FILENAME, filename);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(loaded);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expanded = new Intent();

            expanded.setAction(PLAYLIST_EXPANDED);
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastLoaded, the current playlist is set before receivers are told.
            setCurrentPlaylist(playlist);
            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcaster.sendBroadcast(expanded);
        }
    }


}
