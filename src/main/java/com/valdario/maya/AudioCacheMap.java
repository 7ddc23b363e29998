/*
 * Keeps per-URI cache items in insertion order under the instance's monitor, evicting the eldest
 * once the size limit is passed. Setters create an item for an unknown URI through itemOf, while
 * getters answer with a throwaway empty item instead. State changes are reported to statusListener
 * after the lock is released. createPath picks a file path that no file on disk and no held item
 * uses. write and read turn the whole map into a JSON array and back, so a read adds to whatever
 * the map already holds.
 */
package com.valdario.maya;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items, keyed by URI, at most size of them: adding one more drops the eldest
 * and deletes its downloaded file. Written to and read from a stream as JSON.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String fromUri, String toPath, boolean result);
    }

    /**
     * With a size of 0 every put evicts the entry it just added, so EMPTY never keeps an item and
     * setters called on it change nothing.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * Added to an item's path to give the file that the downloader writes until it is complete.
     */
    static final String PARTIAL_SUFFIX = ".part";

    public volatile AudioCacheListener.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    private final int maxSize;
    /**
     * Insertion order, not access order: re-putting an existing key keeps its place. For example,
     * with maxSize 2, putting a, b and then c evicts a.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // LinkedHashMap calls this after every insertion; returning true removes the eldest
            // entry.
            if (size() <= maxSize) {
                return false;
            }
            // Every put happens inside a synchronized method or block, so drop, and with it the
            // delete listener, runs while the map's monitor is held.
            drop(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.maxSize = size;
        this.deleteListener = deleteListener;
    }

    private void drop(String uri, CacheItem item) {
        if (item.downloaded && item.path.length() > 0) {
            File file = new File(item.path);
            // Counts as success when the file is gone afterwards, including when it was already
            // missing.
            boolean result = file.delete() || !file.exists();
            // The volatile field is read once into a local, so a concurrent change to null between
            // the check and the call cannot cause a NullPointerException.
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(uri, item.path, result);
            }
        }
    }

    /**
     * The item of the URI, added when the map doesn't hold it.
     */
    private CacheItem itemOf(String uri) {
        // Adding a new item can evict the eldest one, and that deletes its downloaded file.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The empty item is not stored, so changes made to it are lost; use the setters to change
        // an item.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = items.get(uri);
            // Worked out before itemOf adds the item: a URI the map doesn't hold counts as changed
            // even when the new state is READY, the state a fresh item already has.
            changed = item == null || item.state != state;
            itemOf(uri).state = state;
        }
        // The listener is called outside the lock, so its code never runs while the map is locked.
        if (changed) {
            notifyStatus(uri, state);
        }
    }

    /**
     * Sets the state at the index of the item's list of states, growing the list as needed.
     * Like setStatus, it tells the status listener when the state changes.
     */
    public void setStatusAt(String uri, int index, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = itemOf(uri);
            // Taken before the list grows. For example, with states [READY], setting index 3 to
            // QUEUED counts as a change, fills indices 1 and 2 with READY, then sets index 3. A
            // negative index throws from get.
            changed = index >= item.states.size() || item.states.get(index) != state;
            while (item.states.size() <= index) {
                item.states.add(CacheItem.CacheState.READY);
            }
            item.states.set(index, state);
        }
        if (changed) {
            // The listener gets the state but not its index.
            notifyStatus(uri, state);
        }
    }

    private void notifyStatus(String uri, CacheItem.CacheState state) {
        AudioCacheListener.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setCount(String uri, int count) {
        itemOf(uri).count = count;
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        itemOf(uri).downloaded = downloaded;
    }

    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path) {
        itemOf(uri).path = path;
    }

    public String getPartialPath(String uri) {
        String path = getPath(uri);
        // Empty when the item has no path, never just the bare suffix.
        return path.length() > 0 ? path + PARTIAL_SUFFIX : "";
    }

    /**
     * The cache folder: the app's folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.valdario.maya/cache/audio").getPath();
    }

    /**
     * The item's own path when it has one, so that a new download replaces its file. Else a path
     * in the cache folder named after the URI's last segment, with a number added when a file or
     * another item has that name.
     */
    public synchronized String createPath(String uri) {
        String ownPath = getPath(uri);
        if (ownPath.length() > 0) {
            return ownPath;
        }
        // With "song.mp3" as the last segment, base is "song" and extension ".mp3", so the
        // candidates are song.mp3, song-1.mp3, song-2.mp3 and so on.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name that only starts with a dot, such as ".mp3", whole as the base with
        // no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // The chosen path is not stored, so two calls made before setPath can return the same
        // path.
        for (int n = 1; file.exists() || hasPath(file.getPath()); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    /**
     * Scans every item, and is called only from createPath, which holds the lock.
     */
    private boolean hasPath(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the other map's items in, replacing this map's items of the same URIs.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // The other map is copied under its own lock and released before this one is taken, so
            // the two monitors are never held at once.
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Only the references are copied, so both maps then share the same CacheItem objects.
            // This put can also evict this map's eldest items and delete their files.
            items.putAll(otherItems);
        }
    }

    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONArray states = new JSONArray();
                for (CacheItem.CacheState state : item.states) {
                    states.put(state.name());
                }
                array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("downloaded", item.downloaded).put("state", item.state.name())
                        .put("count", item.count).put("states", states));
            }
            // The stream is written as UTF-8 but not closed; closing it is the caller's job.
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Adds the items written by write. Throws IOException when the stream holds no such items.
     */
    public synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads the whole stream into memory; the loop stops when read reports end of stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.path = json.getString("path");
                item.downloaded = json.getBoolean("downloaded");
                // valueOf throws IllegalArgumentException for an unknown state name, and the catch
                // below turns it into an IOException.
                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.count = json.getInt("count");
                JSONArray states = json.getJSONArray("states");
                for (int j = 0; j < states.length(); j++) {
                    item.states.add(CacheItem.CacheState.valueOf(states.getString(j)));
                }
                // Each put can evict: a file holding more items than maxSize keeps only the last
                // ones and deletes the evicted items' files. When parsing fails partway, the items
                // already put stay in the map.
                items.put(json.getString("uri"), item);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
    }
}
