/*
 * Keeps one cache file's entries in a concurrent map keyed by track URI. Writers go through item,
 * which adds an empty CacheItem on the first write to a key. Readers go through getItem, which
 * returns an empty item for an unknown or null key without storing it. File names are made unique
 * against both the audio directory on disk and the other entries, and paths are rebuilt from
 * getDirectory plus the stored name.
 */
package com.obneren.toyor.aljanah;

import android.webkit.URLUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The map of one cache file: audio keys (URIs) to their CacheItem. Status changes are told to
 * the statusListener. Downloaded files go into getDirectory.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String filePath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Concurrent, as the saver and the updater read it off the main thread.
    final Map<String, CacheItem> items;
    public DeleteListener deleteListener;
    public StatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        items = new ConcurrentHashMap<String, CacheItem>(capacity);
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores an empty item on first use, so after any setter runs the key is present
     * in the map.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public boolean containsKey(String key) {
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The listener is told on every call, even when the status has not changed.
     */
    public void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public String getFileName(String key) {
        return getItem(key).fileName;
    }

    public void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    /**
     * A name for the file of uri, taken from the uri, that no file in the directory and no other
     * item has yet.
     */
    public String newFileName(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Example: for a guessed name "song.mp3" whose file exists, the loop tries "song-1.mp3",
        // then "song-2.mp3", until neither a file nor another key's entry has the name. A name
        // whose only dot is its first character, such as ".mp3", keeps the whole name as base and
        // gives ".mp3-1". The chosen name is not reserved here; it is held only once setFileName
        // records it.
        for (int i = 1; new File(getDirectory(), name).exists() || isFileNameTaken(uri, name); i++) {
            name = base + "-" + i + extension;
        }
        return name;
    }

    private boolean isFileNameTaken(String uri, String name) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // The uri's own entry never counts, so asking again for the same uri can return the
            // name it already has.
            if (!entry.getKey().equals(uri) && name.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    public String getFilePath(String key) {
        String fileName = getFileName(key);
        // An item without a file name gives "" rather than the path of the directory itself.
        if (fileName.length() <= 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    public String getDirectory() {
        // Relies on AudioplayerApplication having set context in its onCreate.
        return new File(AudioplayerApplication.context.getFilesDir(), "audio").getAbsolutePath();
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * The entries of other are put in, over any of the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Afterwards the CacheItem objects themselves are shared with other, not copied.
        items.putAll(other.items);
    }
}
