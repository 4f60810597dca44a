/*
 * On the worker thread, writes the index that the service holds in memory for the requested file
 * name, running in the foreground while it does so. It reports SAVED, CANCELLED or ERROR in a
 * local broadcast that carries the file name.
 */
package com.dorvavex.ssshaifai;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache index that {@link AudioCacheService#getCache} holds for a file name to that file.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops the app.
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
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        // With no index in memory for the name, nothing is written and the result stays ERROR.
        if (cache != null) {
            try {
                cache.save(this, fileName);
                // CANCELLED still means the file was written in full; it only tells that the
                // service was destroyed meanwhile.
                result = cancelled ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.dorvavex.ssshaifai.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
