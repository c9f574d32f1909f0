package com.cydevia.lagumaherzain;

/**
 * One entry of an AudioCacheMap: the local path of a url's file, its download progress and status,
 * and whether the file is downloaded.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    int progress;
    Status status = Status.READY;
    boolean downloaded;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        path = other.path;
        progress = other.progress;
        status = other.status;
        downloaded = other.downloaded;
    }

    /**
     * A new item: no path, no progress, READY, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
