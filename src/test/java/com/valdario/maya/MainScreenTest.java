/*
 * Checks the main screen through the launcher activity, sharing one Host per test so services
 * persist across starts within a test. start builds an activity, records its controller for
 * tearDown and waits until the grid has children. tap clicks a grid child, waits for
 * trackInfoReady and reads dialog 2 as title plus message. The tests cover where the shown
 * playlist comes from, the column count for a given width, the track info text and the error
 * toasts for unreadable tracks.
 */
package com.valdario.maya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen's jobs, from the launcher activity as Robolectric, this app's host, starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final String TAGGED = "https://audio.example.com/snippets/dawn_chorus.mp3";

    /**
     * One Host per test means a service class started by a first activity keeps its instance when
     * a second activity starts in the same test.
     */
    private final Host host = new Host();
    /**
     * Every activity built by start is kept here, so tearDown can take each one down, including
     * earlier ones that a test no longer refers to.
     */
    private final List<ActivityController<Audioplayer_1589394064_b3b43d24c2>> started =
            new ArrayList<>();

    @After
    public void tearDown() {
        for (ActivityController<Audioplayer_1589394064_b3b43d24c2> controller : started) {
            // Runs pause, stop and destroy, the reverse of what setup ran, so each activity's
            // teardown callbacks fire before the next test.
            controller.pause().stop().destroy();
        }
    }

    private Audioplayer_1589394064_b3b43d24c2 start() {
        started.add(Robolectric.buildActivity(Audioplayer_1589394064_b3b43d24c2.class).setup());
        Audioplayer_1589394064_b3b43d24c2 activity = started.get(started.size() - 1).get();
        // Without this wait, start could return an activity whose grid has not yet been filled.
        host.runUntil(() -> grid(activity).getChildCount() > 0);
        return activity;
    }

    private static RecyclerView grid(Audioplayer_1589394064_b3b43d24c2 activity) {
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content))
                .getChildAt(0);
    }

    /**
     * Reads only the children the grid has laid out, so the list holds just the tracks with views
     * at that moment.
     */
    private static List<String> shownTitles(Audioplayer_1589394064_b3b43d24c2 activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid(activity).getChildCount(); i++) {
            titles.add(((TextView) grid(activity).getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Taps the track and gives the text of dialog 2 once the track info is ready.
     */
    private String tap(Audioplayer_1589394064_b3b43d24c2 activity, int position) {
        grid(activity).getChildAt(position).performClick();
        host.runUntil(() -> activity.trackInfoReady);
        // Fails with NullPointerException if dialog 2 was never made, before isShowing is checked.
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        // Captured before removeDialog, so the next tap builds dialog 2 afresh with that track's
        // text.
        String text = shadow.getTitle() + "\n" + shadow.getMessage();
        // Robolectric's showDialog prepares a dialog only when it makes it; Android does each time.
        activity.removeDialog(2);
        return text;
    }

    @Test
    public void firstStartShowsTheSnippetsAndTheNextLoadsThem() {
        // The expected titles come straight from the resource array, so the assertions follow any
        // change to it.
        List<String> snippets = Arrays.asList(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.snippet_titles));

        // On this first start the activity shows the snippets, writes PLAYLIST_FILE and leaves the
        // stored status SAVED.
        assertEquals(snippets, shownTitles(start()));
        assertTrue(RuntimeEnvironment.getApplication()
                .getFileStreamPath(Audioplayer_1589394064_b3b43d24c2.PLAYLIST_FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audioplayer_1589394064_b3b43d24c2_PlaylistManager
                .readStatus(RuntimeEnvironment.getApplication()));

        // Clearing the static current playlist makes the second start get the tracks another way;
        // the status ends FRESH, the status a successful load leaves in PlaylistManagerTest.
        Audioplayer_1589394064_b3b43d24c2_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(snippets, shownTitles(start()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1589394064_b3b43d24c2_PlaylistManager
                .readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void columnCountFollowsTheWidth() {
        // The default configuration gives 2 columns, and the width qualifier set next gives 6 to
        // the activity started after it.
        assertEquals(2, ((GridLayoutManager) grid(start()).getLayoutManager()).getSpanCount());
        RuntimeEnvironment.setQualifiers("w1024dp");
        RecyclerView grid = grid(start());
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Detaching and reattaching the grid, then idling, must leave the span count at 6 instead
        // of recomputing something else.
        ViewGroup content = (ViewGroup) grid.getParent();
        content.removeView(grid);
        content.addView(grid);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapShowsTheTrackInfo() {
        // Metadata is registered for the first snippet's location only, so the second track's
        // dialog shows every field blank.
        ShadowMediaMetadataRetriever.addMetadata(TAGGED,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(TAGGED,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(TAGGED,
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Field recording");
        Audioplayer_1589394064_b3b43d24c2 activity = start();

        // Comment is blank because no comment metadata was registered for it.
        assertEquals("Dawn Chorus\nArtist: The Larks\nAlbum: Mornings\nGenre: Field recording\n"
                + "Comment: \nLocation: " + TAGGED, tap(activity, 0));
        assertEquals("Harbour Rain\nArtist: \nAlbum: \nGenre: \nComment: \n"
                + "Location: https://audio.example.com/snippets/harbour_rain.mp3", tap(activity, 1));
        // Passes whether dialog 3 was never made or exists but is hidden.
        assertFalse(shadowOf(activity).getDialogById(3) != null
                && shadowOf(activity).getDialogById(3).isShowing());
    }

    @Test
    public void unreadableTracksGiveAToast() throws Exception {
        String unreadable = "/music/broken.mp3";
        // The retriever will throw for this path, and the second track has an empty location; the
        // two null arrays leave the other track fields unset.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable),
                new IllegalArgumentException("no such file"));
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("bad", "Bad");
        // Written before start, so the activity finds this two-track playlist in PLAYLIST_FILE.
        new Playlist.PlaylistLoader(expander.expand(new String[] {unreadable, ""},
                new String[] {"Broken", "Nowhere"}, new String[2], new String[2]).build())
                .write(RuntimeEnvironment.getApplication(),
                        Audioplayer_1589394064_b3b43d24c2.PLAYLIST_FILE);
        Audioplayer_1589394064_b3b43d24c2 activity = start();

        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            // Cleared each round, so after the loop it holds the message from the second track,
            // the one with no location.
            activity.lastErrorMessage = null;
            grid(activity).getChildAt(i).performClick();
            host.runUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
            // A failed lookup must not set trackInfoReady or create dialog 3.
            assertFalse(activity.trackInfoReady);
            assertNull(shadowOf(activity).getDialogById(3));
        }
        assertEquals("The track has no location", activity.lastErrorMessage);

        grid(activity).getChildAt(0).performClick();
        // The count is 2 because ShadowToast was last reset before the second round, whose toast
        // plus this one make two.
        host.runUntil(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(activity.lastErrorMessage.contains("no such file"));

        ShadowToast.reset();
        // A result with empty fields and a null third argument must show no toast at all.
        Audioplayer_1589394064_b3b43d24c2.onLookupResult(activity, new AudioItem("", "", "", ""),
                null);
        // A condition that is already true runs exactly one round: one idle and the starting of
        // any requested services.
        host.runUntil(() -> true);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
