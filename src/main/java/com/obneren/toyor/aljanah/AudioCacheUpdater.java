/*
 * Records one finished download into a cache file other than the current one, on the IntentService
 * worker thread. The map is taken from AudioCacheService if it is registered, otherwise read with
 * AudioCacheLoader.read, otherwise created empty. KEY's entry is then updated and the whole map is
 * written back with AudioCacheSaver.write.
 */
package com.obneren.toyor.aljanah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * On SET_DOWNLOADED, marks KEY cached and downloaded at PATH in the cache file
 * AUDIO_CACHE_FILENAME (not the current one) and saves that file, then broadcasts SAVED with the
 * extras it was given, or ERROR or CANCELLED. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends the request without sending a broadcast.
        if (!"com.sample.toyor.aljanah.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.sample.toyor.aljanah.extra.KEY");
        String path = intent.getStringExtra("com.sample.toyor.aljanah.extra.PATH");
        String result = "ERROR";
        try {
            // A map still registered from earlier use is the file's latest state; otherwise the
            // file is read, or a new map begun when there is none.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            File file = getFileStreamPath(filename);
            if (cache == null) {
                cache = file.exists() ? AudioCacheLoader.read(file)
                        : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            // Only the last path segment is kept: a PATH of ".../audio/song.mp3" stores
            // "song.mp3", and AudioCacheMap.getFilePath later joins that name to getDirectory.
            cache.setFileName(key, new File(path).getName());
            cache.setCached(key, true);
            // On a registered map this also changes the in-memory entry and reaches its
            // statusListener.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(file, cache);
            // CANCELLED is chosen after the write, so the file is saved either way; a failed read
            // or write leaves the result at ERROR.
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent("com.sample.toyor.aljanah.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, including KEY and PATH, are copied so receivers can tell which
        // download was recorded.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
