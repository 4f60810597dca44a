/*
 * Holds a playlist's details and tracks, with two helpers that fill one. PlaylistStore writes a
 * playlist and a timestamp to a data stream and reads them back from an app file. PlaylistExpander
 * builds the track list from parallel arrays and hands out a copy. Both keep a volatile state, and
 * their loops stop early once it is CANCELLED.
 */
package com.dorvavex.ssshaifai;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {
    String id;
    String title;
    String description;
    String author;
    String category;
    String language;
    final List<Track> tracks = new ArrayList<>();

    /**
     * A track of a playlist.
     */
    public static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    // Copies the details and tracks of another playlist.
    Playlist(Playlist other) {
        this(other.id, other.title);
        description = other.description;
        author = other.author;
        category = other.category;
        language = other.language;
        // Only the list is new; the Track objects, whose fields are all final, are shared.
        tracks.addAll(other.tracks);
    }

    /**
     * Creates the Playlist that a store has loaded.
     */
    Playlist(PlaylistStore store, Context context) {
        // store.playlist must already be set, by load or by the one-argument constructor; if it is
        // null, reading other.id throws NullPointerException.
        this(store.playlist);
    }

    /**
     * Writes a Playlist, with the time it was written, and reads it back from the app's files.
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED written by another thread is seen by the loop in load; load
         * itself sets RUNNING, then FAILED or DONE.
         */
        volatile StoreState state = StoreState.PENDING;
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist pl) {
            playlist = pl;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Reads what {@link #write} wrote to the file; a missing file throws FileNotFoundException.
         */
        void load(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read becomes the id
                // and the second the title, matching write.
                Playlist pl = new Playlist(in.readUTF(), in.readUTF());
                pl.description = in.readUTF();
                pl.author = in.readUTF();
                pl.category = in.readUTF();
                pl.language = in.readUTF();
                int count = in.readInt();
                // A cancel ends the loop early; the tracks read so far are still assigned to
                // playlist, and state stays CANCELLED rather than DONE.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    pl.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = pl;
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = StoreState.DONE;
            }
        }

        /**
         * Layout is a long timestamp, six strings, a track count, then four strings per track; the
         * caller owns and closes out.
         */
        void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            writeStrings(out, playlist.id, playlist.title, playlist.description,
                    playlist.author, playlist.category, playlist.language);
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeStrings(out, track.file, track.title, track.description, track.type);
            }
        }

        private static void writeStrings(DataOutputStream out, String... values) throws IOException {
            for (String value : values) {
                // Null becomes "", so a null author is read back by load as "".
                out.writeUTF(value == null ? "" : value);
            }
        }
    }

    /**
     * Expands a Playlist into its tracks from the arrays of files, titles, descriptions and track types.
     */
    public static class PlaylistExpander extends Playlist {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpandState state = ExpandState.PENDING;

        PlaylistExpander(String id, String title) {
            super(id, title);
        }

        // One track per file.
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpandState.RUNNING;
            // Cleared first so that a second expand replaces the tracks instead of adding to them.
            tracks.clear();
            // titles, descriptions and trackTypes must be at least as long as files, or
            // ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return this;
        }

        Playlist toPlaylist() {
            // A copy with its own list, so a later expand here leaves a playlist already handed
            // out unchanged.
            return new Playlist(this);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
