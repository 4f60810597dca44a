/*
 * Tests PlaylistManager by running each request intent synchronously through Robolectric's
 * intent-service controller and checking the local broadcasts it sends, the current playlist it
 * leaves behind and the status it stores. Each test starts with no current playlist and a fresh
 * Broadcasts recorder, and reads results through Broadcasts.last, which first idles the main
 * looper so queued deliveries arrive.
 */
package com.dorvavex.ssshaifai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Error action listened to alongside the manager's own actions; failures are reported here
     * with their status in EXTRA_STATUS.
     */
    private static final String ERROR = "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.broadcast.ERROR";

    private Application app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The current playlist is static, so it is cleared to keep one test's playlist from
        // leaking into the next.
        PlaylistManager.setCurrentPlaylist(null);
        // Registered before any run, since only broadcasts sent while registered are recorded.
        broadcasts = Broadcasts.listen(PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                PlaylistManager.BROADCAST_PLAYLIST_SAVED, ERROR);
    }

    @After
    public void tearDown() {
        broadcasts.stop();
    }

    private void run(Intent intent) {
        // handleIntent processes the intent on the test thread, so the work has finished when run
        // returns.
        Robolectric.buildIntentService(PlaylistManager.class, intent).create().handleIntent();
    }

    private Intent expandIntent(String fileName, boolean saveAfterExpanding) {
        return PlaylistManager.createExpandIntent(app, fileName, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, saveAfterExpanding);
    }

    private String statusOf(String action) {
        // Throws NullPointerException if no broadcast of that action was recorded, which fails the
        // test.
        return broadcasts.last(action).getStringExtra(PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() {
        // The id and author set here must survive expansion, which fills in tracks from the
        // resource arrays.
        Playlist source = new Playlist("pl-7", "Lessons");
        source.author = "Dorvavex";
        PlaylistManager.setCurrentPlaylist(source);

        run(expandIntent("lessons.pl", true));
        assertNotNull(broadcasts.last(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
        assertNotNull(broadcasts.last(PlaylistManager.BROADCAST_PLAYLIST_SAVED));
        Playlist current = PlaylistManager.getCurrentPlaylist();
        assertEquals("pl-7", current.id);
        assertEquals("Dorvavex", current.author);
        assertEquals(3, current.tracks.size());
        assertEquals("lesson_2.mp3", current.tracks.get(2).file);
        assertEquals("The second lesson", current.tracks.get(2).description);
        // Expansion also hands the very same instance to AudioService's static playlist.
        assertSame(current, AudioService.playlist);


        // Cleared so the following load can only succeed by reading the saved file.
        PlaylistManager.setCurrentPlaylist(null);
        run(PlaylistManager.createLoadIntent(app, "lessons.pl"));
        assertNotNull(broadcasts.last(PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        Playlist read = PlaylistManager.getCurrentPlaylist();
        assertEquals("pl-7", read.id);
        assertEquals("Lessons", read.title);
        assertEquals(3, read.tracks.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(current.tracks.get(i).file, read.tracks.get(i).file);
            assertEquals(current.tracks.get(i).title, read.tracks.get(i).title);
            assertEquals(current.tracks.get(i).type, read.tracks.get(i).type);
        }
        // A successful load leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStoredStatus(app));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        run(PlaylistManager.createLoadIntent(app, "missing.pl"));
        assertEquals("NOT_FOUND", statusOf(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.readStoredStatus(app));
        // A failed load must not leave the manager marked as busy.
        assertFalse(PlaylistManager.isLoadingOrExpanding(app));

        PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
        run(PlaylistManager.createSaveIntent(app, "old.pl"));
        // The file is then at least 20 ms old, past the 10 ms maximum age given below, so the load
        // reports STALE.
        Thread.sleep(20);
        run(PlaylistManager.createLoadIntent(app, "old.pl")
                .putExtra("com.dorvavex.ssshaifai.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", statusOf(PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));
    }

    @Test
    public void errorsAreBroadcast() {
        // An empty or null file name makes each operation fail with its own error status.
        run(PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", statusOf(ERROR));

        run(expandIntent(null, false));
        assertEquals("ERROR_EXPANDING", statusOf(ERROR));

        PlaylistManager.setCurrentPlaylist(new Playlist("pl", "Playlist"));
        run(PlaylistManager.createSaveIntent(app, ""));
        assertEquals("ERROR_SAVING", statusOf(ERROR));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.readStoredStatus(app));
    }

    @Test
    public void loadAfterCancelReportsCancelled() {
        PlaylistManager.setCurrentPlaylist(new Playlist("pl", "Playlist"));
        run(PlaylistManager.createSaveIntent(app, "saved.pl"));

        IntentServiceController<PlaylistManager> manager = Robolectric.buildIntentService(
                PlaylistManager.class, PlaylistManager.createLoadIntent(app, "saved.pl")).create();
        // The cancel request reaches the service through onStartCommand before the queued load
        // runs, so the load finds itself cancelled.
        manager.get().onStartCommand(PlaylistManager.createCancelIntent(app), 0, 1);
        manager.handleIntent();
        assertEquals("CANCELLED_LOADING", statusOf(ERROR));
        // A cancelled load sends only the error, never a loaded broadcast.
        assertNull(broadcasts.last(PlaylistManager.BROADCAST_PLAYLIST_LOADED));
    }
}
