/*
 * Handles only SET_DOWNLOADED requests. It takes the index for the given file name from memory, or
 * from its file when none is held, marks the key as downloaded under the downloaded file's name,
 * and writes the index back. The outcome goes out as a local broadcast ending in SAVED, CANCELLED
 * or ERROR, repeating every extra of the request.
 */
package com.dorvavex.ssshaifai;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache index that is not the current one, and saves that index.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.dorvavex.ssshaifai.AudioCacheUpdater.action.SET_DOWNLOADED";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        // The index name comes from EXTRA_AUDIO_CACHE_FILENAME, not EXTRA_FILENAME as in the
        // loader and saver.
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra("com.dorvavex.ssshaifai.extra.KEY");
        String path = intent.getStringExtra("com.dorvavex.ssshaifai.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A missing file throws FileNotFoundException, an IOException, so the result is
                // ERROR and nothing is saved.
                cache = AudioCacheMap.load(this, fileName);
            }
            // Only the last path segment is kept: ".../audio_cache/abc" stores "abc", since
            // getFilePath joins the name to its own directory.
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.save(this, fileName);
            result = cancelled ? "CANCELLED" : "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.dorvavex.ssshaifai.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
