/*
 * Keeps an in-memory map of audio cache items for one named cache file at a time, downloads audio
 * into it and reports each change through in-process local broadcasts. Requests arrive as start
 * intents or as direct calls on the bound instance, and the work is handed to separate loader,
 * saver, updater and downloader services. Their replies come back as local broadcasts to the four
 * inner receivers registered in onCreate. Maps live in a static registry keyed by file name, so
 * they outlive one instance of the service and can be looked up by name through getCacheMap. State
 * shared across calls (the current and in-flight file names, the pending URI set, the active
 * download counter and the change and save timestamps) decides which replies are acted on, when
 * the foreground notification goes away and whether a save is needed.
 */
package com.valdario.maya;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The same instance serves started intents through onStartCommand and bound callers through the
 * public methods reached via onBind.
 */
public class AudioCacheService extends Service
    implements AudioCacheListener {
  /**
   * Shared by every instance of the service and created lazily by putCacheMap. A ConcurrentHashMap
   * accepts no null values, which is why putCacheMap removes the entry for a null map instead of
   * storing it.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  /**
   * Built once by getNotificationBuilder and reused, so progress updates change the same
   * notification.
   */
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Raised by each startDownload call that sends a request and lowered by each counted terminal
   * reply from the downloader or updater. At zero, a pending save runs and the foreground
   * notification is removed. Clamped so it never stays below zero.
   */
  private int activeDownloadCount;
  /**
   * currentFileName names the file whose map is current. savingFileName and loadingFileName each
   * name the one save or load in flight, and replies for any other name are ignored.
   * pendingFileName is a load to start once the running save reports back.
   */
  private String currentFileName = "", savingFileName, loadingFileName,
      pendingFileName = "";
  /**
   * URIs with a download request out or reported as downloading; set back to null whenever it
   * empties.
   */
  private Set<String> pendingDownloads;
  /**
   * Wall-clock stamps. The cache counts as changed when the last change is later than the last
   * confirmed save. Both start at 0, so a fresh instance has nothing to save.
   */
  private long lastSaveTime, lastChangeTime;
  private StatusListener statusListener;

  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;

  /**
   * Assigned in onCreate; every broadcast and receiver registration goes through it.
   */
  LocalBroadcastManager broadcastManager;

  /**
   * Passed as the size argument to every AudioCacheMap this class creates.
   */
  static int getDefaultCacheSize() {
    return 1024;
  }

  /**
   * Dispatches on the intent action. Every branch answers with START_NOT_STICKY, so if the process
   * is killed the system does not recreate the service just to redeliver a null intent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // START only brings the service up; onCreate has already registered the receivers, so nothing
    // else is needed.
    if (action.equals("com.valdario.maya.AudioCache.action.START")) {
      // do nothing
    } else if (action.equals("com.valdario.maya.AudioCache.action.SAVE_CACHE")) {
      // A missing or empty name falls back to the current file. If both are empty, saveCache
      // ignores the request.
      String fileName = intent.getStringExtra("com.valdario.maya.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      // With ONLY_IF_CHANGED set, the save is requested only when a change is stamped after the
      // last confirmed save. Without it, the save is requested unconditionally.
      if (!intent.getBooleanExtra("com.valdario.maya.extra.ONLY_IF_CHANGED", false) ||
          hasUnsavedChanges()) {
        saveCurrentCache(fileName);
      }
    } else if (action.equals("com.valdario.maya.AudioCache.action.LOAD_CACHE")) {
      String fileName = intent.getStringExtra("com.valdario.maya.extra.FILENAME");
      if (fileName == null || fileName.length() == 0) {
        if (currentFileName != null && currentFileName.length() > 0) {
          fileName = currentFileName;
        }
      }
      // Reloading the current file is allowed; startLoading drops the request only when a load of
      // the same name is already in flight.
      startLoading(fileName);
    } else if (action.equals("com.valdario.maya.AudioCache.action.SET_ITEM")) {
      // not handled here
    } else if (action.equals("com.valdario.maya.AudioCache.action.DOWNLOAD")) {
      // Missing extras arrive as false and null. The boolean result is dropped, so senders of this
      // action learn the outcome only from the broadcasts.
      startDownload(
          intent.getStringExtra("com.valdario.maya.extra.FROM_URI"),
          intent.getBooleanExtra("com.valdario.maya.extra.OVERWRITE", false),
          intent.getBooleanExtra("com.valdario.maya.extra.AUTOPLAY", false),
          intent.getParcelableExtra(
              "com.valdario.maya.extra.AUTOPLAY_INTENT")
          );
    } else if (action.equals("com.valdario.maya.AudioCache.action.DELETE")) {
      // The result is dropped here too; success or failure is reported later as DELETED or ERROR.
      deleteCachedFile(intent.getStringExtra("com.valdario.maya.extra.FROM_URI"));
    }
    return START_NOT_STICKY;
  }
  /**
   * When no map is registered for the name, a new map is registered and becomes current at once,
   * and a load from disk starts. Until LOADED arrives, changes go into the new map. An existing
   * map gets this service's listeners again, because onDestroy of an earlier instance may have
   * nulled them. With pausePrior, the previous current map is merged into the found or new one
   * before it is replaced.
   */
  private void switchCurrentFile(String fileName, boolean pausePrior) {
    AudioCacheMap cacheMap = getCacheMap(fileName);
    if (cacheMap == null) {
      AudioCacheMap priorMap = this.cacheMap;
      this.cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
      if (pausePrior && priorMap != null) {
        this.cacheMap.merge(priorMap);
      }
      this.cacheMap.statusListener = cacheStatusListener;
      putCacheMap(fileName, this.cacheMap);
      startLoading(fileName);
    } else {
      cacheMap.deleteListener = deleteListener;
      cacheMap.statusListener = cacheStatusListener;
      if (pausePrior) {
        if (this.cacheMap != null && cacheMap != this.cacheMap) {
          cacheMap.merge(this.cacheMap);
        }
      }
      this.cacheMap = cacheMap;
    }
    currentFileName = fileName;
  }
  /**
   * Example: a change at 1000 and a save confirmed at 1500 give false; a further change at 1600
   * gives true.
   */
  private boolean hasUnsavedChanges() {
    return lastChangeTime > lastSaveTime;
  }
  /**
   * Saves under currentFileName, so nothing happens while no file has been chosen.
   */
  private void saveCacheIfChanged() {
    if (hasUnsavedChanges()) {
      saveCurrentCache(currentFileName);
    }
  }
  /**
   * Static and given a Context so the loader receiver can call it. Writes a per-name flag into the
   * private preferences that preloadFile reads. Nothing in this class clears the flag, so a marked
   * name is skipped by preloadFile from then on.
   */
  private static void markNotFound(Context context, String fileName) {
    if (fileName != null && fileName.length() > 0) {
      SharedPreferences sharedPref =
          context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (sharedPref != null) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor != null) {
          String key = "notfound_" + fileName;
          editor.putBoolean(key, true);
          // apply writes to disk asynchronously, but the in-memory preferences see the value at
          // once, so a preloadFile call right after already skips the name.
          editor.apply();
        }
      }
    }
  }
  private void saveCurrentCache(String fileName) {
    saveCache(fileName, cacheMap);
  }
  /**
   * Does nothing for an empty name, for a null map, or while a save of the same name is in flight.
   * A save for a different name replaces savingFileName, and the earlier save's reply then no
   * longer matches and is ignored.
   */
  private void saveCache(String fileName, AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMap != null) {
        if (!fileName.equals(savingFileName)) {
          Intent intent = new Intent(this, AudioCacheSaver.class);
          // Registers the map under the name that the saver intent carries, so the map can be
          // found through getCacheMap by that name.
          putCacheMap(fileName, cacheMap);
          intent.putExtra("com.valdario.maya.extra.FILENAME", fileName);
          savingFileName = fileName;
          // Started as a foreground service, which Android O and later require for services
          // started while the app may be in the background.
          ContextCompat.startForegroundService(this, intent);
        }
      }
    }
  }
  /**
   * Skips a name whose load is already in flight. The reply reaches AudioCacheLoaderReceiver,
   * which clears loadingFileName when it handles it.
   */
  final void startLoading(String fileName) {
    if (fileName != null && fileName.length() > 0) {
      if (!fileName.equals(loadingFileName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.valdario.maya.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);
        // A load that was waiting for a save is covered by this one, so it is not started again
        // later.
        if (fileName.equals(pendingFileName)) {
          pendingFileName = "";
        }
      }
    }
  }
  /**
   * Ignores null or empty names. A null map removes the entry.
   */
  public static void putCacheMap(
      String fileName, AudioCacheMap cacheMap) {
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(fileName, cacheMap);
        } else {
          cacheMaps.remove(fileName);
        }
      }
    }
  }
  /**
   * Returns null for an empty name, an empty registry or an unknown name.
   */
  public static AudioCacheMap getCacheMap(String fileName) {
    AudioCacheMap cacheMap = null;
    if (fileName != null && fileName.length() > 0) {
      if (cacheMaps != null) {
        cacheMap = cacheMaps.get(fileName);
      }
    }
    return cacheMap;
  }
  /**
   * Must stay above the cacheMap field, because field initializers run in textual order and
   * cacheMap's initializer reads this field. Deletions done by the map report here: success
   * broadcasts DELETED, and failure broadcasts ERROR with a message naming the path.
   */
  private AudioCacheMap.DeleteListener deleteListener =
      new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleted(
        String fromUri, String toPath, boolean result) {
      if (result) {
        broadcastDeleted(fromUri, toPath);
      } else {
        broadcastErrorFor(fromUri,
            getString(R.string.unable_to_delete_file, toPath));
      }
    }
  };
  /**
   * Exists before onCreate runs. Its status listener is attached in onCreate, because
   * cacheStatusListener is declared below and is still null when this initializer runs.
   */
  private AudioCacheMap cacheMap =
      new AudioCacheMap(getDefaultCacheSize(), deleteListener);
  /**
   * Each item status change stamps lastChangeTime, which is what makes hasUnsavedChanges true. The
   * change is then sent as STATUS_CHANGE and passed on to statusListener if one is set.
   */
  private AudioCacheListener.StatusListener cacheStatusListener =
      new AudioCacheListener.StatusListener() {
    @Override
    public final void onStatusChanged(
        String uriString, CacheItem.CacheState status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusFor(uriString, status);
      if (statusListener != null) {
        statusListener.onStatusChanged(uriString, status);
      }
    }
  };
  /**
   * The item setters act on the current map only and do nothing after onDestroy has set it to
   * null. Change stamps arrive only through cacheStatusListener.
   */
  public final void setItemFlag(String uriString, boolean value) {
    if (cacheMap != null) {
      cacheMap.setDownloaded(uriString, value);
    }
  }
  public final void setItemCount(String uriString, int value) {
    if (cacheMap != null) {
      cacheMap.setCount(uriString, value);
    }
  }
  public final void setItemStatusAt(
      String uriString, int index, CacheItem.CacheState state) {
    if (cacheMap != null) {
      cacheMap.setStatusAt(uriString, index, state);
    }
  }
  public final void setItemStatus(String uriString, CacheItem.CacheState state) {
    if (cacheMap != null) {
      cacheMap.setStatus(uriString, state);
    }
  }
  /**
   * fileName must not be null. Asking for the file that is already current returns at once.
   */
  public final void setCurrentFile(String fileName) {
    if (fileName.length() > 0) {
      if (cacheMap != null) {
        if (fileName.equals(currentFileName)) {
          // The same file is already loaded. Nothing to do here.
          return;
        }
        // With no current name yet, the items gathered so far are merged into the new file's map.
        // Nothing is saved, because there is no name to save them under.
        if (currentFileName == null || currentFileName.length() <= 0) {
          switchCurrentFile(fileName, true);
          return;
        }
        // Store the existing in-memory cache and save it.
        putCacheMap(currentFileName, cacheMap);
        saveCurrentCache(currentFileName);
      }
      // Reached after the old file was stored and saved, or directly when cacheMap is null. There
      // is no merge, so the new file starts from its own registered map or from a fresh one that
      // is loaded from disk.
      switchCurrentFile(fileName, false);
    }
  }
  /**
   * Asks the loader to read another cache file so it can be folded into the current one; the reply
   * takes the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver. The request is not tracked in
   * loadingFileName, so it can run beside a regular load and repeated calls are not deduplicated.
   */
  public final void preloadFile(String fileName) {
    if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
      boolean notFound = false;
      if (fileName.length() > 0) {
        SharedPreferences sharedPref =
            getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sharedPref != null) {
          String key = "notfound_" + fileName;
          // Set by markNotFound once a file has been absorbed or reported missing, so it is not
          // requested again.
          notFound = sharedPref.getBoolean(key, false);
        }
      }
      if (!notFound) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.valdario.maya.extra.FILENAME", fileName);
        intent.putExtra("com.valdario.maya.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }
  final boolean isPending(String uriString) {
    return (pendingDownloads != null &&
            uriString != null && pendingDownloads.contains(uriString));
  }
  /**
   * The set is created on first use and dropped again by the receivers when it empties.
   */
  private void addPendingDownload(String uriString) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(uriString);
  }
  /**
   * Sends a cancel only for items that are QUEUED or DOWNLOADING. The outcome comes back as a
   * downloader CANCELLED broadcast, which updates the status and the counter.
   */
  public final void cancelDownload(String uriString) {
    if (cacheMap != null && uriString != null && uriString.length() > 0) {
      CacheItem.CacheState state = cacheMap.getStatus(uriString);
      if (state == CacheItem.CacheState.QUEUED ||
          state == CacheItem.CacheState.DOWNLOADING) {
        Intent intent = new Intent("com.valdario.maya.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.valdario.maya.extra.FROM_URI", uriString);
        intent.putExtra("com.valdario.maya.extra.TIMESTAMP", System.currentTimeMillis());
        // Lets FileDownloaderReceiver match the reply to the current file through its
        // isCurrentFile test.
        intent.putExtra("com.valdario.maya.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
      }
    }
  }
  /**
   * Returns true whenever a map is present, the URI is non-empty, the network is up and the item
   * is flagged downloaded, even if the path is empty or the delete fails later. In every other
   * case it returns false and changes nothing.
   */
  public final boolean deleteCachedFile(final String uriString) {
      if (cacheMap != null) {
      if (uriString != null && uriString.length() > 0) {
        if (NetworkUtil.isAvailable()) {
          if (cacheMap.isDownloaded(uriString)) {
            final String toPath = cacheMap.getPath(uriString);
            if (toPath != null && toPath.length() > 0) {
              // An existing file is removed through FileDeleteTask. The item is reset to READY and
              // DELETED is broadcast only once the callback reports success.
              if (new File(toPath).exists()) {
                (
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                      @Override
                      public final void onDeleteResult(boolean result) {
                        if (result) {
                          cacheMap.setDownloaded(uriString, false);
                          cacheMap.setStatus(uriString, CacheItem.CacheState.READY);
                          broadcastDeleted(uriString, toPath);
                        } else {
                          broadcastErrorFor(uriString,
                              getString(R.string.unable_to_delete_file, toPath));
                        }
                      }
                }
                )
                ).execute(toPath);
              } else {
                // The file is already gone, so the flags are reset at once and no DELETED
                // broadcast is sent.
                cacheMap.setDownloaded(uriString, false);
                cacheMap.setStatus(uriString, CacheItem.CacheState.READY);
              }
            }
            return true;
          }
        }
      }
    }
    return false;
  }
  /**
   * Downloads without overwrite or autoplay.
   */
  public final boolean download(String uriString) {
    return startDownload(uriString, false, false, null);
  }
  /**
   * Returns true at once for a URI already pending, without touching the notification or the
   * counter. Only a call that sends a request to the downloader shows the notification and counts
   * one active download, which the downloader's reply counts off again.
   */
  public final boolean startDownload(String uriString, boolean overwrite,
      boolean autoplay, PendingIntent autoplayIntent) {
    if (isPending(uriString)) {
      // The URI is already either downloading or has been set to be
      // downloaded.
      return true;
    }
    if (cacheMap != null) {
      if (uriString != null && uriString.length() > 0) {
        // Without overwrite, an item flagged downloaded whose file still exists is answered from
        // the cache: status READY, an ALREADY_IN_CACHE broadcast and true, with no network needed.
        // If the file is missing, the URI is downloaded again.
        if (!overwrite && cacheMap.isDownloaded(uriString)) {
          String outPath = cacheMap.getPath(uriString);
          if (new File(outPath).exists()) {
            cacheMap.setStatus(uriString, CacheItem.CacheState.READY);
            broadcastAlreadyInCache(uriString, outPath);
            return true;
          }
        }
        // With no network, returns false without a status change, notification or counter change.
        if (NetworkUtil.isAvailable()) {
          // Raises the counter before the request is sent. The text stays blank until the first
          // PROGRESS broadcast names the file.
          showForegroundNotification(getNotificationBuilder().setContentText("").build());
          cacheMap.setStatus(uriString, CacheItem.CacheState.QUEUED);
          // Creates the cache directory on demand; the result of mkdirs is ignored, so an existing
          // directory is fine.
          new File(cacheMap.getDirectory()).mkdirs();
          // A path is created and stored for each request, including overwrites, and TO_PATH reads
          // it back from the map.
          String outPath = cacheMap.createPath(uriString);
          cacheMap.setPath(uriString, outPath);
          Intent intent = new Intent(this, FileDownloader.class);
          intent.putExtra("com.valdario.maya.extra.FROM_URI", uriString);
          intent.putExtra("com.valdario.maya.extra.TO_PATH", cacheMap.getPath(uriString));
          intent.putExtra("com.valdario.maya.extra.ACCEPT_HEADER", "audio/*");
          intent.putExtra("com.valdario.maya.extra.AUTOPLAY", autoplay);
          // FileDownloaderReceiver compares this name with currentFileName. A finished download
          // for a file that is no longer current is forwarded to AudioCacheUpdater.
          intent.putExtra("com.valdario.maya.extra.AUDIO_CACHE_FILENAME", currentFileName);
          intent.putExtra("com.valdario.maya.extra.TIMESTAMP", System.currentTimeMillis());
          if (autoplayIntent != null) {
            intent.putExtra("com.valdario.maya.extra.AUTOPLAY_INTENT", autoplayIntent);
          }
          intent.putExtra("com.valdario.maya.extra.OVERWRITE", overwrite);
          ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
          unacceptableMimeTypes.add("text/html");
          intent.putStringArrayListExtra(
              "com.valdario.maya.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
          startService(intent);
          // Marked pending only after the request is sent; a later startDownload for the same URI
          // then returns true at once.
          addPendingDownload(uriString);
          return true;
        }
      }
    }
    return false;
  }
  /**
   * Each query falls back to an empty string, false or CacheItem.empty() when cacheMap is null, as
   * it is after onDestroy.
   */
  public final String getCacheDirectory() {
    if (cacheMap != null) {
      return cacheMap.getDirectory();
    }
    return "";
  }
  public final CacheItem getCacheItem(String uriString) {
    if (cacheMap != null) {
      return cacheMap.getItem(uriString);
    } else {
      return CacheItem.empty();
    }
  }
  public final boolean isTracked(String uriString) {
    if (cacheMap != null) {
      return cacheMap.contains(uriString);
    }
    return false;
  }
  public final boolean hasFile(String uriString) {
    if (cacheMap != null) {
      return cacheMap.isDownloaded(uriString);
    }
    return false;
  }
  public final String getFilePath(String uriString) {
      if (cacheMap != null) {
      return cacheMap.getPath(uriString);
    }
    return "";
  }
  public final String getPartialPath(String uriString) {
      if (cacheMap != null) {
      return cacheMap.getPartialPath(uriString);
    }
    return "";
  }
  /**
   * The system needs a public no-argument constructor to create the service.
   */
  public AudioCacheService() {
  }
  /**
   * The notification channel must exist before getNotificationBuilder posts to the "audio_cache"
   * channel on Android O and later.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
          "audio_cache",
          getString(R.string.audio_manager_notification_channel),
          NotificationManager.IMPORTANCE_LOW);
      // Low importance, hidden on the lock screen, and no badge, lights or vibration, so download
      // progress stays quiet.
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // Replaces a missing map or the shared AudioCacheMap.EMPTY instance with a fresh map of its
    // own.
    if (cacheMap == null ||
        (cacheMap == AudioCacheMap.EMPTY)) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    }
    // Attached here because the field initializer ran before cacheStatusListener had a value.
    cacheMap.statusListener = cacheStatusListener;
    // LocalBroadcastManager delivers only within this process, so the helper services must send
    // their replies through it too.
    if (downloaderReceiver == null) {
      IntentFilter downloaderFilter = new IntentFilter(
          "com.valdario.maya.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.valdario.maya.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.valdario.maya.FileDownloader.broadcast.PROGRESS");
      downloaderFilter.addAction("com.valdario.maya.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.valdario.maya.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter saverFilter = new IntentFilter("com.valdario.maya.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.valdario.maya.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.valdario.maya.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, saverFilter);
        // Reset when the receiver is registered, so a new instance is not waiting on a save or
        // load started by an earlier one.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter loaderFilter = new IntentFilter("com.valdario.maya.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.valdario.maya.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.valdario.maya.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.valdario.maya.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter updaterFilter = new IntentFilter("com.valdario.maya.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.valdario.maya.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.valdario.maya.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }
  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }
  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }
  /**
   * Unregisters the receivers first, so replies that arrive later are not handled. Clearing the
   * in-flight names also keeps saveCacheIfChanged below from being skipped as a duplicate save.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // Starts a save if anything changed. Its SAVED reply is no longer received, so lastSaveTime is
    // not updated by it.
    saveCacheIfChanged();
    if (cacheMap != null) {
      // The map can stay in the static registry and be picked up again, where switchCurrentFile or
      // the loader receiver reattaches listeners. Clearing them keeps the map from calling back
      // into this destroyed instance.
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    // From here on, every public method that checks cacheMap does nothing.
    cacheMap = null;
    super.onDestroy();
  }
  /**
   * Returning true makes the system call onRebind, not onBind, when clients bind again.
   */
  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }
  /**
   * Each bind gets its own ServiceBinder wrapping this instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(this);
  }

  /**
   * Built once, so PROGRESS updates change this builder's text and bar and reuse the same
   * notification.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(
          getApplicationContext(), "audio_cache")
        .setContentTitle(getString(R.string.status_downloading))
        .setCategory(Notification.CATEGORY_SERVICE)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setTicker("")
        .setOnlyAlertOnce(true)
        .setOngoing(true)
        .setShowWhen(false);
    }
    return notificationBuilder;
  }
  /**
   * Each call counts one active download. Repeated startForeground calls with the same id replace
   * the single notification instead of adding another.
   */
  private void showForegroundNotification(Notification notification) {
    activeDownloadCount++;
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * The outgoing broadcasts below are all local to the process and carry CATEGORY_DEFAULT.
   */
  private void broadcastAlreadyInCache(String uriString, String path) {
    Intent intent = new Intent();
    intent.setAction(
        "com.valdario.maya.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valdario.maya.extra.FROM_URI", uriString);
    intent.putExtra("com.valdario.maya.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }
  final void broadcastCancelled(String fileName) {
    Intent intent = new Intent();
    intent.setAction(
        "com.valdario.maya.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valdario.maya.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }
  final void broadcastDownloaded(String uriString, String path) {
    Intent intent = new Intent();
    intent.setAction(
        "com.valdario.maya.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valdario.maya.extra.FROM_URI", uriString);
    intent.putExtra("com.valdario.maya.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }
  final void broadcastDeleted(String uriString, String path) {
    Intent intent = new Intent();
    intent.setAction(
        "com.valdario.maya.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valdario.maya.extra.FROM_URI", uriString);
    intent.putExtra("com.valdario.maya.extra.TO_PATH", path);
    broadcastManager.sendBroadcast(intent);
  }
  /**
   * A generic error with an empty FILE extra and no message, used when no URI or text is
   * available.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(
        "com.valdario.maya.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valdario.maya.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }
  final void broadcastLoaded(String fileName) {
    Intent intent = new Intent();
    intent.setAction(
        "com.valdario.maya.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valdario.maya.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(intent);
  }
  /**
   * Carries both the URI and a message, unlike broadcastError.
   */
  final void broadcastErrorFor(String uriString, String extraMessage) {
    Intent intent = new Intent();
    intent.setAction(
        "com.valdario.maya.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valdario.maya.extra.ERROR_MESSAGE", extraMessage);
    intent.putExtra("com.valdario.maya.extra.FILE", uriString);
    broadcastManager.sendBroadcast(intent);
  }
  /**
   * Sends the status as its enum name, so a receiver can turn it back with valueOf. status must
   * not be null.
   */
  private void broadcastStatusFor(String uriString, CacheItem.CacheState status) {
    Intent intent = new Intent();
    intent.setAction(
        "com.valdario.maya.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valdario.maya.extra.STATUS", status.name());
    intent.putExtra("com.valdario.maya.extra.FILE", uriString);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Acts only on replies whose file name matches savingFileName. Each outcome clears that name, so
   * a later save of the same file can start, and then starts any load that was waiting for the
   * save.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.valdario.maya.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String fileName = intent.getStringExtra("com.valdario.maya.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals(savingFileName)) {
            // Stamped when the reply arrives, so every change stamped before this moment counts as
            // saved.
            lastSaveTime = System.currentTimeMillis();
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.valdario.maya.AudioCache.broadcast.SAVED");
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra("com.valdario.maya.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(savedIntent);
            savingFileName = "";
            if (pendingFileName != null && pendingFileName.length() > 0) {
              startLoading(pendingFileName);
              pendingFileName = "";
            }
          }
        }
      } else if ("com.valdario.maya.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.valdario.maya.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals(savingFileName)) {
            broadcastCancelled(fileName);
            savingFileName = "";
            if (pendingFileName != null && pendingFileName.length() > 0) {
              startLoading(pendingFileName);
              pendingFileName = "";
            }
          }
        }
      } else if ("com.valdario.maya.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String fileName = intent.getStringExtra("com.valdario.maya.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals(savingFileName)) {
            broadcastError();
            savingFileName = "";
            if (pendingFileName != null && pendingFileName.length() > 0) {
              startLoading(pendingFileName);
              pendingFileName = "";
            }
          }
        }
      }
    }
  }

  /**
   * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts when a download
   * finishes for a file other than the current one.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.valdario.maya.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String uriString = intent.getStringExtra("com.valdario.maya.extra.KEY");
        if (uriString != null && uriString.length() > 0) {
          String path = intent.getStringExtra("com.valdario.maya.extra.PATH");
          // Autoplay fires only when the flag was set. A cancelled PendingIntent is ignored.
          if (intent.getBooleanExtra("com.valdario.maya.extra.AUTOPLAY", false)) {
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdario.maya.extra.AUTOPLAY_INTENT");
            try {
              if (autoplayIntent != null) {
                autoplayIntent.send();
              }
            } catch (PendingIntent.CanceledException e) {
            }
          }
          // Only a pending URI lowers the counter. For example, two started downloads give a count
          // of 2; the first reply brings it to 1 and the notification stays, and the second brings
          // it to 0, saves if changed and removes the notification.
          if (isPending(uriString)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uriString);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(uriString, path);
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          } else {
            // The URI is not pending here, so DOWNLOADED is only rebroadcast and the counter is
            // untouched.
            broadcastDownloaded(uriString, path);
          }
        }
      } else if ("com.valdario.maya.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // Cancel and error replies only clear bookkeeping; no broadcast is sent for them.
        String uriString = intent.getStringExtra("com.valdario.maya.extra.KEY");
        if (uriString != null && uriString.length() > 0) {
          if (isPending(uriString)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uriString);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.valdario.maya.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String uriString = intent.getStringExtra("com.valdario.maya.extra.KEY");
        if (uriString != null && uriString.length() > 0) {
          if (isPending(uriString)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(uriString);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloadCount--;
            if (activeDownloadCount <= 0) {
              activeDownloadCount = 0;
              saveCacheIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Handles both regular loads, tracked by loadingFileName, and preloads flagged with
   * MERGE_AND_DELETE, which are not tracked.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.valdario.maya.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String fileName = intent.getStringExtra("com.valdario.maya.extra.FILENAME");
        if (fileName != null && fileName.length() > 0) {
          // Preload reply: the loaded file's map absorbs the current map and takes its place.
          if (intent.getBooleanExtra("com.valdario.maya.extra.MERGE_AND_DELETE", false)) {
            boolean merged = false;
            // Merge the in-memory cache into the loaded one and delete the
            // loaded cache's file.
            if (fileName != null && fileName.length() > 0) {
              // Nothing is merged when the preloaded file is already current, or when no map is
              // registered under its name.
              if (!fileName.equals(currentFileName)) {
                AudioCacheMap cacheMap = getCacheMap(fileName);
                if (cacheMap != null) {
                  cacheMap.deleteListener = deleteListener;
                  cacheMap.statusListener = cacheStatusListener;
                  if (cacheMap != AudioCacheService.this.cacheMap &&
                      AudioCacheService.this.cacheMap != null) {
                    // The current map's items are merged into the loaded map, not the other way
                    // round.
                    cacheMap.merge(AudioCacheService.this.cacheMap);
                  }
                  AudioCacheService.this.cacheMap = cacheMap;
                  // Registered under the current name, so later lookups and saves of that name get
                  // the combined map.
                  putCacheMap(currentFileName, AudioCacheService.this.cacheMap);
                  // getFileStreamPath resolves the name inside the app's private files directory;
                  // the delete result is ignored.
                  final String path = getFileStreamPath(fileName).getAbsolutePath();
                  if (new File(path).exists()) {
                    (
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                          @Override
                          public final void onDeleteResult(boolean result) {
                            // nothing to do
                          }
                    }
                    )
                    ).execute(path);
                  }
                  // Marks the name so preloadFile does not request it again, then drops it from
                  // the registry.
                  markNotFound(AudioCacheService.this, fileName);
                  if (cacheMaps != null) {
                    cacheMaps.remove(fileName);
                  }
                  merged = true;
                }
              }
            }
            // Stamped so the next save writes the combined map. No LOADED broadcast is sent when
            // nothing was merged.
            if (merged) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
            }
          } else {
            // A regular load reply for a file that is no longer current is ignored.
            if (fileName.equals(currentFileName)) {
              // Makes the registered map for the name current. If the registry now holds a
              // different map than the current one, the current one is merged into it first.
              switchCurrentFile(fileName, true);
              if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
              }
              // Marks the cache changed, so the next save-if-changed writes the result.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(fileName);
              loadingFileName = "";
            }
          }
        }
      } else if ("com.valdario.maya.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String fileName = intent.getStringExtra("com.valdario.maya.extra.FILENAME");
        if (fileName != null) {
          if (fileName.equals(loadingFileName)) {
            broadcastCancelled(fileName);
            loadingFileName = "";
          }
        }
      } else if ("com.valdario.maya.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String fileName =
            intent.getStringExtra("com.valdario.maya.extra.FILENAME");
        // A missing preload file is marked so it is skipped next time. A missing regular load
        // gives a generic error only if it matches the load in flight.
        if (intent.getBooleanExtra("com.valdario.maya.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, fileName);
        } else if (fileName != null) {
          if (fileName.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else if ("com.valdario.maya.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String fileName =
            intent.getStringExtra("com.valdario.maya.extra.FILENAME");
        // Errors from preloads are ignored.
        if (!intent.getBooleanExtra("com.valdario.maya.extra.MERGE_AND_DELETE", false)) {
          if (fileName != null) {
            if (fileName.equals(loadingFileName)) {
              broadcastError();
              loadingFileName = "";
            }
          }
        }
      }
    }
  }

  /**
   * Relays downloader progress and outcomes. Each branch acts only when the reply names the
   * current file or the current map already tracks the URI.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // True only when the reply's cache file name equals currentFileName, which startDownload and
      // cancelDownload put into their requests.
      boolean isCurrentFile = false;
      String fileName = intent.getStringExtra("com.valdario.maya.extra.AUDIO_CACHE_FILENAME");
      if (fileName != null && fileName.equals(currentFileName)) {
        isCurrentFile = true;
      }
      if ("com.valdario.maya.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uriString = intent.getStringExtra("com.valdario.maya.extra.FROM_URI");
        if (uriString != null && uriString.length() > 0) {
          if (isCurrentFile || cacheMap.contains(uriString)) {
            String toPath = intent.getStringExtra("com.valdario.maya.extra.TO_PATH");
            cacheMap.setStatus(uriString, CacheItem.CacheState.DOWNLOADING);
            // Also tracks downloads started elsewhere, so their final reply clears them. The
            // counter is not raised here.
            addPendingDownload(uriString);
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.valdario.maya.AudioCache.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            downloadingIntent.putExtra("com.valdario.maya.extra.FROM_URI", uriString);
            downloadingIntent.putExtra("com.valdario.maya.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloadingIntent);
          }
        }
      }
      if ("com.valdario.maya.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uriString = intent.getStringExtra("com.valdario.maya.extra.FROM_URI");
        if (uriString != null && uriString.length() > 0) {
          if (isCurrentFile || cacheMap.contains(uriString)) {
            String toPath = intent.getStringExtra("com.valdario.maya.extra.TO_PATH");
            cacheMap.setDownloaded(uriString, true);
            cacheMap.setStatus(uriString, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra("com.valdario.maya.extra.AUTOPLAY", false)) {
              PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdario.maya.extra.AUTOPLAY_INTENT");
              try {
                if (autoplayIntent != null) {
                  autoplayIntent.send();
                }
              } catch (PendingIntent.CanceledException e) {
              }
            }
            // The counter is lowered for the current file or a pending URI. It is read before the
            // set is cleared below.
            boolean trackedUri = isPending(uriString);
            boolean decrementActive = (isCurrentFile || trackedUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(uriString);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(uriString, toPath);
            if (decrementActive) {
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveCacheIfChanged();
                stopForeground(true);
              }
            }
          }
          // For another file, the result is forwarded to AudioCacheUpdater even when the current
          // map does not track the URI. The updater's reply then rebroadcasts DOWNLOADED.
          if (!isCurrentFile) {
            String toPath = intent.getStringExtra("com.valdario.maya.extra.TO_PATH");
            if (fileName != null && !fileName.isEmpty() &&
                uriString != null && !uriString.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
              Intent updaterIntent = new Intent("com.valdario.maya.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // Copies every extra of the reply first, including AUTOPLAY and AUTOPLAY_INTENT,
                // and then sets the three keys the updater uses.
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.valdario.maya.extra.AUDIO_CACHE_FILENAME", fileName);
              updaterIntent.putExtra("com.valdario.maya.extra.KEY", uriString);
              updaterIntent.putExtra("com.valdario.maya.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
      } else if ("com.valdario.maya.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uriString = intent.getStringExtra("com.valdario.maya.extra.FROM_URI");
        if (uriString != null && uriString.length() > 0) {
          if (isCurrentFile || cacheMap.contains(uriString)) {
            long progressBytes =
                intent.getLongExtra("com.valdario.maya.extra.PROGRESS_BYTES", 0);
            long totalBytes =
                intent.getLongExtra("com.valdario.maya.extra.TOTAL_BYTES", 0);
            String toPath = intent.getStringExtra("com.valdario.maya.extra.TO_PATH");
            String fileTitle = "";
            if (toPath != null) {
              // Takes the last path segment, trying '/' first and then '\\'. For example,
              // /x/y/song.mp3 gives song.mp3, and a path without separators is used whole.
              int pos = toPath.lastIndexOf('/');
              if (pos < 0) {
                pos = toPath.lastIndexOf('\\');
              }
              if (pos >= 0) {
                fileTitle = toPath.substring(pos + 1);
              } else {
                fileTitle = toPath;
              }
            }
            // Byte counts are cast to int for the bar. For example, a total of 4000 with progress
            // 1000 shows a quarter. A missing total arrives as 0.
            Notification notification = getNotificationBuilder()
                .setContentText(fileTitle).setProgress((int)totalBytes, (int)progressBytes, false)
                .build();
            // Uses the foreground notification's id, so the progress replaces that notification
            // instead of adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.valdario.maya.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uriString = intent.getStringExtra("com.valdario.maya.extra.FROM_URI");
        if (uriString != null && uriString.length() > 0) {
          if (isCurrentFile || cacheMap.contains(uriString)) {
            // Records the cancel. The counter and pending set change only for the current file or
            // a pending URI.
            cacheMap.setStatus(uriString, CacheItem.CacheState.CANCELLED);
            boolean trackedUri = isPending(uriString);
            boolean decrementActive = (isCurrentFile || trackedUri);
            if (decrementActive) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(uriString);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveCacheIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.valdario.maya.FileDownloader.broadcast.ERROR".equals(action)) {
        String uriString = intent.getStringExtra("com.valdario.maya.extra.FROM_URI");
        if (uriString != null && uriString.length() > 0) {
          if (isCurrentFile || cacheMap.contains(uriString)) {
            cacheMap.setStatus(uriString, CacheItem.CacheState.ERROR);
            String message = intent.getStringExtra("com.valdario.maya.extra.ERROR_MESSAGE");
            // Forwards the downloader's message when it has one; otherwise sends the generic
            // error.
            if (message != null && message.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction("com.valdario.maya.AudioCache.broadcast.ERROR");
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra("com.valdario.maya.extra.ERROR_MESSAGE", message);
              errorIntent.putExtra("com.valdario.maya.extra.FILE", uriString);
              broadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            boolean trackedUri = isPending(uriString);
            boolean decrementActive = (isCurrentFile || trackedUri);
            if (decrementActive) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(uriString);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }
              activeDownloadCount--;
              if (activeDownloadCount <= 0) {
                activeDownloadCount = 0;
                saveCacheIfChanged();
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }
}
