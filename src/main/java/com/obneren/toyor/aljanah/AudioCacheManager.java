/*
 * Declares, with no code of its own, the calls a client makes on the audio download cache, keyed
 * by a track's URI. These cover choosing and merging cache files, starting, deleting and looking
 * up downloads, and recording an item's progress, status and completion while a download runs.
 */
package com.obneren.toyor.aljanah;

import android.app.PendingIntent;

/**
 * What the audio download cache offers to its clients; AudioCacheService implements it.
 */
public interface AudioCacheManager {
    String getCacheDirectory();

    void mergeAndDeleteCache(String filename);

    boolean download(String uri);

    boolean deleteCache(String uri);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isFileCached(String key);

    String getFilePath(String key);

    String getFileName(String key);

    void setCurrentFile(String filename);

    void setItemProgress(String name, int progress);

    void setItemProgressStatus(String name, int progress, CacheItem.Status status);

    void setItemStatus(String name, CacheItem.Status status);

    void setItemComplete(String name, boolean completed);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
