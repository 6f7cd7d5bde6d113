/*
 * Saves one registered cache map per request on the IntentService worker thread. onHandleIntent
 * looks the map up by FILENAME through AudioCacheService.getCache, write serializes a copy of its
 * entries into the private file of that name, and the outcome is sent as a local broadcast.
 * onCreate puts the service in the foreground with the notification it shares with
 * AudioCacheUpdater, and onDestroy sets the cancelled flag that the worker reads.
 */
package com.obneren.toyor.aljanah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Writes AudioCacheService.getCache(FILENAME) to the cache file FILENAME in the background and
 * broadcasts SAVED, CANCELLED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * The foreground notification of the saver and the updater, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the items of cache to file, as AudioCacheLoader.read reads them.
     */
    static void write(File file, AudioCacheMap cache) throws IOException {
        ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file));
        try {
            // A plain HashMap copy is written so the stream holds a fixed snapshot of the
            // concurrent map, in the Map form that AudioCacheLoader.read casts back.
            output.writeObject(new HashMap<String, CacheItem>(cache.items));
        } finally {
            output.close();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        // When no map is registered under FILENAME, nothing is written and ERROR is broadcast.
        if (cache != null) {
            try {
                write(getFileStreamPath(filename), cache);
                // The flag is checked after the write, so a CANCELLED result still leaves the file
                // written.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent resultIntent = new Intent("com.sample.toyor.aljanah.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.sample.toyor.aljanah.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
