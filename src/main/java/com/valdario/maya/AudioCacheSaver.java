/*
 * Saves the map that AudioCacheService holds under a file name, on a worker thread. Each start
 * request first puts the service in the foreground and only then queues the intent. onHandleIntent
 * writes the map through write and replies with a local broadcast that carries the file name.
 * write and startForeground are package-level helpers that AudioCacheUpdater uses too.
 */
package com.valdario.maya;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService holds under a file name to the app's private file of
 * that name and broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.valdario.maya.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.valdario.maya.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started through startForegroundService in the foreground, on the audio
     * cache's notification channel.
     */
    static void startForeground(Service service, int id) {
        // The notification is marked ongoing, so the user cannot swipe it away while the service
        // runs.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build());
    }

    static void write(Context context, String fileName, AudioCacheMap cacheMap)
            throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            cacheMap.write(out);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request, before the request is queued; Android requires a service
        // started with startForegroundService to call startForeground soon after.
        startForeground(this, R.id.audio_cache_save_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            // A file name with no registered map is reported as ERROR and nothing is written.
            String result = "ERROR";
            if (cacheMap != null) {
                try {
                    write(this, fileName, cacheMap);
                    result = "SAVED";
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            Intent reply = new Intent(BROADCAST + result);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra(EXTRA_FILENAME, fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
    }
}
