/*
 * Runs one load request at a time on the IntentService worker thread. onHandleIntent finds
 * FILENAME among the app's private files, and read deserializes the map that AudioCacheSaver.write
 * stored there. The outcome goes out as a local broadcast whose action ends in the result name.
 * The cancelled flag is the only state shared between threads: onDestroy sets it on the main
 * thread, and the worker checks it only after the read finishes.
 */
package com.obneren.toyor.aljanah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Map;

/**
 * Reads the cache file FILENAME into an AudioCacheMap in the background, registers it with
 * AudioCacheService.registerCache and broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with
 * FILENAME and the MERGE_AND_DELETE flag it was started with.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Volatile because it is written on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * The map that AudioCacheSaver.write wrote to the file.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(File file) throws IOException {
        ObjectInputStream input = new ObjectInputStream(new FileInputStream(file));
        try {
            // The file's entries go into a new map of the default capacity with no DeleteListener
            // attached. A stored object that is not a Map, or whose class cannot be loaded, is
            // rethrown as IOException, so callers handle a single failure type.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            cache.items.putAll((Map<String, CacheItem>) input.readObject());
            return cache;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException(e);
        } finally {
            input.close();
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.FILENAME");
        String result = "ERROR";
        // A missing or empty FILENAME skips all file work and broadcasts ERROR with that same
        // filename.
        if (filename != null && filename.length() > 0) {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap cache = read(file);
                    // If the service was destroyed during the read, the map is dropped without
                    // being registered and CANCELLED is broadcast.
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCache(filename, cache);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent resultIntent = new Intent("com.sample.toyor.aljanah.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.sample.toyor.aljanah.extra.FILENAME", filename);
        resultIntent.putExtra("com.sample.toyor.aljanah.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.sample.toyor.aljanah.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
