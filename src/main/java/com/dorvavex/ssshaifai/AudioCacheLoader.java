/*
 * On the IntentService worker thread, loads the named index with AudioCacheMap.load and stores it
 * through AudioCacheService.putCache, unless the service was destroyed during the read. Each
 * request ends in one local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or
 * ERROR, and it carries the file name and merge flag back so the receiver knows which request it
 * answers.
 */
package com.dorvavex.ssshaifai;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index from the app's files and hands it to the {@link AudioCacheService}.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        String result;
        // With the merge flag set, a file that isNotFound reports is answered FILE_NOT_FOUND
        // without being read.
        if (mergeAndDelete && AudioCacheService.isNotFound(this, fileName)) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap cache = AudioCacheMap.load(this, fileName);
                // A map loaded after a destroy is dropped, not stored.
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.putCache(fileName, cache);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.dorvavex.ssshaifai.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        broadcast.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
