package com.dorvavex.ssshaifai;

/**
 * Stand-in for the app's playback side, which is not part of this project:
 * it only keeps the playlist that the playlist manager hands it.
 */
public class AudioService {
    /**
     * Volatile, so a playlist set on a service's worker thread is seen by other threads. Each call
     * replaces it.
     */
    static volatile Playlist playlist;

    static void playlistLoaded(Playlist pl) {
        playlist = pl;
    }

    static void playlistExpanded(Playlist pl) {
        playlist = pl;
    }
}
