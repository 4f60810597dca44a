/*
 * Runs AudioCacheService under Robolectric against a local HTTP server. The server returns fixed
 * bytes as audio/mpeg, a text/html type for .html paths and a 404 for /missing paths. Each start
 * delivers an intent to the service, runs every IntentService it started, in turn, and idles the
 * main looper, so local broadcasts and any starts they trigger finish before the next assertion.
 * The tests cover downloads, failures and offline use, deletion, the bound TrackCache API, and
 * saving, reloading, merging and cross-index updates of the index.
 */
package com.dorvavex.ssshaifai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA_FROM_URI = "com.dorvavex.ssshaifai.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.dorvavex.ssshaifai.extra.TO_PATH";
    /**
     * Tests only compare cached files' bytes against these.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private HttpServer server;
    private Broadcasts broadcasts;
    private ServiceController<AudioCacheService> controller;
    private int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs AsyncTask work inline, so background tasks finish before start returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system choose a free port, which uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // Length -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, AUDIO.length);
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        broadcasts = Broadcasts.listen(AudioCacheService.ACTION_DOWNLOADED, AudioCacheService.ACTION_ALREADY_IN_CACHE,
                AudioCacheService.ACTION_ERROR, AudioCacheService.ACTION_DELETED, AudioCacheService.ACTION_STATUS_CHANGE,
                AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED,
                "com.dorvavex.ssshaifai.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // Only created here; each test starts it through start or calls it directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        broadcasts.stop();
        server.stop(0);
        // Downloads land in the one shared cache directory, so its files are removed after every
        // test; listFiles returns null if the directory was never made.
        File[] cached = new File(AudioCacheMap.EMPTY.getDirectory()).listFiles();
        for (File file : cached == null ? new File[0] : cached) {
            file.delete();
        }
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    // Android hands the intent to the running AudioCacheService, then runs what the service started.
    private AudioCacheService start(Intent intent) {
        // A fresh startId per call, as Android gives for each startService.
        controller.withIntent(intent).startCommand(0, ++startId);
        runStartedServices();
        return controller.get();
    }

    private AudioCacheService start(String action, String extra, String value) {
        return start(new Intent(action).putExtra(extra, value));
    }

    // As a new process would: no index in memory.
    private void restartService(String fileName) {
        controller.destroy();
        AudioCacheService.putCache(fileName, null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    private void runStartedServices() {
        Intent next;
        // Loops until nothing is queued, because a handled service or a broadcast it sent can
        // start another.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> service =
                        Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
                // handleIntent runs onHandleIntent synchronously on this thread, not on a worker
                // thread.
                Robolectric.buildIntentService(service, next).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // LocalBroadcastManager delivers through the main looper, so the broadcasts just sent
            // reach their receivers here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadsTracksIntoTheCache() throws Exception {
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        start(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, uri("/a.mp3"))
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        AudioCacheService cache = start(AudioCacheService.ACTION_DOWNLOAD, EXTRA_FROM_URI, uri("/b.mp3"));

        for (String track : new String[] {uri("/a.mp3"), uri("/b.mp3")}) {
            assertTrue(cache.isCached(track));
            assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(track).status);
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(track)).toPath()));
        }
        assertEquals(uri("/b.mp3"), broadcasts.last(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // The first broadcast the app sent must be the autoplay intent passed with a.mp3.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Asking again for a cached URI must answer ALREADY_IN_CACHE with the existing path.
        start(AudioCacheService.ACTION_DOWNLOAD, EXTRA_FROM_URI, uri("/a.mp3"));
        Intent already = broadcasts.last(AudioCacheService.ACTION_ALREADY_IN_CACHE);
        assertEquals(cache.getFilePath(uri("/a.mp3")), already.getStringExtra(EXTRA_TO_PATH));
        // The service must also have left the foreground by now.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedOrOfflineDownloadsAreNotCached() {
        // page.html comes with status 200 but a text/html type, and missing.mp3 with a 404; either
        // way the item ends as ERROR and no file stays behind.
        for (String track : new String[] {uri("/page.html"), uri("/missing.mp3")}) {
            AudioCacheService cache = start(AudioCacheService.ACTION_DOWNLOAD, EXTRA_FROM_URI, track);
            assertEquals(CacheItem.Status.ERROR, cache.getItem(track).status);
            assertFalse(cache.isCached(track));
            assertFalse(new File(cache.getFilePath(track)).exists());
            assertNotNull(broadcasts.last(AudioCacheService.ACTION_ERROR));
        }

        // With no active network, download must refuse at once: it returns false, starts no
        // service and leaves the foreground.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(controller.get().download(uri("/c.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void deletesACachedTrack() {
        AudioCacheService cache = start(AudioCacheService.ACTION_DOWNLOAD, EXTRA_FROM_URI, uri("/a.mp3"));
        File file = new File(cache.getFilePath(uri("/a.mp3")));
        assertTrue(file.exists());

        // The track is named by its URI in FROM_URI, and DELETED reports the removed file's path
        // in TO_PATH.
        start(AudioCacheService.ACTION_DELETE, EXTRA_FROM_URI, uri("/a.mp3"));
        Intent deleted = broadcasts.last(AudioCacheService.ACTION_DELETED);
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri("/a.mp3")));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void boundCallerUsesTheCache() {
        // Binds as a client would and uses the service only through TrackCache.
        TrackCache cache = ((AudioServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        // Setting a status on an unknown key starts tracking it and broadcasts STATUS_CHANGE with
        // the status name and the key.
        cache.setStatus("track", CacheItem.Status.QUEUED);
        Intent change = broadcasts.last(AudioCacheService.ACTION_STATUS_CHANGE);
        assertEquals("QUEUED", change.getStringExtra("com.dorvavex.ssshaifai.extra.STATUS"));
        assertEquals("track", change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(cache.isTracked("track"));
        assertFalse(cache.isCached("track"));

        cache.setProgress("track", 40);
        // The downloaded flag, not the status, decides isCached.
        cache.setDownloaded("track", true);
        assertEquals(40, cache.getItem("track").progress);
        assertTrue(cache.isCached("track"));
        assertFalse(cache.isTracked("other"));
    }

    @Test
    public void savedIndexLoadsBackAsTheCurrentFile() {
        start(AudioCacheService.ACTION_DOWNLOAD, EXTRA_FROM_URI, uri("/a.mp3"));
        AudioCacheService first = start(AudioCacheService.ACTION_DOWNLOAD, EXTRA_FROM_URI, uri("/b.mp3"));
        // Taken before the restart, to check that the reloaded index points at the same files.
        String[] paths = {first.getFilePath(uri("/a.mp3")), first.getFilePath(uri("/b.mp3"))};
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "index");
        assertEquals("index", broadcasts.last(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        restartService("index");
        AudioCacheService fresh = controller.get();
        fresh.setCurrentFile("index", false);
        // The index is read back only once the started services run here.
        runStartedServices();
        assertEquals("index", broadcasts.last(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(fresh.isCached(uri("/a.mp3")) && fresh.isCached(uri("/b.mp3")));
        assertArrayEquals(paths, new String[] {fresh.getFilePath(uri("/a.mp3")), fresh.getFilePath(uri("/b.mp3"))});

        // A missing file is reported as ACTION_ERROR with an empty EXTRA_FILE.
        start(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "missing");
        assertEquals("", broadcasts.last(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_FILE));
    }

    @Test
    public void olderIndexIsMergedAndDeleted() {
        start(AudioCacheService.ACTION_DOWNLOAD, EXTRA_FROM_URI, uri("/a.mp3"));
        start(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "older");
        restartService("older");
        AudioCacheService current = controller.get();
        // b.mp3 is tracked only in the current index, so the merge must keep it while adding a.mp3
        // from the older one.
        current.setStatus(uri("/b.mp3"), CacheItem.Status.READY);

        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "older")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true);
        app.startService(merge);
        runStartedServices();
        assertEquals("older", broadcasts.last(AudioCacheService.ACTION_LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(current.isCached(uri("/a.mp3")));
        assertTrue(current.isTracked(uri("/b.mp3")));
        // After the merge, the older file is gone and isNotFound reports it.
        assertFalse(app.getFileStreamPath("older").exists());
        assertTrue(AudioCacheService.isNotFound(app, "older"));

        // A second merge of the same file gets FILE_NOT_FOUND from the loader's isNotFound check,
        // without reading.
        app.startService(merge);
        runStartedServices();
        assertNotNull(broadcasts.last("com.dorvavex.ssshaifai.AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
    }

    @Test
    public void downloadForAnotherIndexIsRecordedInIt() throws Exception {
        AudioCacheService cache = controller.get();
        cache.setCurrentFile("first", false);
        cache.download(uri("/a.mp3"));
        // The download was asked for while "first" was current; switching before the services run
        // means its result must land in first's file.
        cache.setCurrentFile("second", false);
        runStartedServices();

        assertEquals(uri("/a.mp3"), broadcasts.last(AudioCacheService.ACTION_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        // The current index, "second", must not gain the track.
        assertFalse(cache.isTracked(uri("/a.mp3")));
        AudioCacheMap first = AudioCacheMap.load(app, "first");
        assertTrue(first.isCached(uri("/a.mp3")));
        assertTrue(new File(first.getFilePath(uri("/a.mp3"))).exists());
    }
}
