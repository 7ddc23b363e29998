/*
 * Loads a saved audio cache on a worker thread. onHandleIntent reads the named private file
 * through read and registers the result with AudioCacheService under that same file name. It then
 * replies with a local broadcast whose action ends in the outcome. The reply hands back the file
 * name and the merge-and-delete flag, so the receiver knows which map arrived and what it asked
 * for.
 */
package com.valdario.maya;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache file of the app's private files into a new map, registers it with
 * AudioCacheService and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.valdario.maya.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.valdario.maya.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.valdario.maya.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Reads the map that the private file of that name holds.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The map gets the default cache size and no delete listener, so an item evicted while
        // reading still has its file deleted, but no listener is told.
        AudioCacheMap cacheMap =
                new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = context.openFileInput(fileName)) {
            cacheMap.read(in);
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            String result;
            try {
                // The map is registered only when the whole file parsed; a failed read leaves the
                // registry untouched.
                AudioCacheService.putCacheMap(fileName, read(this, fileName));
                result = "LOADED";
            } catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            } catch (IOException ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
            Intent reply = new Intent(BROADCAST + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra(EXTRA_FILENAME, fileName);
            // The flag is copied from the request and defaults to false; the loader itself never
            // acts on it.
            reply.putExtra(EXTRA_MERGE_AND_DELETE,
                    intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
    }
}
