/*
 * Keeps one CacheItem per key, a track URI, in a ConcurrentHashMap. Any setter creates the item on
 * first use. All items can be written to and read from a private app file. Every cached file sits
 * in one fixed directory, so an item stores only its file name and getFilePath rebuilds the full
 * path. Status changes are also pushed to an optional StatusListener.
 */
package com.dorvavex.ssshaifai;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index of the audio cache: its items by URI, and the directory that holds their files.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean status);
    }

    /**
     * A map with no listener; getDirectory returns the static DIRECTORY, so EMPTY gives the same
     * path as any other map.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // Made before there is a Context: the runtime points java.io.tmpdir at the app's cache directory.
    private static final String DIRECTORY =
            new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    private volatile DeleteListener deleteListener;
    private volatile TrackCache.StatusListener statusListener;

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    void setDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    void setStatusListener(TrackCache.StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Get-or-create: a setter on an unknown key starts tracking it, so isTracked turns true even
     * before any download, as after setStatus(key, QUEUED).
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Takes in the items of another map that this one does not track, or has not downloaded.
     */
    void merge(AudioCacheMap other) {
        // An incoming item wins only if the key is missing here, or is not downloaded here but is
        // downloaded there. For example, a downloaded "a" there replaces an undownloaded "a" here,
        // but if both are downloaded the local one stays. The items are put in as they are, so
        // both maps then share those CacheItem objects.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem item = items.get(entry.getKey());
            if (item == null || (!item.downloaded && entry.getValue().downloaded)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        // Read into a local once, so a listener cleared by another thread between the null check
        // and the call cannot cause a NullPointerException.
        TrackCache.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    boolean isTracked(String key) {
        return items.containsKey(key);
    }

    boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    String getDirectory() {
        return DIRECTORY;
    }

    /**
     * The path of the item's file in the cache directory, or "" when it has none.
     */
    String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Example: file name "abc" gives DIRECTORY/abc; an untracked key, or an item still holding
        // the default "", gives "" rather than the directory itself.
        return item == null || item.fileName.isEmpty() ? "" : new File(DIRECTORY, item.fileName).getPath();
    }

    String generateFileName(String key) {
        // A name-based UUID of the key's bytes, so the same URI always yields the same file name.
        return UUID.nameUUIDFromBytes(key.getBytes()).toString();
    }

    /**
     * Writes the items to the app's file.
     */
    void save(Context context, String fileName) throws IOException {
        // Copied first so that the count written below matches the records that follow, even if
        // other threads add items meanwhile. Each record is key, file name, status name,
        // downloaded flag and progress.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            out.writeInt(snapshot.size());
            for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        }
    }

    /**
     * Reads the items that {@link #save} wrote; a missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The loaded map starts with no listeners.
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // Fields are read in exactly the order save wrote them. A status name that
            // CacheItem.Status lacks makes valueOf throw IllegalArgumentException, and a file cut
            // short throws EOFException.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
            }
        }
        return map;
    }
}
