package com.cydevia.lagumaherzain;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers its bound clients.
 */
public interface AudioCacheManager {
    void setItemStatus(String key, CacheItem.Status status);

    void setItemProgressAndStatus(String key, int value, CacheItem.Status status);

    void setItemProgress(String key, int value);

    void setItemFlag(String key, boolean flag);

    String getCacheDirectory();

    String getItemPath(String url);

    String getItemDirectory(String url);

    boolean isItemCached(String url);

    boolean isItemDownloaded(String url);

    CacheItem getCacheItem(String url);

    boolean deleteCachedItem(String url);

    boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String url);
}
