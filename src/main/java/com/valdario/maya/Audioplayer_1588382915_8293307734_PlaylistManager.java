/*
 * Loads, expands and saves playlists on the IntentService worker thread, reports each outcome
 * through local broadcasts, and records the latest status in shared preferences so other
 * components can poll it through the static readers. LOAD reads a file with a PlaylistLoader,
 * rejects it if its timestamp is too old, and on success makes it the shared static current
 * playlist. EXPAND builds a new playlist from four string-array resources with a PlaylistExpander
 * seeded from the current playlist's metadata, then makes it current and can save it. SAVE writes
 * the current playlist. CANCEL is handled in onStartCommand, which runs on the main thread, so it
 * can flag a loader or expander while queued work is still running.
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

public class Audioplayer_1588382915_8293307734_PlaylistManager extends IntentService {
   /**
    * Last status set by setStatus; volatile because the worker thread writes it and onDestroy
    * reads it on the main thread.
    */
   private volatile PlaylistStatus status;
   private LocalBroadcastManager broadcastManager;
   /**
    * Holds the reader from loadPlaylist or the writer from savePlaylist, whichever ran last;
    * onStartCommand and onDestroy cancel it by setting its state directly.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set only by CANCEL and never reset, so it stays true for the rest of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * Static so the playlist outlives any one service instance and can be read by other classes;
    * LOAD and EXPAND replace it.
    */
   private static Playlist currentPlaylist;

   /**
    * The name passed to super names the worker thread; the UNKNOWN status is held only in memory
    * until the first setStatus writes preferences.
    */
   public Audioplayer_1588382915_8293307734_PlaylistManager() {
      super("Audioplayer_1588382915_8293307734_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Every broadcast goes through this manager, so only receivers inside this process get them.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      String action;
      if(intent != null) {
         action = intent.getAction();
         if("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         Playlist playlist;
         boolean savePlaylist;
         Resources resources;
         String[] files;
         String[] titles;
         String[] descriptions;
         String[] trackTypes;
         String action = intent.getAction();
         String filename;
         if("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra("com.valdario.maya.PlaylistManager.extra.FILENAME");
            // A missing extra defaults to 86400000 ms, which is 24 hours; createLoadIntent passes
            // 0, which turns the age check off.
            long maxAgeMillis = intent.getLongExtra("com.valdario.maya.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
            if(filename != null && !"".equals(filename)) {
               playlist = this.loadPlaylist(filename, maxAgeMillis);
               // The result is thrown away if any cancel flag is set, including one set after
               // loadPlaylist returned or on an expander left from an earlier EXPAND.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(playlist != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     setCurrentPlaylist(playlist);
                     loadedIntent.putExtra("com.valdario.maya.PlaylistManager.extra.FILENAME", filename);
                     loadedIntent.putExtra("com.valdario.maya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(loadedIntent);
                  } else {
                     // A null playlist means stale, not found, IO error or a loader error; the
                     // STATUS extra tells them apart, and stays LOADING when the loader reported
                     // an error without a status change.
                     Intent notFoundIntent = new Intent();
                     notFoundIntent.setAction("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notFoundIntent.addCategory("android.intent.category.DEFAULT");
                     notFoundIntent.putExtra("com.valdario.maya.PlaylistManager.extra.STATUS", this.status.name());
                     notFoundIntent.putExtra("com.valdario.maya.PlaylistManager.extra.FILENAME", filename);
                     this.broadcastManager.sendBroadcast(notFoundIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(filename, null);
               }
            } else {
               // Reached for a null or empty filename, before any loader is created.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, null);
            }
         } else if("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            Playlist playlistToExpand = currentPlaylist;
            if(playlistToExpand != null) {
               String id = playlistToExpand.id;
               // Each resource ID defaults to 0, which is never a valid resource, so callers must
               // supply all four for getStringArray to succeed.
               int filesResID = intent.getIntExtra("com.valdario.maya.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResID = intent.getIntExtra("com.valdario.maya.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResID = intent.getIntExtra("com.valdario.maya.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResID = intent.getIntExtra("com.valdario.maya.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String plFilename = intent.getStringExtra("com.valdario.maya.PlaylistManager.extra.FILENAME");
               savePlaylist = false;
               // A null filename still reads the flag, because "".equals(null) is false;
               // savePlaylist then rejects it and reports ERROR_SAVING.
               if(!"".equals(plFilename)) {
                  savePlaylist = intent.getBooleanExtra("com.valdario.maya.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               playlist = null;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistToExpand.id);
               } else {
                  resources = this.getResources();
                  if(resources != null) {
                     // The expander takes the current playlist's id and name, and its other
                     // metadata is copied below so the expanded playlist keeps it.
                     this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                     if(this.expander != null) {
                        files = resources.getStringArray(filesResID);
                        titles = resources.getStringArray(titlesResID);
                        descriptions = resources.getStringArray(descriptionsResID);
                        trackTypes = resources.getStringArray(trackTypesResID);
                        this.expander.name = playlistToExpand.name;
                        this.expander.author = playlistToExpand.author;
                        this.expander.description = playlistToExpand.description;
                        this.expander.artwork = playlistToExpand.artwork;
                        playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Cancellation is checked first, so an expansion cancelled midway is reported as
               // cancelled even if build returned a playlist.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, id);
               } else if(playlist != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // The old playlist is released from AudioService before the expanded one
                  // replaces it as current.
                  AudioService.releasePlaylist(playlistToExpand);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  setCurrentPlaylist(playlist);
                  expandedIntent.putExtra("com.valdario.maya.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  // Saving runs after the EXPANDED broadcast, so receivers get it before
                  // PLAYLIST_SAVED or the saving error.
                  if(savePlaylist) {
                     this.savePlaylist(playlist, plFilename);
                  }
               } else if(!this.cancelled) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, id);
               }
            } else {
               // With no current playlist there is nothing to expand and no id to report.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current at this moment; a null playlist or an empty filename ends
            // in ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.valdario.maya.PlaylistManager.extra.FILENAME"));
         } else if("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   @Override
   public void onDestroy() {
      // The loader is left alone while SAVING so a write that is underway can finish.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Returns null on every failure and leaves the reason in status. The clock is read before the
    * file, so read time does not count toward age: with maxAgeMillis 86400000 and a timestamp
    * 90000000 ms before now, ageMillis 90000000 exceeds the limit and the status becomes STALE. A
    * timestamp in the future gives a negative age, which is also stale.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            long now = System.currentTimeMillis();
            this.loader.read(this, filename);
            if(this.loader.isCancelled() || this.loader.hasError()) {
               return playlist;
            }

            long ageMillis = now - this.loader.timestamp;
            if(maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
               this.setStatus(PlaylistStatus.STALE);
               return playlist;
            }

            // Only a fresh playlist is built and handed to AudioService.preparePlaylist.
            playlist = this.loader.getPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
            AudioService.preparePlaylist(playlist);
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist != null && filename != null && !"".equals(filename)) {
         this.setStatus(PlaylistStatus.SAVING);
         // Replaces the field with a writer, so a later CANCEL or onDestroy targets this write.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }
         try {
            this.loader.write(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
            return;
         } catch (IOException ioException) {
            ioException.printStackTrace();
         }
      }

      // Reached when an argument is null or empty, or when the write threw IOException.
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
   }

   /**
    * commit writes synchronously, so another component calling readStatus right after sees the new
    * value.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.saveStatus("STATUS", status);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.valdario.maya.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         intent.putExtra("com.valdario.maya.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         intent.putExtra("com.valdario.maya.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.valdario.maya.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void saveStatus(String name, PlaylistStatus status) {
      SharedPreferences prefs = this.getSharedPreferences("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor sharedPreferencesEditor = prefs.edit();
         if(sharedPreferencesEditor != null) {
            sharedPreferencesEditor.putString(name, status.name());
            sharedPreferencesEditor.commit();
         }
      }

   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; otherwise parses the enum name that
    * saveStatus wrote.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * Reads the stored status, so it reflects the last setStatus on any instance rather than this
    * object's field.
    */
   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   /**
    * A max age of 0 disables the staleness check, so a saved playlist loads whatever its
    * timestamp.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent i = new Intent("com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.action.LOAD", null, context, Audioplayer_1588382915_8293307734_PlaylistManager.class);
      i.putExtra("com.valdario.maya.PlaylistManager.extra.FILENAME", filename);
      i.putExtra("com.valdario.maya.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return i;
   }

   /**
    * Every action and broadcast name above starts with this prefix, so receivers can match on it;
    * the extra keys do not.
    */
   public static String getActionPrefix() {
      return "com.valdario.maya.Audioplayer_1588382915_8293307734.PlaylistManager.";
   }
}
