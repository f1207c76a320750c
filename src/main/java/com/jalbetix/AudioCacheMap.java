/*
 * Maps each track uri to its CacheItem behind this object's lock, and saves the index as JSON and
 * loads it back. Setters create the entry on first use through item(). Readers receive copies, so
 * nobody outside ever holds a live entry. The status listener is called after the lock is
 * released. merge and read add to what is already there; they never clear the map.
 */
package com.jalbetix;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache index: one CacheItem per key (the uri of a track). It is synchronized, because the
 * saver writes it out on its worker thread while the service changes it on the main thread.
 */
public class AudioCacheMap {

    public interface CacheMapListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A shared map with no listener, for callers that need a map while none is loaded.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Read once into a local variable in setStatus, so it can be replaced from another thread
     * while a change is being reported.
     */
    public AudioCacheController.StatusListener statusListener;
    public CacheMapListener deleteListener;

    /**
     * Guarded by this object's monitor. Every access goes through a synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheMapListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** The folder of the cached files, on external storage. */
    public String getDirectory() {
        // Uses no map state, so no lock is needed here.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /** A path under getDirectory() named after the uri, that no file and no other key uses. */
    public synchronized String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) name = "download";
        String path = getDirectory() + "/" + name;
        for (int i = 1; new File(path).exists() || isPathUsed(key, path); i++) {
            path = getDirectory() + "/" + i + "_" + name;
        }
        return path;
    }

    /**
     * The caller holds the lock. The key's own entry is skipped, so a key may get its own earlier
     * path back.
     */
    private boolean isPathUsed(String key, String path) {
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (path.equals(e.getValue().fileName) && !e.getKey().equals(key)) return true;
        }
        return false;
    }

    /**
     * The path of a tracked key. The screens pass CacheItem.fileName instead of a uri, so a key
     * that is not tracked is taken as a path.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // The entry's stored fileName is returned even when it is null.
        if (item != null) return item.fileName;
        return key;
    }

    public synchronized void setPath(String key, String path) {
        // Creates the entry if the key is new.
        item(key).fileName = path;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved;
    }

    /** A copy of the key's item, or an empty item when the key is not tracked. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Callers get a copy, so changing the result never changes the map.
        return item != null ? copy(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Tells statusListener, outside the lock. */
    public void setStatus(String key, CacheItem.CacheState state) {
        // Only the write is locked. The listener is called after the lock is released, so slow
        // listener work never blocks the saver thread.
        synchronized (this) {
            item(key).state = state;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized void setSaved(String key, boolean saved) {
        item(key).saved = saved;
    }

    public synchronized void setProgress(String key, int percent) {
        item(key).progress = percent;
    }

    /** Copies the entries of other into this map; other's entries win. */
    public void merge(AudioCacheMap other) {
        // Copies other's entries under other's lock, then adds them under this lock. The two locks
        // are never held together, so two maps merging each other cannot deadlock. The copies also
        // keep the two maps from sharing CacheItem objects.
        Map<String, CacheItem> entries = other.copyItems();
        synchronized (this) {
            items.putAll(entries);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copies = new HashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copies.put(e.getKey(), copy(e.getValue()));
        }
        return copies;
    }

    /**
     * The caller must hold the lock. A missing key gets a new CacheItem, which is stored at once.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem c = new CacheItem();
        c.saved = item.saved;
        c.state = item.state;
        c.fileName = item.fileName;
        c.progress = item.progress;
        return c;
    }

    /** Writes the entries as a JSON object keyed by uri. */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                json.put(e.getKey(), new JSONObject().put("saved", item.saved).put("state", item.state.name())
                        .put("path", item.fileName).put("progress", item.progress));
            }
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // The JSON error is wrapped, so callers handle only IOException.
            throw new IOException("Cannot write the cache index", e);
        }
    }

    /** Adds the entries that write wrote. */
    public synchronized void read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads into memory until read reports the end of the stream.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            // Decoded as UTF-8, the same charset that write encodes with.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject o = json.getJSONObject(key);
                // Existing entries are updated field by field, and keys absent from the input are
                // kept. If an entry is bad, the entries parsed before it stay in the map.
                CacheItem item = item(key);
                item.saved = o.getBoolean("saved");
                // An unknown state name throws IllegalArgumentException, which the catch below
                // turns into an IOException.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                // A missing path reads back as null, matching how write leaves it out.
                item.fileName = o.optString("path", null);
                item.progress = o.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad cache index", e);
        }
    }
}
