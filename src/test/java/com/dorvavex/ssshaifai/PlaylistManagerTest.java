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
    private static final String ERROR = "com.dorvavex.ssshaifai.Audio457496.PlaylistManager.broadcast.ERROR";

    private Application app;
    private Broadcasts broadcasts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Audio457496_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = Broadcasts.listen(Audio457496_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio457496_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio457496_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio457496_PlaylistManager.BROADCAST_PLAYLIST_SAVED, ERROR);
    }

    @After
    public void tearDown() {
        broadcasts.stop();
    }

    private void run(Intent intent) {
        Robolectric.buildIntentService(Audio457496_PlaylistManager.class, intent).create().handleIntent();
    }

    private Intent expandIntent(String fileName, boolean saveAfterExpanding) {
        return Audio457496_PlaylistManager.createExpandIntent(app, fileName, R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, saveAfterExpanding);
    }

    private String statusOf(String action) {
        return broadcasts.last(action).getStringExtra(Audio457496_PlaylistManager.EXTRA_STATUS);
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadedBack() {
        Playlist source = new Playlist("pl-7", "Lessons");
        source.author = "Dorvavex";
        Audio457496_PlaylistManager.setCurrentPlaylist(source);

        run(expandIntent("lessons.pl", true));
        assertNotNull(broadcasts.last(Audio457496_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED));
        assertNotNull(broadcasts.last(Audio457496_PlaylistManager.BROADCAST_PLAYLIST_SAVED));
        Playlist current = Audio457496_PlaylistManager.getCurrentPlaylist();
        assertEquals("pl-7", current.id);
        assertEquals("Dorvavex", current.author);
        assertEquals(3, current.tracks.size());
        assertEquals("lesson_2.mp3", current.tracks.get(2).file);
        assertEquals("The second lesson", current.tracks.get(2).description);
        assertSame(current, AudioService.playlist);


        Audio457496_PlaylistManager.setCurrentPlaylist(null);
        run(Audio457496_PlaylistManager.createLoadIntent(app, "lessons.pl"));
        assertNotNull(broadcasts.last(Audio457496_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
        Playlist read = Audio457496_PlaylistManager.getCurrentPlaylist();
        assertEquals("pl-7", read.id);
        assertEquals("Lessons", read.title);
        assertEquals(3, read.tracks.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(current.tracks.get(i).file, read.tracks.get(i).file);
            assertEquals(current.tracks.get(i).title, read.tracks.get(i).title);
            assertEquals(current.tracks.get(i).type, read.tracks.get(i).type);
        }
        assertEquals(PlaylistStatus.FRESH, Audio457496_PlaylistManager.readStoredStatus(app));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        run(Audio457496_PlaylistManager.createLoadIntent(app, "missing.pl"));
        assertEquals("NOT_FOUND", statusOf(Audio457496_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio457496_PlaylistManager.readStoredStatus(app));
        assertFalse(Audio457496_PlaylistManager.isLoadingOrExpanding(app));

        Audio457496_PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
        run(Audio457496_PlaylistManager.createSaveIntent(app, "old.pl"));
        Thread.sleep(20);
        run(Audio457496_PlaylistManager.createLoadIntent(app, "old.pl")
                .putExtra("com.dorvavex.ssshaifai.PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", statusOf(Audio457496_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED));
    }

    @Test
    public void errorsAreBroadcast() {
        run(Audio457496_PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", statusOf(ERROR));

        run(expandIntent(null, false));
        assertEquals("ERROR_EXPANDING", statusOf(ERROR));

        Audio457496_PlaylistManager.setCurrentPlaylist(new Playlist("pl", "Playlist"));
        run(Audio457496_PlaylistManager.createSaveIntent(app, ""));
        assertEquals("ERROR_SAVING", statusOf(ERROR));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio457496_PlaylistManager.readStoredStatus(app));
    }

    @Test
    public void loadAfterCancelReportsCancelled() {
        Audio457496_PlaylistManager.setCurrentPlaylist(new Playlist("pl", "Playlist"));
        run(Audio457496_PlaylistManager.createSaveIntent(app, "saved.pl"));

        IntentServiceController<Audio457496_PlaylistManager> manager = Robolectric.buildIntentService(
                Audio457496_PlaylistManager.class, Audio457496_PlaylistManager.createLoadIntent(app, "saved.pl")).create();
        manager.get().onStartCommand(Audio457496_PlaylistManager.createCancelIntent(app), 0, 1);
        manager.handleIntent();
        assertEquals("CANCELLED_LOADING", statusOf(ERROR));
        assertNull(broadcasts.last(Audio457496_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
    }
}
