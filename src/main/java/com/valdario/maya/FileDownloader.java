/*
 * Fetches one URI per request intent into a partial file beside TO_PATH, renames it into place,
 * and reports each stage as a local broadcast carrying the request's extras. onStartCommand
 * records cancel times as soon as a cancel intent arrives, before any queued intent runs.
 * onHandleIntent then takes requests in order and checks those times at three points: before
 * starting, before writing each chunk, and once more after the last read. cancelTimes is the only
 * state the two threads share, which is why it is a ConcurrentHashMap.
 */
package com.valdario.maya;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time on the service's worker thread, through
 * the partial path, and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR with the
 * request's extras. Unless OVERWRITE is set, a file already at TO_PATH is kept and reported
 * DOWNLOADED.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.valdario.maya.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.valdario.maya.FileDownloader.broadcast.";
    private static final String EXTRA = "com.valdario.maya.extra.";
    /**
     * Caps PROGRESS broadcasts at one per half second, apart from the one sent when the byte count
     * reaches the announced length.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * For each URI, the time of its last cancel: its downloads requested before then stop.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is handled here at once: the download it names may be running or queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel with no TIMESTAMP counts from now, and a later cancel for the same URI
                // replaces the earlier time. For example, after a cancel stamped 1500, a request
                // stamped 1000 stops because 1000 <= 1500, while one stamped 2000 runs.
                cancelTimes.put(fromUri,
                        intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent is still passed to the superclass and so is queued, which is why
        // onHandleIntent skips cancel actions.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request with no TIMESTAMP counts as 0, so any recorded cancel for its URI stops it.
        // Entries are only ever put and never removed, so a cancel keeps stopping older requests
        // for as long as this service instance lives.
        return cancelTime != null && request.getLongExtra(EXTRA + "TIMESTAMP", 0) <= cancelTime;
    }

    private void broadcast(Intent request, String event) {
        // putExtras copies all of the request's extras, so every event carries FROM_URI, TO_PATH
        // and any keys the caller added.
        Intent intent = new Intent(BROADCAST + event).putExtras(request);
        // Every category on the intent must appear in a receiver's filter, so listeners register
        // with CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        File partial = new File(toPath + AudioCacheMap.PARTIAL_SUFFIX);
        try {
            // A request cancelled before it starts falls through to the partial delete and
            // CANCELLED without broadcasting DOWNLOADING.
            if (!isCancelled(request)) {
                broadcast(request, "DOWNLOADING");
                // Without OVERWRITE, an existing target counts as already downloaded and no
                // connection is opened.
                if (!request.getBooleanExtra(EXTRA + "OVERWRITE", false)
                        && new File(toPath).exists()) {
                    broadcast(request, "DOWNLOADED");
                    return;
                }
                if (download(request, partial)) {
                    // A failed rename is turned into an IOException, so it takes the ERROR path,
                    // which also removes the partial file.
                    if (!partial.renameTo(new File(toPath))) {
                        throw new IOException("Unable to rename " + partial + " to " + toPath);
                    }
                    broadcast(request, "DOWNLOADED");
                    return;
                }
            }
            // This is reached when the request was cancelled before it started or when download
            // returned false; any partial bytes are discarded either way.
            partial.delete();
            broadcast(request, "CANCELLED");
        } catch (IOException ex) {
            partial.delete();
            // ERROR_MESSAGE is added to a copy, so the request itself is unchanged. Because
            // ex.toString is used, the message starts with the exception's class name.
            broadcast(new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", ex.toString()),
                    "ERROR");
        }
    }

    /**
     * Fetches the request's URI into the partial file. Returns false when it was cancelled.
     */
    private boolean download(Intent request, File partial) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode is what makes the connection. Anything outside 200–299 fails: a 404,
            // for example, gives the message "HTTP 404 Not Found".
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            List<String> unacceptable =
                    request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // An unknown length (-1) becomes 0. Progress is above 0 after the first chunk, so
            // progress == total never holds in that case, and only the timed broadcasts go out,
            // each with TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long progress = 0;
            // Starting from 0, the first chunk always passes the interval test, so progress is
            // reported as soon as data arrives.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Returning here closes both streams and disconnects, and the caller then
                    // deletes the partial file. A cancel is therefore seen at most one chunk late.
                    if (isCancelled(request)) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    long now = System.currentTimeMillis();
                    // With a length of 50000, the chunk that brings progress to exactly 50000
                    // always broadcasts, even if it comes within 500 ms of the previous one.
                    if (progress == total || now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        broadcast(new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", progress)
                                .putExtra(EXTRA + "TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            // This catches a cancel that arrived after the last chunk was read but before the
            // rename.
            return !isCancelled(request);
        } finally {
            connection.disconnect();
        }
    }
}
