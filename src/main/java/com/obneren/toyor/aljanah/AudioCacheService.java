/*
 * Runs an Android service that keeps one current map of audio download entries, starts and tracks
 * downloads into it, and saves and loads such maps as named files through separate worker
 * services. Callers act through the AudioCacheManager methods or through start commands, and work
 * is handed out as intents to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Their results come back as local broadcasts to four inner receivers, which
 * update currentCache, the pending-download set and the active-download count, then re-announce
 * outcomes as AudioCache broadcasts. The service stays in the foreground while activeDownloads is
 * above zero; when the count falls to zero the current map is saved if it changed and the
 * notification is removed. One save and one load are tracked at a time through savingFileName and
 * loadingFileName, and a nonempty queuedFileName names a load that starts once the tracked save
 * ends.
 */
package com.obneren.toyor.aljanah;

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
 * Holds the current map selected by currentFileName, plus a static registry of maps by file name
 * that lives beyond any single instance. State is changed from receiver callbacks, binder calls
 * and start commands alike, and the shared fields carry no locking.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Handles results from AudioCacheUpdater, which receives downloads that finished for a cache
     * file other than the current one (see the handoff in FileDownloaderReceiver). A result counts
     * against activeDownloads only when its key is still in the pending set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A SAVED result always announces the download, whether or not the key is still
            // pending, so listeners hear about files that were written into other cache files too.
            if ("com.sample.toyor.aljanah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.sample.toyor.aljanah.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.sample.toyor.aljanah.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.sample.toyor.aljanah.extra.AUTOPLAY", false);
                    // The autoplay intent fires before any bookkeeping, so playback is requested
                    // even when the key is no longer pending; a cancelled PendingIntent is
                    // ignored.
                    if (autoplay) {
                        PendingIntent actionIntent = intent.getParcelableExtra("com.sample.toyor.aljanah.extra.AUTOPLAY_INTENT");
                        if (actionIntent != null) {
                            try {
                                actionIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    // Only keys still pending lower the count, so a download already accounted for
                    // elsewhere is not subtracted twice. Example: with activeDownloads at 2 and
                    // the key pending, the count becomes 1 and the notification stays.
                    if (isQueued(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            // The set is dropped once empty; addPendingDownload recreates it and
                            // isQueued treats null as empty.
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // Clamping at zero keeps a stray extra decrement from driving the count
                        // negative; reaching zero saves the current map if it changed and removes
                        // the foreground notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.sample.toyor.aljanah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.sample.toyor.aljanah.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }

            } else if ("com.sample.toyor.aljanah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.sample.toyor.aljanah.extra.KEY");
                if (key != null && key.length() > 0 && isQueued(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. Loads run in one of two modes, chosen by the
     * MERGE_AND_DELETE extra: a normal load of the current file, or a merge that folds another
     * file's map into the current one and then deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.sample.toyor.aljanah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.sample.toyor.aljanah.extra.MERGE_AND_DELETE", false);
                    // Merge mode: the map loaded for another file absorbs the current entries,
                    // becomes the current map, and its file is deleted and flagged so
                    // mergeAndDeleteCache will not ask for it again.
                    if (mergeAndDelete) {
                        boolean fileProcessed = false;
                        // The current file is never merged into itself, and the loaded map is
                        // found only if it was registered under filename in the static registry.
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                if (loadedCache != null) {
                                    loadedCache.deleteListener = deleteListener;
                                    loadedCache.statusListener = statusForwarder;
                                    // Entries of the current map are copied into the loaded map,
                                    // which then replaces it and is registered under
                                    // currentFileName, so the current name now points at the
                                    // merged map.
                                    if (loadedCache != currentCache && currentCache != null) {
                                        loadedCache.mergeFrom(currentCache);
                                    }
                                    currentCache = loadedCache;
                                    registerCache(currentFileName, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the delete runs asynchronously and its outcome
                                // is not used.
                                File cacheFile = getFileStreamPath(filename);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                        }
                                    });
                                    deleter.execute(filePath);
                                }

                                // After the flag and the registry removal, getCache(filename)
                                // returns null and mergeAndDeleteCache skips this name.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                fileProcessed = true;
                            }
                        }
                        // Raising lastChangeTime makes isCacheChanged true, so the next save
                        // writes the merged map.
                        if (fileProcessed) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // With merge on, a registered map for this name takes in the placeholder's
                        // entries. If none is registered, the placeholder stays current; when
                        // loadingFileName still holds this name, the startLoader call inside
                        // selectCache sees it and does not start a second load, because
                        // loadingFileName is cleared only afterwards.
                        selectCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else if ("com.sample.toyor.aljanah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.sample.toyor.aljanah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sample.toyor.aljanah.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.sample.toyor.aljanah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.sample.toyor.aljanah.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Every outcome for the tracked save clears
     * savingFileName and starts any queued load, so a load waiting on the save runs whether the
     * save succeeded or not.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.sample.toyor.aljanah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // lastSaveTime takes the time the save started, not the time it ended, so
                    // changes made while it ran still count as unsaved. Example: save starts at
                    // 1000, a status changes at 1500, the save ends at 2000; lastSaveTime becomes
                    // 1000 and 1500 > 1000 keeps isCacheChanged true.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    // The queued load starts only after the tracked save has ended; startLoader
                    // clears queuedFileName too when the names match.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.sample.toyor.aljanah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }

            } else if ("com.sample.toyor.aljanah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

        }

    }

    /**
     * Handles FileDownloader broadcasts. Each one is matched to the current cache either by the
     * cache file name stamped into the request or by the key being in the current map; downloads
     * for other files are forwarded to AudioCacheUpdater once finished.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // startDownload stamps currentFileName into each request, so a download started before
            // a file switch reports the old name and is not in the current cache.
            String cacheBaseName = intent.getStringExtra("com.sample.toyor.aljanah.extra.AUDIO_CACHE_FILENAME");
            boolean inCurrentCache = cacheBaseName != null && cacheBaseName.equals(currentFileName);

            // Marks the entry downloading and records it as pending; the set ignores the duplicate
            // when startDownload already added it. The active count is not changed here.
            if ("com.sample.toyor.aljanah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadKey = intent.getStringExtra("com.sample.toyor.aljanah.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (inCurrentCache || currentCache.containsKey(downloadKey)) {
                        String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.TO_PATH");
                        currentCache.setStatus(downloadKey, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(downloadKey);
                        broadcastDownloading(downloadKey, filename);
                    }
                }
            }

            // A finished download marks the entry cached, fires any autoplay request, releases it
            // from the pending set and lowers the count once.
            if ("com.sample.toyor.aljanah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.sample.toyor.aljanah.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    boolean decrementPending = false;
                    if (inCurrentCache || currentCache.containsKey(downloadKey)) {
                        String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.TO_PATH");
                        currentCache.setCached(downloadKey, true);
                        currentCache.setStatus(downloadKey, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.sample.toyor.aljanah.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent actionIntent = intent.getParcelableExtra("com.sample.toyor.aljanah.extra.AUTOPLAY_INTENT");
                            if (actionIntent != null) {
                                try {
                                    actionIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Whether to lower the count must be decided before the key is removed
                        // from the pending set below, since isQueued would be false afterwards.
                        if (inCurrentCache || isQueued(downloadKey)) {
                            decrementPending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Listeners hear about the download before a zero count triggers the save
                        // and removes the notification.
                        broadcastDownloaded(downloadKey, filename);
                        if (decrementPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads that belong to another cache file are handed to the updater
                    // so that cache file is updated.
                    if (!inCurrentCache) {
                        // All original extras are copied first, then the cache name, key and path
                        // are set explicitly so the updater gets them under its own extra names. A
                        // key that is in the current map but was stamped with another file goes
                        // through both branches.
                        String path = intent.getStringExtra("com.sample.toyor.aljanah.extra.TO_PATH");
                        if (cacheBaseName != null && !cacheBaseName.isEmpty()
                                && downloadKey != null && downloadKey.length() > 0
                                && path != null && path.length() > 0) {
                            // AudioCacheUpdater reports back through AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.sample.toyor.aljanah.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.sample.toyor.aljanah.extra.AUDIO_CACHE_FILENAME", cacheBaseName);
                            updaterIntent.putExtra("com.sample.toyor.aljanah.extra.KEY", downloadKey);
                            updaterIntent.putExtra("com.sample.toyor.aljanah.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // Progress only updates the notification; cache entries and counts are untouched.
            if ("com.sample.toyor.aljanah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadKey = intent.getStringExtra("com.sample.toyor.aljanah.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (inCurrentCache || currentCache.containsKey(downloadKey)) {
                        long progressBytes = intent.getLongExtra("com.sample.toyor.aljanah.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.sample.toyor.aljanah.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.sample.toyor.aljanah.extra.TO_PATH");
                        // Shows only the file name. Example: "/data/files/a.mp3" gives "a.mp3"; a
                        // backslash is searched only when no forward slash exists, and a path with
                        // neither is shown whole.
                        String strippedPath = "";
                        if (path != null) {
                            strippedPath = path;
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                strippedPath = path.substring(index + 1);
                            }
                        }
                        // The builder is shared, so this content text and progress stay on it for
                        // later notifications built from it. Byte counts are cast to int for the
                        // progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(strippedPath)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();
                        // Using the same id as startForeground replaces the foreground
                        // notification in place instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Status is set only for entries in the current map, while the count is lowered for
            // current-file or pending downloads, mirroring the DOWNLOADED rules.
            if ("com.sample.toyor.aljanah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.sample.toyor.aljanah.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (inCurrentCache || currentCache.containsKey(downloadKey)) {
                        currentCache.setStatus(downloadKey, CacheItem.Status.CANCELLED);
                    }
                    if (inCurrentCache || isQueued(downloadKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            // A downloader message is sent with the message text in the FILE extra; with no
            // message a generic error is sent. The pending entry and count are released as for
            // cancellation.
            if ("com.sample.toyor.aljanah.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadKey = intent.getStringExtra("com.sample.toyor.aljanah.extra.FROM_URI");
                if (downloadKey != null && downloadKey.length() > 0) {
                    if (inCurrentCache || currentCache.containsKey(downloadKey)) {
                        currentCache.setStatus(downloadKey, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.sample.toyor.aljanah.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.sample.toyor.aljanah.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.sample.toyor.aljanah.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    if (inCurrentCache || isQueued(downloadKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static registry of maps by cache file name, created lazily by registerCache and shared by
     * all instances; a ConcurrentHashMap rejects null values, which is why registerCache removes
     * instead of storing null.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Initial capacity given to every map this service creates.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Each call raises the active count by one; calling startForeground again with the same id
     * just updates the shown notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores null or empty names. A null cache removes the name's entry instead of storing null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or when the name was never
     * registered or was removed.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Sets the boolean "notfound_" plus filename in the service's private preferences; apply()
     * writes in the background. The shown code only ever sets this flag to true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            @SuppressWarnings("ALL")
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map first so it can be looked up by name, then records the save start time. A
     * request for the name already being saved is skipped; a request for another name replaces
     * savingFileName, so only the newest save's result is then tracked.
     */
    private void saveCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFileName)) {
                Intent savingIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(filename, cache);
                savingIntent.putExtra("com.sample.toyor.aljanah.extra.FILENAME", filename);
                savingFileName = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(AudioCacheService.this, savingIntent);
            }
        }
    }

    /**
     * Selects the map for filename. A name with no registered map gets a fresh empty placeholder
     * (with mergeWithCurrent, the current map serves as it), and its load starts in the
     * background. With mergeWithCurrent, entries in the current map are folded into an
     * already-loaded map. currentFileName is updated in both cases.
     */
    private void selectCache(String filename, boolean mergeWithCurrent) {
        AudioCacheMap selectedCache = getCache(filename);
        if (selectedCache == null) {
            // Example: with mergeWithCurrent true and an existing current map, that map itself
            // becomes the placeholder, keeping its entries; otherwise an empty map of default
            // capacity is made.
            currentCache = mergeWithCurrent && currentCache != null ? currentCache : new AudioCacheMap(defaultCapacity(), deleteListener);
            currentCache.statusListener = statusForwarder;
            registerCache(filename, currentCache);
            // The load's result arrives in AudioCacheLoaderReceiver, which picks the registered
            // map for this name.
            startLoader(filename);
        } else {
            selectedCache.deleteListener = deleteListener;
            selectedCache.statusListener = statusForwarder;
            if (mergeWithCurrent && currentCache != null && selectedCache != currentCache) {
                selectedCache.mergeFrom(currentCache);
            }
            currentCache = selectedCache;
        }
        currentFileName = filename;
    }

    /**
     * Saves only when a change happened after the last completed save began; called when the
     * active count reaches zero and on destroy.
     */
    private void saveCurrentCache() {
        if (isCacheChanged()) {
            saveCache(currentFileName, currentCache);
        }
    }

    /**
     * Preference file used only for the not-found flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String PREF_NOTFOUND = "notfound_";

    /**
     * All announcements below go through the in-process LocalBroadcastManager with the default
     * category, so only receivers registered in this app's process get them.
     */
    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.sample.toyor.aljanah.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.sample.toyor.aljanah.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.sample.toyor.aljanah.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.sample.toyor.aljanah.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.sample.toyor.aljanah.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.sample.toyor.aljanah.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * A generic error carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.sample.toyor.aljanah.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.sample.toyor.aljanah.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Puts the item key in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String cacheKey, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.sample.toyor.aljanah.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.sample.toyor.aljanah.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.sample.toyor.aljanah.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDownloaded(String uri, String filename) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.sample.toyor.aljanah.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", uri);
        downloadedIntent.putExtra("com.sample.toyor.aljanah.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Sent instead of DOWNLOADED when an existing file satisfies the request, so listeners can
     * tell that no download took place.
     */
    private void broadcastAlreadyInCache(String uri, String filename) {
        Intent cachedIntent = new Intent();
        cachedIntent.setAction("com.sample.toyor.aljanah.AudioCache.broadcast.ALREADY_IN_CACHE");
        cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cachedIntent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", uri);
        cachedIntent.putExtra("com.sample.toyor.aljanah.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(cachedIntent);
    }

    private void broadcastDownloading(String uri, String filename) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.sample.toyor.aljanah.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", uri);
        downloadingIntent.putExtra("com.sample.toyor.aljanah.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDeleted(String uri, String filename) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.sample.toyor.aljanah.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", uri);
        deletedIntent.putExtra("com.sample.toyor.aljanah.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Changes are tracked by timestamps. Status changes and merges set lastChangeTime, and a
     * finished save sets lastSaveTime to the time it started.
     */
    private boolean isCacheChanged() {
        // Example: both times start at 0, so a fresh service reports no change until a status
        // change or merge sets lastChangeTime.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Empty means no cache file has been selected yet; setCurrentFile treats that case by merging
     * into the new selection.
     */
    private String currentFileName = "";
    /**
     * Name of a load to start once the tracked save ends; empty means none.
     */
    private String queuedFileName = "";
    /**
     * Name of the load in progress, so the same name is not loaded twice at once; set to empty in
     * onCreate and cleared when its result arrives.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress; matched against saver results so stale ones are ignored.
     */
    private String savingFileName;
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the tracked save; copied into lastSaveTime when that save succeeds.
     */
    private long saveStartTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys handed to the downloader and not yet finished; null rather than empty once the last one
     * is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground download requests still open; kept at zero or above by the clamps.
     */
    private int activeDownloads;

    /**
     * Set in onCreate and used by every broadcast method.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Built once and reused for every notification. Callers change its content text and progress
     * in place, so a value set by one caller stays until another replaces it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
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
     * Creates the set on first use, matching the receivers that set it to null when it empties.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * Saves under the given name without checking for changes.
     */
    private void saveCurrentCacheAs(String filename) {
        saveCache(filename, currentCache);
    }

    /**
     * A request for the name already loading is ignored. The loader runs as a plain started
     * service and reports to AudioCacheLoaderReceiver.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent audioCacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
            audioCacheLoaderIntent.putExtra("com.sample.toyor.aljanah.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(audioCacheLoaderIntent);
            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Given to every map this service creates or adopts, so deletions reported by a map become
     * DELETED or error broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }

    };

    /**
     * Initial map before any file is selected; onCreate replaces it when it is null or the EMPTY
     * map.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Optional extra listener told of every status change after the broadcast; null skips it.
     */
    private StatusListener statusListener;

    /**
     * Attached to each adopted map. Every status change raises lastChangeTime, which is what makes
     * isCacheChanged true and lets saveCurrentCache write the map.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public final void onStatusChanged(String name, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(name, status.name());
            if (statusListener != null) {
                statusListener.onStatusChanged(name, status);
            }
        }

    };

    private void broadcastStatusChange(String name, String status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.sample.toyor.aljanah.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra("com.sample.toyor.aljanah.extra.STATUS", status);
        statusIntent.putExtra("com.sample.toyor.aljanah.extra.FILE", name);
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * These setters act only on the current map and do nothing once onDestroy has set it to null.
     */
    @Override
    public void setItemProgress(String name, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(name, progress);
        }
    }

    @Override
    public void setItemProgressStatus(String name, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(name, progress, status);
        }
    }

    @Override
    public void setItemStatus(String name, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(name, status);
        }
    }

    @Override
    public void setItemComplete(String name, boolean completed) {
        if (currentCache != null) {
            currentCache.setCached(name, completed);
        }
    }

    /**
     * A uri that is already pending returns true without adding to the active count. Every other
     * call raises the count and shows the foreground notification before any check, and lowers the
     * count again when it hands nothing to the downloader. The method
     * returns false for an empty uri, or when the file is neither cached nor downloadable for lack
     * of connectivity.
     */
    @Override
    public boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;
        // A uri already pending returns true at once and leaves the count and notification
        // untouched.
        if (isQueued(uri)) {
            success = true;
        } else {
            // The foreground notification is shown and the count raised before any check, so the
            // service enters the foreground even for requests that turn out to need no download.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());
            if (currentCache != null && uri != null && uri.length() > 0) {
                // A cached entry counts only if its file still exists; otherwise it is downloaded
                // again.
                if (!overwrite && currentCache.isCached(uri)) {
                    String filename = currentCache.getFilePath(uri);
                    if (new File(filename).exists()) {
                        currentCache.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, filename);
                        success = true;
                    }
                }
                // Without connectivity nothing is queued and the method returns false.
                if (!success && ConnectivityUtil.isAvailable()) {
                    currentCache.setStatus(uri, CacheItem.Status.QUEUED);
                    // The target directory is created before the downloader needs it; mkdirs does
                    // nothing if it exists.
                    new File(currentCache.getDirectory()).mkdirs();
                    // A new file name is assigned for every download, and the full path is read
                    // back from the map for the request.
                    String filename = currentCache.newFileName(uri);
                    currentCache.setFileName(uri, filename);
                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", uri);
                    downloaderIntent.putExtra("com.sample.toyor.aljanah.extra.TO_PATH", currentCache.getFilePath(uri));
                    downloaderIntent.putExtra("com.sample.toyor.aljanah.extra.ACCEPT_HEADER", "audio/*");
                    downloaderIntent.putExtra("com.sample.toyor.aljanah.extra.AUTOPLAY", autoplay);
                    // The cache file name stamped here lets the receivers tell whether a result
                    // belongs to the file that is current when it arrives.
                    downloaderIntent.putExtra("com.sample.toyor.aljanah.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloaderIntent.putExtra("com.sample.toyor.aljanah.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloaderIntent.putExtra("com.sample.toyor.aljanah.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloaderIntent.putExtra("com.sample.toyor.aljanah.extra.OVERWRITE", false);
                    // text/html responses are listed as unacceptable for the downloader.
                    ArrayList<String> badMimes = new ArrayList<String>();
                    badMimes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.sample.toyor.aljanah.extra.UNACCEPTABLE_MIME_TYPES", badMimes);
                    startService(downloaderIntent);
                    // Adding the uri to the pending set is what keeps the raised count, since the
                    // check below undoes it only for uris not pending.
                    addPendingDownload(uri);
                    success = true;

                }
            }
            // Nothing was handed to the downloader, so the count raised above is lowered again.
            if (!isQueued(uri)) {
                // Example: with the count at 0 and the file already cached on disk, the count goes
                // to 1 and back to 0, so the map is saved if changed and the notification removed
                // right away.
                --activeDownloads;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrentCache();
                    stopForeground(true);
                }
            }
        }
        return success;
    }

    /**
     * Shared by the notification channel and the builder; the two must match for the notification
     * to use this channel.
     */
    static final String CHANNEL_ID = "audio_cache";

    @Override
    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Asks the loader to load another cache file in merge mode; names flagged not found and the
     * current name are skipped. loadingFileName is not set, so a normal load is not blocked, and
     * the result is handled by AudioCacheLoaderReceiver.
     */
    @Override
    public void mergeAndDeleteCache(String filename) {
        if (filename.length() > 0) {
            boolean foundNotFoundEntry = false;
            if (filename.length() > 0 && !foundNotFoundEntry) {
                SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (preferences != null) {
                    foundNotFoundEntry = preferences.getBoolean(PREF_NOTFOUND + filename, false);
                }
            }
            if (!foundNotFoundEntry && !filename.equals(currentFileName)) {
                Intent audioCacheLoaderIntent = new Intent(this, AudioCacheLoader.class);
                audioCacheLoaderIntent.putExtra("com.sample.toyor.aljanah.extra.FILENAME", filename);
                audioCacheLoaderIntent.putExtra("com.sample.toyor.aljanah.extra.MERGE_AND_DELETE", true);
                startService(audioCacheLoaderIntent);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; older versions use the builder
        // settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance with hidden lock-screen content, no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensures a real, writable map before the forwarder is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(AudioCacheService.defaultCapacity(), deleteListener);
        }
        currentCache.statusListener = statusForwarder;
        // Each receiver is registered once and kept until onDestroy unregisters it.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.sample.toyor.aljanah.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.sample.toyor.aljanah.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.sample.toyor.aljanah.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.sample.toyor.aljanah.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.sample.toyor.aljanah.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.sample.toyor.aljanah.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.sample.toyor.aljanah.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.sample.toyor.aljanah.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFileName and loadingFileName become empty here, so string comparisons
                // against them later never see null.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.sample.toyor.aljanah.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.sample.toyor.aljanah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.sample.toyor.aljanah.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.sample.toyor.aljanah.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }

        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.sample.toyor.aljanah.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.sample.toyor.aljanah.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.sample.toyor.aljanah.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a ServiceBinder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later clients instead of onBind.
        return true;
    }

    /**
     * Only queued or downloading entries are cancelled; the request carries the same uri,
     * timestamp and cache-name extras that startDownload sends, and a later CANCELLED broadcast is
     * handled by FileDownloaderReceiver.
     */
    public void cancelDownload(String uri) {
        if (currentCache != null && uri != null && uri.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(uri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.sample.toyor.aljanah.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.sample.toyor.aljanah.extra.FROM_URI", uri);
                intent.putExtra("com.sample.toyor.aljanah.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.sample.toyor.aljanah.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Null-safe: false when the set is null or the uri is null.
     */
    boolean isQueued(String uri) {
        return (pendingDownloads != null && uri != null && pendingDownloads.contains(uri));
    }

    @Override
    public boolean download(String uri) {
        // Plain download: no overwrite, no autoplay.
        return startDownload(uri, false, false, null);
    }

    @Override
    public boolean deleteCache(String uri) {
        // Returns false without doing anything when there is no connectivity, the uri is empty or
        // the entry is not cached.
        if (currentCache == null || uri == null || uri.length() <= 0 || !ConnectivityUtil.isAvailable()
                || !currentCache.isCached(uri)) {
            return false;
        }
        final String filePath = currentCache.getFilePath(uri);
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            if (file.exists()) {
                // The delete runs asynchronously; only on success is the entry reset to uncached
                // and READY and DELETED broadcast, and a failure sends an error message naming the
                // path.
                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean deleted) {
                        if (deleted) {
                            currentCache.setCached(uri, false);
                            currentCache.setStatus(uri, CacheItem.Status.READY);
                            broadcastDeleted(uri, filePath);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }
                });
                deleter.execute(filePath);
            } else {
                currentCache.setCached(uri, false);
                currentCache.setStatus(uri, CacheItem.Status.READY);
            }
        }
        // True means deletion was started or the entry was reset, not that the file is already
        // gone.
        return true;
    }

    @Override
    public CacheItem getItem(String key) {
        // After onDestroy these lookups return the fallbacks shown.
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.containsKey(key);
        }
        return false;
    }

    @Override
    public boolean isFileCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    @Override
    public String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    @Override
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }
                registerCache(currentFileName, currentCache);
                // This save runs whether or not the map changed.
                saveCurrentCacheAs(currentFileName);
            }
            selectCache(filename, false);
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

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (currentCache != null) {
            // Detaching the listeners keeps a map still held in the static registry from calling
            // back into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // With the map null, the manager methods fall back to their empty results.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only start the service; they do nothing further here.
        if (action.equals("com.sample.toyor.aljanah.AudioCache.action.START")) {

        } else if (action.equals("com.sample.toyor.aljanah.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.FILENAME");
            // Example: with no FILENAME extra and currentFileName "lib", the map is saved as
            // "lib"; if both are empty, saveCache ignores the empty name.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // Without ONLY_IF_CHANGED the map is saved even when nothing changed.
            boolean onlyIfChanged = intent.getBooleanExtra("com.sample.toyor.aljanah.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isCacheChanged()) {
                saveCurrentCacheAs(filename);
            }

        } else if (action.equals("com.sample.toyor.aljanah.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.sample.toyor.aljanah.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // An empty name makes startLoader do nothing.
            startLoader(filename);
        } else if (action.equals("com.sample.toyor.aljanah.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.sample.toyor.aljanah.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.sample.toyor.aljanah.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.sample.toyor.aljanah.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.sample.toyor.aljanah.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.sample.toyor.aljanah.extra.AUTOPLAY_INTENT");
            // The download's return value is not reported to the sender; outcomes reach listeners
            // through broadcasts.
            startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.sample.toyor.aljanah.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.sample.toyor.aljanah.extra.FROM_URI");
            deleteCache(uri);
        }
        // Not sticky: the system does not recreate the service after killing it just to redeliver
        // commands.
        return START_NOT_STICKY;
    }
}
