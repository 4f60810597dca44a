/*
 * Runs the audio track cache as an Android service. It keeps one AudioCacheMap per cache file name
 * in a static registry and treats the map for currentFileName as the live one. It starts the
 * loader, saver, updater and file downloader services, then listens for their local broadcasts to
 * update the live map and re-broadcast results to the app. pendingDownloads and
 * activeDownloadCount follow downloads in flight, and when the last one ends the map is saved if
 * it changed and the service leaves the foreground. savingFileName and loadingFileName let only
 * one save or load per name run at a time, and nextFileName holds a load that waits for a save to
 * finish.
 */
package com.dorvavex.ssshaifai;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements TrackCache by delegating to the live cacheMap. Each delegate returns a neutral
 * default (false, "", CacheItem.empty()) or does nothing once onDestroy has set cacheMap to null.
 */
public class AudioCacheService extends Service implements TrackCache{

    /**
     * Command actions read by onStartCommand; ACTION_START and ACTION_SET_ITEM reach empty
     * branches there and change nothing.
     */
    private final static String ACTION_START = "com.dorvavex.ssshaifai.AudioCache.action.START";
    public final static String ACTION_SET_ITEM = "com.dorvavex.ssshaifai.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.dorvavex.ssshaifai.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.dorvavex.ssshaifai.AudioCache.action.DELETE";
    public final static String ACTION_SAVE_CACHE = "com.dorvavex.ssshaifai.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.dorvavex.ssshaifai.AudioCache.action.LOAD_CACHE";

    /**
     * Actions of the local broadcasts this service sends; each one carries CATEGORY_DEFAULT.
     */
    public final static String ACTION_DELETED = "com.dorvavex.ssshaifai.AudioCache.broadcast.DELETED";
    public final static String ACTION_DOWNLOADING = "com.dorvavex.ssshaifai.AudioCache.broadcast.DOWNLOADING";
    public final static String ACTION_DOWNLOADED = "com.dorvavex.ssshaifai.AudioCache.broadcast.DOWNLOADED";
    public final static String ACTION_ERROR = "com.dorvavex.ssshaifai.AudioCache.broadcast.ERROR";
    public final static String ACTION_ALREADY_IN_CACHE = "com.dorvavex.ssshaifai.AudioCache.broadcast.ALREADY_IN_CACHE";
    public final static String ACTION_STATUS_CHANGE = "com.dorvavex.ssshaifai.AudioCache.broadcast.STATUS_CHANGE";
    public final static String ACTION_LOADED = "com.dorvavex.ssshaifai.AudioCache.broadcast.LOADED";
    public final static String ACTION_SAVED = "com.dorvavex.ssshaifai.AudioCache.broadcast.SAVED";
    public final static String ACTION_CANCELLED = "com.dorvavex.ssshaifai.AudioCache.broadcast.CANCELLED";

    /**
     * Extra keys shared with the loader, saver, updater and downloader intents, and with the
     * outgoing broadcasts.
     */
    private final static String EXTRA_ERROR_MESSAGE = "com.dorvavex.ssshaifai.extra.ERROR_MESSAGE";
    private final static String EXTRA_FROM_URI = "com.dorvavex.ssshaifai.extra.FROM_URI";
    private final static String EXTRA_TO_PATH = "com.dorvavex.ssshaifai.extra.TO_PATH";
    private final static String EXTRA_STATUS = "com.dorvavex.ssshaifai.extra.STATUS";
    private final static String EXTRA_ONLY_IF_CHANGED = "com.dorvavex.ssshaifai.extra.ONLY_IF_CHANGED";
    final static String EXTRA_AUDIO_CACHE_FILENAME = "com.dorvavex.ssshaifai.extra.AUDIO_CACHE_FILENAME";
    final static String EXTRA_FILENAME = "com.dorvavex.ssshaifai.extra.FILENAME";
    final static String EXTRA_MERGE_AND_DELETE = "com.dorvavex.ssshaifai.extra.MERGE_AND_DELETE";
    public final static String EXTRA_FILE = "com.dorvavex.ssshaifai.extra.FILE";
    public final static String EXTRA_OVERWRITE = "com.dorvavex.ssshaifai.extra.OVERWRITE";
    public final static String EXTRA_AUTOPLAY = "com.dorvavex.ssshaifai.extra.AUTOPLAY";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.dorvavex.ssshaifai.extra.AUTOPLAY_INTENT";

    /**
     * Prefix for the SharedPreferences booleans that mark a cache file name as not found; "list1"
     * is stored as "notfound_list1".
     */
    private final static String PREF_NOT_FOUND_PREFIX = "notfound_";

    /**
     * Name of the cache file the live cacheMap belongs to. startDownload puts it on each
     * downloader intent, so later results can be told apart from downloads started under an
     * earlier file.
     */
    String currentFileName = "";
    /**
     * A load waiting behind a save. Each saver outcome (saved, cancelled, error) starts it and
     * clears it.
     */
    private String nextFileName = "";
    /**
     * Name of the save in flight, so a second save of the same name is refused. It starts as null
     * and becomes "" when the saver receiver is registered and after each saver outcome.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, with the same rules as savingFileName but driven by loader
     * outcomes.
     */
    private String loadingFileName;
    /**
     * Process-wide registry keyed by cache file name. Because it is static, maps outlive a service
     * instance and are handed to the saver and loader by name only. ConcurrentHashMap rejects null
     * values, which is why putCache turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Wall-clock millis of the last change to the live map. The status listener and the loader
     * receiver stamp it.
     */
    private long lastChangeTime;
    /**
     * Wall-clock millis of the last SAVED report. Cancelled or failed saves leave it unchanged, so
     * hasChanged stays true and a later save retries.
     */
    private long lastSaveTime;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    private TrackCache.StatusListener statusListener;
    /**
     * URIs with a download in flight. It is set back to null when it empties, so the null check in
     * isPending also covers the empty case.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of downloads this service started. It is decremented on terminal results for pending
     * or current-file downloads and clamped at 0. Reaching 0 triggers saveIfChanged and
     * stopForeground. For example, start two downloads (2), one completes (1), the other fails
     * (0), and the map is saved.
     */
    private int activeDownloadCount;
    /**
     * Built lazily and reused, so progress updates rewrite the same foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Reads the flag written by markNotFound from the prefs file named after this class's simple
     * name. key must not be null, because its length is read before any check; an empty key gives
     * false.
     */
    static boolean isNotFound(Context context, String key) {
        if (key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean(PREF_NOT_FOUND_PREFIX + key, false);
            }
        }
        return false;
    }

    /**
     * Null or empty names are ignored. A null cache removes the entry instead of storing null,
     * which the map would reject. The registry is created on first use.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when the name
     * has no entry.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap ret = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            ret = cacheMaps.get(fileName);
        }
        return ret;
    }

    /**
     * Sets the not-found flag for key. apply() writes asynchronously, so the flag is visible to
     * isNotFound at once but reaches disk later.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND_PREFIX + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * True when a change is newer than the last save. For example, a change at 1500 and a save at
     * 1200 give true.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;

    }

    /**
     * Saves the live map under currentFileName only when it has unsaved changes.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Registers the map under fileName before starting the saver, since the saver intent carries
     * only the name. Saving the same name twice at once is refused. The saver is started with
     * startForegroundService, so on Android O and later it has to promote itself to the foreground
     * promptly.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(fileName, cache);
            saverIntent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Starts the loader by name with a plain startService. A name already loading is refused. If
     * the name was the queued nextFileName, the queue is cleared, since that load is now under
     * way.
     */
    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Null-safe membership test; returns false when nothing is pending or fileName is null.
     */
    boolean isPending(String fileName) {
        return pendingDownloads != null && fileName != null && pendingDownloads.contains(fileName);
    }

    /**
     * ArraySet keeps one entry per URI, so startDownload and the later DOWNLOADING broadcast for
     * the same URI add it only once.
     */
    private void addPending(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    /**
     * Uses the "audio_cache" channel created in onCreate. Ongoing and alert-once, so repeated
     * progress updates neither can be swiped away nor re-alert.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a fresh binder that wraps this service instance.
        return new AudioServiceBinder<AudioCacheService>(this);
    }

    /**
     * Handles loader outcomes. With EXTRA_MERGE_AND_DELETE the loaded file is folded into the live
     * map and then removed. Without it, a finished load becomes the live map only if it is still
     * the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavex.ssshaifai.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        boolean deleteFile = false;
                        // Merge the loaded cache into the current one, then drop its file
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            File cacheFile = null;
                            final AudioCacheMap cache = getCache(fileName);
                            // The loader is expected to have put the loaded map in the registry;
                            // if it is missing, nothing is merged or deleted.
                            if (cache != null) {
                                cache.setDeleteListener(deleteListener);
                                cache.setStatusListener(cacheMapListener);
                                // cache.merge(cacheMap) pulls the live entries into the loaded
                                // map. It is skipped when both are already the same instance.
                                if (cache != cacheMap) {
                                    if (cacheMap != null) {
                                        cache.merge(cacheMap);
                                    }
                                }
                                // The loaded map now becomes live and is registered under
                                // currentFileName. Its old name is removed from the registry a few
                                // steps later.
                                cacheMap = cache;
                                putCache(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and a failure
                                // only produces an error broadcast.
                                cacheFile = getFileStreamPath(fileName);
                                final String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
                                        @Override
                                        public void onResult(boolean status) {
                                            if (!status) {
                                                broadcastError(cacheFilePath, getString(R.string.unable_to_delete_file, cacheFilePath));
                                            }
                                        }
                                    });
                                    task.execute(cacheFilePath);
                                }
                                // Marked as not found right away, without waiting for the
                                // asynchronous delete to finish.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                deleteFile = true;
                            }
                        }
                        if (deleteFile) {
                            // Stamps a change so the merged map counts as unsaved and the next
                            // saveIfChanged writes it under currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // loadingFileName is cleared only after this call. So if the registry has
                        // no map for this name, the loadFile inside setCurrentFile sees the same
                        // name and does not start another load.
                        setCurrentFile(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.dorvavex.ssshaifai.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.dorvavex.ssshaifai.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing merge source is just marked not found, with no error broadcast.
                // markNotFound ignores a null or empty name.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }

            } else if ("com.dorvavex.ssshaifai.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Loader errors in merge mode are dropped silently; only a failed plain load of
                // the in-flight name is reported.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver outcomes. Each matching outcome frees savingFileName so another save can
     * start, then starts any queued load. Only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavex.ssshaifai.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Outcomes for a name other than the one being saved are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // loadFile already clears nextFileName when the names match; the explicit
                    // clear after it covers a refused load.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.dorvavex.ssshaifai.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.dorvavex.ssshaifai.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheUpdater, which the downloader receiver starts when a
     * download belongs to a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavex.ssshaifai.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorvavex.ssshaifai.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dorvavex.ssshaifai.extra.PATH");
                    // Fires the caller's autoplay PendingIntent. A CanceledException means its
                    // target no longer accepts it, and it is ignored.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        try {
                            if (autoplayIntent != null) {
                                autoplayIntent.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                    // A download for another file whose URI the live map does not track is still
                    // pending here, because the downloader receiver did not settle it. The count
                    // is therefore settled on this path.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Keys that are not pending still produce a DOWNLOADED broadcast.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dorvavex.ssshaifai.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorvavex.ssshaifai.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.dorvavex.ssshaifai.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorvavex.ssshaifai.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. sameFile means the download was started while the current
     * cache file was the same one as now. Other results are acted on only if the live map tracks
     * the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            final boolean sameFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("com.dorvavex.ssshaifai.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Marks the URI as downloading and pending. The ArraySet keeps it single if
                // startDownload already added it.
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.isTracked(fromUri))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.dorvavex.ssshaifai.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Computed before the URI is removed from pendingDownloads below, since isPending
                // would turn false after that removal and the count would not be decremented.
                boolean wasPendingOrCurrent = false;
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameFile || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay is fired after the map records the file as downloaded.
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            try {
                                if (autoplayIntent != null) {
                                    autoplayIntent.send();
                                }
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        if (sameFile || isPending(fromUri)) {
                            wasPendingOrCurrent = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasPendingOrCurrent) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download started under another cache file, AudioCacheUpdater gets all
                    // original extras plus key and path, so that file's own map can record the
                    // download. This happens even if the live map also tracked the URI.
                    if (!sameFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {

                            Intent updaterIntent = new Intent("com.dorvavex.ssshaifai.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
                            updaterIntent.putExtra("com.dorvavex.ssshaifai.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.dorvavex.ssshaifai.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.dorvavex.ssshaifai.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.isTracked(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.dorvavex.ssshaifai.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.dorvavex.ssshaifai.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Shows the last path segment, falling back to a backslash separator.
                    // "/data/cache/a1.mp3" gives "a1.mp3"; a path with no separator is shown
                    // whole; a null path gives "".
                    String filename = "";
                    if (toPath != null) {
                        int idx = toPath.lastIndexOf('/');
                        if (idx < 0) {
                            idx = toPath.lastIndexOf('\\');
                        }
                        if (idx < 0) {
                            filename = toPath;
                        } else {
                            filename = toPath.substring(idx + 1);
                        }
                    }
                    // The (int) casts keep only the low 32 bits of each byte count. Missing extras
                    // default to 0, which gives a zero-max progress bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dorvavex.ssshaifai.FileDownloader.broadcast.CANCELLED".equals(action)) {
                boolean wasPendingOrCurrent = false;
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (sameFile || isPending(fromUri)) {
                        wasPendingOrCurrent = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (wasPendingOrCurrent) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dorvavex.ssshaifai.FileDownloader.broadcast.ERROR".equals(action)) {
                boolean wasPendingOrCurrent = false;
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (sameFile || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                    if (sameFile || isPending(fromUri)) {
                        wasPendingOrCurrent = true;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (wasPendingOrCurrent) {
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets up the notification channel and the live map, then registers each receiver once. The
     * null guards keep a receiver from being registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the "audio_cache" id must match
        // getNotificationBuilder. Low importance, hidden on the lock screen, with no badge, lights
        // or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map, so this replaces it only if it is null or the
        // shared EMPTY instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        // The status listener is attached here rather than at construction, because
        // cacheMapListener is declared after cacheMap and is still null while cacheMap's
        // initializer runs.
        cacheMap.setStatusListener(cacheMapListener);


        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.dorvavex.ssshaifai.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dorvavex.ssshaifai.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dorvavex.ssshaifai.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dorvavex.ssshaifai.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dorvavex.ssshaifai.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {

                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dorvavex.ssshaifai.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dorvavex.ssshaifai.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dorvavex.ssshaifai.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {

                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dorvavex.ssshaifai.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dorvavex.ssshaifai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dorvavex.ssshaifai.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dorvavex.ssshaifai.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {

                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dorvavex.ssshaifai.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dorvavex.ssshaifai.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dorvavex.ssshaifai.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no late broadcast touches cacheMap after it is cleared.
     * Then any pending save is started.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the live map in the static registry, so the saver can still reach
        // it after cacheMap is set to null below.
        saveIfChanged();
        // The map lives on in the static registry. Detaching both listeners stops it from calling
        // back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.setStatusListener(null);
            cacheMap.setDeleteListener(null);
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches the command actions. getAction() is dereferenced at once, so every start intent
     * must carry an action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty EXTRA_FILENAME falls back to the current file name.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With EXTRA_ONLY_IF_CHANGED the save runs only when hasChanged is true. For example,
            // a change at 500 and a save at 800 skip the save. Without the flag it always runs.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChanged()) {
                save(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // If both names are empty, loadFile ignores the call.
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // EXTRA_OVERWRITE becomes startDownload's allowIfExists flag.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent =  intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until another
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * AudioCacheMap reports delete outcomes through this listener, which turns them into DELETED
     * or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean status) {
            if (status) {
                broadcastDeleted(key, path);
            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, path);
                broadcastError(key, errorMessage);
            }
        }
    };

    /**
     * Declared after deleteListener so that listener is already set when this initializer runs.
     * Moving this field above it would pass null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Carries both the item key, under EXTRA_FILE, and the human-readable message.
     */
    final void broadcastError(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILENAME holds the cache file name of the cancelled load or save.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The key goes under EXTRA_FROM_URI and the path under EXTRA_TO_PATH, the same layout as the
     * downloading and downloaded broadcasts.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The given text travels under EXTRA_FILE, and no EXTRA_ERROR_MESSAGE extra is set.
     */
    private void broadcastError(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with an empty EXTRA_FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always saves the live map under the given name. A null or empty name is ignored by
     * startSaver.
     */
    final void save(String optionalFileName) {
        startSaver(optionalFileName, cacheMap);
    }

    /**
     * On a registry hit, the stored map is adopted, first merging the live entries into it when
     * merge is true. On a miss, a fresh empty map is registered and a load is started, and the
     * previous live map is dropped without merging. The loader's later LOADED result is checked
     * against currentFileName, which is set here before returning.
     */
    final void setCurrentFile(String fileName, boolean merge) {
        AudioCacheMap cache = getCache(fileName);
        if (cache == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.setStatusListener(cacheMapListener);
            putCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            cache.setDeleteListener(deleteListener);
            cache.setStatusListener(cacheMapListener);
            if (merge && cacheMap != null && cache != cacheMap) {
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        currentFileName = fileName;
    }


    /**
     * Ignored once cacheMap is null.
     */
    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Each status change stamps lastChangeTime, which makes saveIfChanged save. It broadcasts the
     * status enum's name with the key, then forwards to statusListener if one is set.
     */
    private TrackCache.StatusListener cacheMapListener = new TrackCache.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(ACTION_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    // ### Cache functions

    @Override
    public boolean startDownload(String fromUri, boolean allowIfExists, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        // Built before the checks; it is used only if a download actually starts.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // Downloads when overwriting is allowed, when the URI is not cached, or when the
            // cached file is gone from disk. For example, cached with the file present and no
            // overwrite goes to the READY branch.
            if (allowIfExists || !cacheMap.isCached(fromUri) || !new File(cacheMap.getFilePath(fromUri)).exists()) {
                if (ConnectivityUtils.isConnected(this)) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                    File cacheDir = new File(cacheMap.getDirectory());
                    cacheDir.mkdirs();
                    // A new file name is generated and stored for each download, so the target
                    // path comes from this fresh name.
                    String newFileName = cacheMap.generateFileName(fromUri);
                    cacheMap.setFileName(fromUri, newFileName);
                    Intent downloaderService = new Intent(this, FileDownloader.class);
                    downloaderService.putExtra(EXTRA_FROM_URI, fromUri);
                    downloaderService.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                    downloaderService.putExtra("com.dorvavex.ssshaifai.extra.ACCEPT_HEADER", "audio/*");
                    downloaderService.putExtra(EXTRA_AUTOPLAY, autoplay);
                    downloaderService.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    downloaderService.putExtra("com.dorvavex.ssshaifai.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloaderService.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader always gets EXTRA_OVERWRITE false, whatever allowIfExists
                    // was.
                    downloaderService.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    downloaderService.putStringArrayListExtra("com.dorvavex.ssshaifai.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                    // The count rises and the service enters the foreground before the downloader
                    // starts. The terminal-result handlers undo both when the count returns to 0.
                    activeDownloadCount++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloaderService);
                    addPending(fromUri);
                    return true;
                }
            } else {
                cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                String toPath = cacheMap.getFilePath(fromUri);
                Intent intent = new Intent();
                intent.setAction(ACTION_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean download(String fromUri) {
        // Plain download: no overwrite, no autoplay.
        return startDownload(fromUri, false, false, null);
    }

    @Override
    public boolean delete(final String fileName) {
        final String filePath;
        // Returns false unless a map exists, the key is non-empty, ConnectivityUtils reports a
        // connection and the key is cached. Once those hold it returns true, even when the stored
        // path is empty.
        if (cacheMap != null && fileName != null && fileName.length() > 0 && ConnectivityUtils.isConnected(this) && cacheMap.isCached(fileName)) {
            filePath = cacheMap.getFilePath(fileName);
            if (filePath != null && filePath.length() > 0) {
                final File file = new File(filePath);
                if (file.exists()) {
                    // The flags are reset and DELETED is broadcast only after the asynchronous
                    // delete succeeds. The callback reads the cacheMap field at that moment, so it
                    // updates whichever map is live then.
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
                        @Override
                        public void onResult(boolean status) {
                            if (status) {
                                cacheMap.setDownloaded(fileName, false);
                                cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                broadcastDeleted(fileName, filePath);
                            } else {
                                broadcastError(fileName, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                    return true;
                } else {
                    // The file is already gone, so the flags are reset at once and nothing is
                    // broadcast.
                    cacheMap.setDownloaded(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public CacheItem getItem(String fileName) {
        if (cacheMap != null) {
            return cacheMap.getItem(fileName);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }
}
