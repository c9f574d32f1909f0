/*
 * One callback, given the item's key and the status it now has.
 */
package com.cydevia.lagumaherzain;

/**
 * Told of every status change of an item in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
