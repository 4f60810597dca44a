package com.dorvavex.ssshaifai;

/**
 * An audio file tracked by the cache: its file name in the cache directory,
 * its status, whether it is downloaded and its progress.
 */
public class CacheItem {
    public enum Status { QUEUED, READY, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * These defaults are also what an untracked key reports: no file name, READY, not downloaded,
     * progress 0.
     */
    String fileName = "";
    Status status = Status.READY;
    boolean downloaded;
    int progress;

    static CacheItem empty() {
        return new CacheItem();
    }
}
