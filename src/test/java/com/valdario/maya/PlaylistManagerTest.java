/*
 * Runs one set of tests against each of two playlist manager services, named "current" and
 * "earlier". Each row supplies the action prefix, the static getter and setter of the current
 * playlist, the status readers and a lambda that calls the service's onHandleIntent. Every test
 * creates the service and registers a local receiver for five broadcast events under that prefix.
 * run then handles an intent directly on the test thread, idles the main looper to deliver the
 * broadcasts and reduces each to "EVENT STATUS". The current playlist is static, so setUp clears
 * it before every test.
 */
package com.valdario.maya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The jobs of both playlist managers, each run as Robolectric runs a service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this single prefix for both managers, while actions and broadcasts use the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.valdario.maya.PlaylistManager.extra.";

    /**
     * The {0} pattern puts "current" or "earlier" in each test's name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The casts give each method reference a functional type, which an Object[] row cannot
        // infer on its own.
        return Arrays.asList(new Object[][] {
            {"current", Audioplayer_1589394064_b3b43d24c2_PlaylistManager.getPrefix(),
                (Supplier<Playlist>) Audioplayer_1589394064_b3b43d24c2_PlaylistManager::getCurrentPlaylist,
                (java.util.function.Consumer<Playlist>) Audioplayer_1589394064_b3b43d24c2_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1589394064_b3b43d24c2_PlaylistManager::readStatus,
                (Predicate<ContextWrapper>) Audioplayer_1589394064_b3b43d24c2_PlaylistManager::isLoadingOrExpanding,
                (Predicate<ContextWrapper>) Audioplayer_1589394064_b3b43d24c2_PlaylistManager::isSavingOrExpanding,
                (BiConsumer<IntentService, Intent>) (s, i) ->
                    ((Audioplayer_1589394064_b3b43d24c2_PlaylistManager) s).onHandleIntent(i),
                Audioplayer_1589394064_b3b43d24c2_PlaylistManager.class},
            {"earlier", Audioplayer_1588382915_8293307734_PlaylistManager.getActionPrefix(),
                (Supplier<Playlist>) Audioplayer_1588382915_8293307734_PlaylistManager::getCurrentPlaylist,
                (java.util.function.Consumer<Playlist>) Audioplayer_1588382915_8293307734_PlaylistManager::setCurrentPlaylist,
                (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1588382915_8293307734_PlaylistManager::readStatus,
                (Predicate<ContextWrapper>) Audioplayer_1588382915_8293307734_PlaylistManager::isLoadingOrExpanding,
                (Predicate<ContextWrapper>) Audioplayer_1588382915_8293307734_PlaylistManager::isSavingOrExpanding,
                (BiConsumer<IntentService, Intent>) (s, i) ->
                    ((Audioplayer_1588382915_8293307734_PlaylistManager) s).onHandleIntent(i),
                Audioplayer_1588382915_8293307734_PlaylistManager.class},
        });
    }

    private final String prefix;
    private final Supplier<Playlist> current;
    private final java.util.function.Consumer<Playlist> setCurrent;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;
    private final Predicate<ContextWrapper> isLoadingOrExpanding;
    private final Predicate<ContextWrapper> isSavingOrExpanding;
    private final BiConsumer<IntentService, Intent> handle;
    private final Class<? extends IntentService> serviceClass;
    /**
     * Filled by the receiver and emptied at the start of each run, so it holds only the last
     * intent's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * A single instance per test, so a CANCEL it receives affects every later intent handled by
     * it.
     */
    private IntentService service;
    private ContextWrapper context;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String name, String prefix, Supplier<Playlist> current,
                               java.util.function.Consumer<Playlist> setCurrent,
                               Function<ContextWrapper, PlaylistStatus> readStatus,
                               Predicate<ContextWrapper> isLoadingOrExpanding,
                               Predicate<ContextWrapper> isSavingOrExpanding,
                               BiConsumer<IntentService, Intent> handle, Class<?> serviceClass) {
        this.prefix = prefix;
        this.current = current;
        this.setCurrent = setCurrent;
        this.readStatus = readStatus;
        this.isLoadingOrExpanding = isLoadingOrExpanding;
        this.isSavingOrExpanding = isSavingOrExpanding;
        this.handle = handle;
        // The constructor takes Class<?> because rows are Object[]; the unchecked cast holds for
        // both rows, which name IntentService subclasses.
        this.serviceClass = (Class<? extends IntentService>) serviceClass;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        setCurrent.accept(null);
        // Only onCreate runs; onStartCommand is called directly only in the cancel test.
        service = Robolectric.buildService(serviceClass).create().get();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + event);
        }
        // Lets broadcasts that carry the default category match; a broadcast without categories
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action) {
        // Explicitly targets the manager class, with the action formed as prefix plus "action."
        // plus the name.
        return new Intent(prefix + "action." + action, null, context, serviceClass);
    }

    /**
     * Handles the intent and gives the events broadcast, each with its STATUS, if any.
     */
    private List<String> run(Intent intent) {
        broadcasts.clear();
        // Called directly, so the job finishes before this returns, with no worker thread to wait
        // for.
        handle.accept(service, intent);
        // Local broadcasts reach the receiver through the main looper, so without this idle the
        // list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> events = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example, the action prefix + "broadcast.PLAYLIST_NOT_LOADED" with STATUS
            // NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND".
            events.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length())
                    + (status != null ? " " + status : ""));
        }
        return events;
    }

    /**
     * With a max age of 0, a file stamped 1000 still loads, while 60000 reports it STALE, as
     * loadReportsWhyNothingWasLoaded shows.
     */
    private Intent load(String filename, long maxAgeMillis) {
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Intent expand() {
        // Points the manager at the four snippet resource arrays to expand from.
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.snippet_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.snippet_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.snippet_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.snippet_track_types);
    }

    /**
     * Each title is also used for the two remaining track arrays, and each location is built from
     * its title; the author is fixed at "Ana".
     */
    private static Playlist playlist(String id, String... titles) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Mix");
        expander.author = "Ana";
        String[] files = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "https://example.com/" + titles[i] + ".mp3";
        }
        return expander.expand(files, titles, titles, titles).build();
    }

    @Test
    public void loadsAnExistingPlaylist() throws Exception {
        new Playlist.PlaylistLoader(playlist("p1", "one", "two")).write(context, "p1.json");

        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load("p1.json", 60000)));
        assertEquals("p1.json", broadcasts.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("two", current.get().tracks.get(1).title);
        assertEquals("https://example.com/two.mp3", current.get().tracks.get(1).location);
        assertEquals("Ana", current.get().author);
        // A successful load within the max age leaves the stored status FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(context));
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        // The status is stored as well as broadcast, so readStatus still sees NOT_FOUND after the
        // job.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load("none.json", 0)));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus.apply(context));

        try (FileOutputStream out = context.openFileOutput("old.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\":1000,\"id\":\"old\",\"tracks\":[]}".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(load("old.json", 60000)));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load("old.json", 0)));

        try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // An unreadable file gives PLAYLIST_NOT_LOADED, while an empty file name gives a plain
        // ERROR event with the same status.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load("bad.json", 0)));
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(load("", 0)));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus.apply(context));
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        // The id and author of this playlist must survive expansion, while its single track is
        // replaced by the snippets.
        setCurrent.accept(playlist("p2", "old"));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand()
                .putExtra(EXTRA + "FILENAME", "p2.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        assertEquals("p2", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current.get();
        assertEquals("Ana", expanded.author);
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.snippet_titles)),
                titles(expanded));
        // The third snippet's type comes from the track type resource array.
        assertEquals("audio/ogg", expanded.tracks.get(2).type);
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(context));

        // Without a file name and the save flag, only the expand runs, leaving the status EXPANDED
        // with neither busy helper true.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED"), run(expand()));
        assertEquals(PlaylistStatus.EXPANDED, readStatus.apply(context));
        assertFalse(isSavingOrExpanding.test(context) || isLoadingOrExpanding.test(context));
        // The file saved by the first expand still holds the same expanded titles.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load("p2.json", 0)));
        assertEquals(titles(expanded), titles(current.get()));
    }

    @Test
    public void expandNeedsACurrentPlaylist() {
        // With no current playlist, expansion fails and leaves the current playlist null.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(expand()));
        assertNull(current.get());
    }

    @Test
    public void savesTheCurrentPlaylist() {
        setCurrent.accept(playlist("p3", "a", "b", "c"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED"),
                run(intent("SAVE").putExtra(EXTRA + "FILENAME", "p3.json")));
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(context));
        setCurrent.accept(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(load("p3.json", 0)));
        assertEquals(Arrays.asList("a", "b", "c"), titles(current.get()));

        // A SAVE without a file name fails with ERROR_SAVING, and that status is stored.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(intent("SAVE")));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus.apply(context));
    }

    @Test
    public void cancelStopsLaterJobsOfThatInstance() throws Exception {
        new Playlist.PlaylistLoader(playlist("p4", "x")).write(context, "p4.json");
        Intent cancel = intent("CANCEL");
        // Sent through onStartCommand, the way a start reaches the service, instead of through
        // handle.
        service.onStartCommand(cancel, 0, 1);

        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(load("p4.json", 0)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus.apply(context));
        // A cancelled load sets no current playlist.
        assertNull(current.get());

        setCurrent.accept(playlist("p5", "y"));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(expand()));
        // A cancelled expand leaves the existing playlist untouched.
        assertEquals("y", current.get().tracks.get(0).title);
        // Handling CANCEL itself broadcasts nothing.
        assertTrue(run(cancel).isEmpty());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // No stored status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus.apply(context));
        assertFalse(isLoadingOrExpanding.test(context));
        // The preferences file is the prefix minus its last character; for a prefix "a.b." it
        // would be "a.b". commit writes synchronously, so the helpers read the new value straight
        // away.
        service.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isLoadingOrExpanding.test(context));
        assertTrue(isSavingOrExpanding.test(context));
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        return titles;
    }
}
