/*
 * Records a finished download for one key and saves it to the named cache file, on a worker
 * thread, in the foreground. It updates the map already registered for that file, or else reads
 * the file into a fresh map that is written back but not registered. The reply is a local
 * broadcast that always carries the key; only a successful reply also carries the path and the
 * autoplay extras.
 */
package com.valdario.maya;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a finished download in the audio cache file that it was started for, when that file is
 * no longer the current one, and broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
            "com.valdario.maya.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.valdario.maya.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.valdario.maya.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are ignored and get no reply.
        if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra(EXTRA + "KEY");
            String path = intent.getStringExtra(EXTRA + "PATH");
            Intent reply;
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
                if (cacheMap == null) {
                    // Read through AudioCacheLoader.read, so a missing file throws and ends in the
                    // ERROR reply.
                    cacheMap = AudioCacheLoader.read(this, fileName);
                }
                cacheMap.setDownloaded(key, true);
                cacheMap.setPath(key, path);
                // The status is set last, so a listener on a registered map sees the downloaded
                // flag and the path already in place.
                cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, fileName, cacheMap);
                reply = new Intent(BROADCAST + "SAVED");
                reply.putExtra(EXTRA + "PATH", path);
                // The autoplay flag and pending intent are passed through untouched; the updater
                // never acts on them.
                reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
                reply.putExtra(EXTRA + "AUTOPLAY_INTENT",
                        (PendingIntent) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
            } catch (IOException ex) {
                ex.printStackTrace();
                reply = new Intent(BROADCAST + "ERROR");
            }
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra(EXTRA + "KEY", key);
            LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        }
    }
}
