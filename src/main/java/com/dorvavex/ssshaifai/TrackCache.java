/*
 * The cache operations a bound caller uses: starting, running and deleting downloads, per-key
 * lookups, and setters for status, progress and the downloaded flag.
 */
package com.dorvavex.ssshaifai;

import android.app.PendingIntent;

/**
 * The audio cache as its bound callers use it.
 */
public interface TrackCache {

    /**
     * AudioCacheMap.setStatus calls onStatusChanged on the setter's thread after storing the
     * status.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean startDownload(String fromUri, boolean allowIfExists, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String fromUri);

    boolean delete(String fileName);

    CacheItem getItem(String fileName);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setDownloaded(String key, boolean downloaded);

    void setStatus(String key, CacheItem.Status status);

    void setProgress(String key, int progress);
}
