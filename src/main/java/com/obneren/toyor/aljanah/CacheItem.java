/*
 * Holds the cache state of one key. A new item starts with an empty file name, not cached, READY
 * and progress 0.
 */
package com.obneren.toyor.aljanah;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: the cached file's name, whether it is cached, its status and
 * its download progress.
 */
public class CacheItem implements Serializable {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * The item of a key that the map does not hold.
     */
    public static CacheItem empty() {
        // Returns a fresh object on every call, so changing the returned item changes no shared
        // instance.
        return new CacheItem();
    }
}
