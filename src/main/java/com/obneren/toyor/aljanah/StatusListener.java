/*
 * Receives the key and the new status of a changed cache item.
 */
package com.obneren.toyor.aljanah;

/**
 * Told of each status change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String name, CacheItem.Status status);
}
