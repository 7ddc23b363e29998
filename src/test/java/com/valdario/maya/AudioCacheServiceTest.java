/*
 * Robolectric tests that drive AudioCacheService through onStartCommand and its bound methods.
 * Audio is served from an in-process HttpServer on a free local port, and every cache broadcast is
 * recorded as an event string. Since the jobs finish elsewhere, tests wait with host.runUntil on a
 * cache state or event. Paths starting with "/slow" stall after 20000 bytes until the release
 * latch opens, which lets a cancel land mid-download; tearDown opens the latch so a stalled
 * handler returns.
 */
package com.valdario.maya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache's jobs, on AudioCacheService as the host runs it, with a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * This matches the prefix FileDownloader and the cache services use for extra keys.
     */
    private static final String EXTRA = "com.valdario.maya.extra.";
    /**
     * AUDIO is static and one test refills it with 8, so setUp fills it with 7 again before every
     * test.
     */
    private static final byte[] AUDIO = new byte[50000];

    private final Host host = new Host();
    private final List<String> events = new ArrayList<>();
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * This is the progress maximum of the download notification as seen at the latest PROGRESS
     * broadcast.
     */
    private int progressMax;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // ".html" paths are labelled "text/html; charset=utf-8", which the downloader reduces
            // to "text/html"; refusedDownloadsEndInError expects that type to be refused.
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends no body, so the downloader fails with "HTTP 404".
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The full 50000-byte length is declared up front, so TOTAL_BYTES and the
                // notification's maximum equal AUDIO.length.
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, 20000);
                    // The flush sends the first 20000 bytes before a slow path waits, so the
                    // download is seen as running.
                    out.flush();
                    if (path.startsWith("/slow")) {
                        // The wait is bounded at 10 seconds, so a test that never counts the latch
                        // down cannot hang the server forever.
                        release.await(10, TimeUnit.SECONDS);
                    }
                    out.write(AUDIO, 20000, AUDIO.length - 20000);
                } catch (InterruptedException | IOException ex) {
                    // the client went away
                }
            }
            exchange.close();
        });
        server.start();

        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind returns the ServiceBinder, whose getService gives the running instance for direct
        // calls.
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(null)).getService();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction("com.valdario.maya.AudioCache.broadcast." + event);
        }
        // PROGRESS comes from FileDownloader's broadcast prefix, not AudioCache's, so it is added
        // separately.
        filter.addAction("com.valdario.maya.FileDownloader.broadcast.PROGRESS");
        // The broadcasts carry CATEGORY_DEFAULT and would not match a filter without it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot, so
                // "com.valdario.maya.AudioCache.broadcast.STATUS_CHANGE" becomes "STATUS_CHANGE".
                String event = intent.getAction().replaceFirst(".*\\.", "");
                if (event.equals("PROGRESS")) {
                    Notification notification = shadowOf(
                            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    progressMax = notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else if (event.equals("STATUS_CHANGE")) {
                    // Status changes keep their status value, for example "STATUS_CHANGE QUEUED",
                    // so tests can count them.
                    events.add(event + " " + intent.getStringExtra(EXTRA + "STATUS"));
                } else {
                    events.add(event);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        controller.destroy();
        // This opens the latch in case a slow handler is still stalled when a test ends early.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Builds an explicit intent with an AudioCache action, to be passed straight to
     * onStartCommand.
     */
    private Intent command(String action) {
        return new Intent("com.valdario.maya.AudioCache.action." + action, null, app,
                AudioCacheService.class);
    }

    private void runUntilState(String uri, CacheItem.CacheState state) {
        host.runUntil(() -> service.getCacheItem(uri).state == state);
    }

    private void runUntilEvent(String event) {
        host.runUntil(() -> events.contains(event));
    }

    @Test
    public void downloadsIntoTheCacheFolder() throws IOException {
        String uri = url("song.mp3");
        service.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri), 0, 1);
        runUntilState(uri, CacheItem.CacheState.DOWNLOADED);

        File file = new File(service.getFilePath(uri));
        // The file is named after the URI's last path segment inside the cache directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3"), file);
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.hasFile(uri));
        // Equals 50000 only if the notification's maximum came from the declared Content-Length.
        assertEquals(AUDIO.length, progressMax);
        assertTrue(events.containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED")));
        // After the rename, no partial file may remain.
        assertFalse(new File(service.getPartialPath(uri)).exists());

        events.clear();
        assertTrue(service.download(uri));
        host.runUntil(() -> true);
        // A URI already downloaded produces only a READY status change and ALREADY_IN_CACHE, with
        // no DOWNLOADING.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events);
        assertTrue(shadowOf(service).isForegroundStopped());

        // New bytes make the overwrite visible in the file's contents.
        Arrays.fill(AUDIO, (byte) 8);
        service.onStartCommand(command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "OVERWRITE", true), 0, 2);
        runUntilState(uri, CacheItem.CacheState.DOWNLOADED);
        assertEquals(file.getPath(), service.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        String other = url("other.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"),
                PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(other, false, true, play));
        runUntilState(other, CacheItem.CacheState.DOWNLOADED);
        // The PendingIntent handed to startDownload is expected to have been sent, as the first
        // broadcast the app saw.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void refusedDownloadsEndInError() {
        // "page.html" is refused by its content type and "missing.mp3" by its 404; neither may
        // leave a file or a partial behind.
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            events.clear();
            String uri = url(name);
            assertTrue(service.download(uri));
            runUntilState(uri, CacheItem.CacheState.ERROR);
            assertTrue(events.contains("ERROR"));
            assertFalse(service.hasFile(uri));
            assertFalse(new File(service.getPartialPath(uri)).exists());
        }
    }

    @Test
    public void cancelsRunningAndQueuedDownloads() {
        String running = url("slow.mp3");
        String queued = url("queued.mp3");
        // Downloads run one at a time, so the queued one waits behind the stalled slow one.
        service.download(running);
        service.download(queued);
        runUntilState(running, CacheItem.CacheState.DOWNLOADING);
        // Both cancels are made before the latch opens: the queued URI must stop before it starts,
        // and the running one at its next chunk.
        service.cancelDownload(queued);
        service.cancelDownload(running);
        host.runUntil(() -> true);
        // Opening the latch lets the slow handler send more data, so the running download reads
        // again and sees its cancel.
        release.countDown();
        runUntilState(running, CacheItem.CacheState.CANCELLED);
        runUntilState(queued, CacheItem.CacheState.CANCELLED);

        // Only the running download may ever reach DOWNLOADING; the queued one is cancelled before
        // it starts.
        assertEquals(1, events.stream().filter("STATUS_CHANGE DOWNLOADING"::equals).count());
        for (String uri : new String[] {running, queued}) {
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertFalse(new File(service.getPartialPath(uri)).exists());
        }
    }

    @Test
    public void deletesACachedFile() {
        String uri = url("delete.mp3");
        service.download(uri);
        runUntilState(uri, CacheItem.CacheState.DOWNLOADED);
        File file = new File(service.getFilePath(uri));

        // The DELETE command removes the file and returns the item to READY. A second delete then
        // has nothing to remove and returns false.
        service.onStartCommand(command("DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        runUntilEvent("DELETED");
        assertFalse(file.exists());
        assertFalse(service.hasFile(uri));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
        assertFalse(service.deleteCachedFile(uri));
    }

    @Test
    public void savesTheCache() throws Exception {
        // The status is set in memory, and saving to "c4" must write it to the file.
        service.setItemStatus("a", CacheItem.CacheState.QUEUED);
        service.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c4"), 0, 1);
        runUntilEvent("SAVED");
        assertEquals(CacheItem.CacheState.QUEUED,
                AudioCacheLoader.read(app, "c4").getStatus("a"));

        events.clear();
        service.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c4")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        // With ONLY_IF_CHANGED and no change since the last save, no saver service is started.
        assertNull(shadowOf(app).getNextStartedService());
        // Waits 2 ms so the next change is stamped in a later millisecond than the last save.
        Thread.sleep(2);
        service.setItemStatus("b", CacheItem.CacheState.ERROR);
        service.onStartCommand(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c4")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 3);
        runUntilEvent("SAVED");
        assertEquals(CacheItem.CacheState.ERROR, AudioCacheLoader.read(app, "c4").getStatus("b"));
    }

    @Test
    public void loadsTheCurrentCacheFile() throws Exception {
        // Builds the file on disk through AudioCacheSaver, the same way the service writes one.
        AudioCacheMap saved = new AudioCacheMap(4, null);
        saved.setPath("s", "/music/s.mp3");
        saved.setDownloaded("s", true);
        AudioCacheSaver.write(app, "c5", saved);

        service.setItemStatus("kept", CacheItem.CacheState.QUEUED);
        // Switching to "c5" loads it while keeping the in-memory "kept" item, and adds the saved
        // path for "s".
        service.setCurrentFile("c5");
        runUntilEvent("LOADED");
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("kept").state);
        assertTrue(service.hasFile("s"));
        assertEquals("/music/s.mp3", service.getFilePath("s"));

        events.clear();
        service.onStartCommand(command("LOAD_CACHE"), 0, 1);
        runUntilEvent("LOADED");

        events.clear();
        // Switching to a file that does not exist ends in ERROR, and the current map no longer
        // tracks "s".
        service.setCurrentFile("none");
        runUntilEvent("ERROR");
        assertFalse(service.isTracked("s"));
    }

    @Test
    public void preloadMergesAnOlderFileOnce() throws Exception {
        AudioCacheMap older = new AudioCacheMap(4, null);
        older.setStatus("old", CacheItem.CacheState.CANCELLED);
        AudioCacheSaver.write(app, "old6", older);
        service.setItemStatus("new", CacheItem.CacheState.QUEUED);

        // The older file's items are merged alongside the current ones, and the file is then
        // deleted.
        service.preloadFile("old6");
        runUntilEvent("LOADED");
        host.runUntil(() -> !app.getFileStreamPath("old6").exists());
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem("old").state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem("new").state);

        // The file is gone, so a second preload starts no service.
        service.preloadFile("old6");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnEarlierFileIsMarkedInThatFile() throws Exception {
        String uri = url("earlier.mp3");
        service.setCurrentFile("a7");
        service.download(uri);
        // The switch happens while the download is in flight, so the result is written to "a7"
        // rather than to the current "b7".
        service.setCurrentFile("b7");
        runUntilEvent("DOWNLOADED");

        AudioCacheMap earlier = AudioCacheLoader.read(app, "a7");
        assertTrue(earlier.isDownloaded(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, earlier.getStatus(uri));
        assertTrue(new File(earlier.getPath(uri)).exists());
        assertFalse(service.isTracked(uri));
    }

    @Test
    public void anItemBeyondTheSizeIsDropped() throws IOException {
        service.setCurrentFile("c8");
        AudioCacheMap map = AudioCacheService.getCacheMap("c8");
        File file = new File(map.getDirectory(), "eldest.mp3");
        file.getParentFile().mkdirs();
        // An empty file is enough for the test to see that dropping the item removes it from disk.
        new FileOutputStream(file).close();
        map.setPath("eldest", file.getPath());
        service.setItemFlag("eldest", true);
        // Adding getDefaultCacheSize new items pushes the size past its limit, so the earlier
        // flagged "eldest" is dropped and its file deleted.
        for (int i = 1; i <= AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("item" + i, CacheItem.CacheState.QUEUED);
        }
        runUntilEvent("DELETED");
        assertFalse(file.exists());
        assertFalse(service.isTracked("eldest"));
        assertTrue(service.isTracked("item1"));
    }

    @Test
    public void itemCallsChangeTheCurrentMap() {
        assertFalse(service.isTracked("i"));
        // An untracked key gives empty paths, not null.
        assertEquals("", service.getFilePath("i"));
        assertEquals("", service.getPartialPath("i"));
        service.setItemStatus("i", CacheItem.CacheState.QUEUED);
        // The duplicate calls check that an unchanged status broadcasts no second STATUS_CHANGE.
        service.setItemStatus("i", CacheItem.CacheState.QUEUED);
        service.setItemFlag("i", true);
        service.setItemCount("i", 3);
        // With a count of 3, index 2 is the last slot; slots 0 and 1 stay READY, as asserted
        // below.
        service.setItemStatusAt("i", 2, CacheItem.CacheState.DOWNLOADED);
        service.setItemStatusAt("i", 2, CacheItem.CacheState.DOWNLOADED);
        host.runUntil(() -> true);

        CacheItem item = service.getCacheItem("i");
        assertTrue(service.isTracked("i") && service.hasFile("i"));
        assertEquals(3, item.count);
        assertEquals(Arrays.asList(CacheItem.CacheState.READY, CacheItem.CacheState.READY,
                CacheItem.CacheState.DOWNLOADED), item.states);
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADED"), events);
        assertTrue(service.getCacheDirectory().length() > 0);
    }

    @Test
    public void mapRulesAndErrors() throws IOException {
        AudioCacheMap map = new AudioCacheMap(4, null);
        // createPath drops the query and keeps the last segment. A second "tune.mp3" with the name
        // already taken gets "tune-1.mp3".
        String first = map.createPath("https://example.com/a/tune.mp3?x=1");
        assertEquals(new File(map.getDirectory(), "tune.mp3").getPath(), first);
        map.setPath("one", first);
        assertEquals(new File(map.getDirectory(), "tune-1.mp3").getPath(),
                map.createPath("https://example.com/b/tune.mp3"));
        // The partial path is the file path with ".part" appended.
        assertEquals(first + ".part", map.getPartialPath("one"));

        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setPath("one", "/other");
        other.setCount("two", 2);
        // For a key in both maps, merge takes the other map's value, and keys found only in the
        // other map are added.
        map.merge(other);
        assertEquals("/other", map.getPath("one"));
        assertEquals(2, map.getItem("two").count);

        try {
            map.read(new ByteArrayInputStream("[{\"uri\":\"x\"}]".getBytes("UTF-8")));
            fail("read a bad stream");
        } catch (IOException expected) {
            // the stream holds no items
        }
    }

    @Test
    public void helperServicesReportErrors() throws IOException {
        List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.valdario.maya.AudioCacheLoader.broadcast.ERROR");
        filter.addAction("com.valdario.maya.AudioCacheSaver.broadcast.ERROR");
        filter.addAction("com.valdario.maya.AudioCacheUpdater.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        // "bad" holds plain text, which the loader cannot parse.
        try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("bad".getBytes("UTF-8"));
        }

        host.start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "bad"));
        host.start(new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unknown"));
        host.start(new Intent("com.valdario.maya.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                app, AudioCacheUpdater.class).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "unknown")
                .putExtra(EXTRA + "KEY", "k").putExtra(EXTRA + "PATH", "/k"));
        // This returns only once all three ERROR broadcasts have arrived.
        host.runUntil(() -> replies.size() == 3);
    }
}
