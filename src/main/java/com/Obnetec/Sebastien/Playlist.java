/*
 * Holds an immutable playlist (id, name, mode, options, flags, extras and ordered tracks) and two
 * builders for it. PlaylistStorage writes a playlist to a private properties file together with a
 * save timestamp, and reads it back. PlaylistExpander collects tracks from parallel string arrays
 * and builds a playlist from them. Both builders expose a volatile state that another thread may
 * set to CANCELLED, and their loops check it between tracks and stop early.
 */
package com.Obnetec.Sebastien;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/*
 A playlist: id, name, the settings that travel with it (mode, options, flags, extras) and its tracks.
 PlaylistStorage loads and saves it as a properties file in the app's private files, PlaylistExpander
 creates it from resource arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final int mode;
    public final int options;
    public final int flags;
    public final String extras;
    /**
     * An unmodifiable copy made in the constructor, in the order the tracks were read or expanded.
     */
    public final List<Track> tracks;

    //one playable entry of a playlist
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String name, int mode, int options, int flags, String extras, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.mode = mode;
        this.options = options;
        this.flags = flags;
        this.extras = extras;
        // Copying the list means later changes to the caller's list, such as further expand calls
        // on the same expander, do not reach this playlist.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    //creates the playlist that a storage has loaded
    public Playlist(PlaylistStorage storage, Context context) {
        // The storage must already hold a playlist, from a finished load or from its constructor,
        // or this throws NullPointerException.
        this(storage.playlist.id, storage.playlist.name, storage.playlist.mode, storage.playlist.options,
                storage.playlist.flags, storage.playlist.extras, storage.playlist.tracks);
    }

    //loads a playlist from, or saves it to, a file of the app
    public static class PlaylistStorage {
        public enum LoadState {PENDING, RUNNING, CANCELLED, FAILED, DONE}

        /**
         * Volatile so that a CANCELLED written on another thread is seen by the loop in load. The
         * owner writes CANCELLED straight into this field.
         */
        public volatile LoadState state = LoadState.PENDING;
        //time of the save that wrote the file
        public long timestamp;
        private Playlist playlist;

        public PlaylistStorage() {
        }

        public PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        //throws FileNotFoundException for a missing file, IOException for one that is not a playlist
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            Properties file = new Properties();
            try (FileInputStream in = context.openFileInput(filename)) {
                file.load(in);
                List<Track> tracks = new ArrayList<>();
                // Keys are numbered from 0: with tracks=2, the keys track.0.* and track.1.* are
                // read. A missing tracks value, or any other missing number, makes the parse throw
                // NumberFormatException.
                int count = Integer.parseInt(file.getProperty("tracks"));
                // A cancel stops the loop early, but the shorter playlist is still built below,
                // and the CANCELLED state tells callers to drop it.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    tracks.add(new Track(file.getProperty("track." + i + ".file"), file.getProperty("track." + i + ".title"),
                            file.getProperty("track." + i + ".description"), file.getProperty("track." + i + ".trackType")));
                }
                timestamp = Long.parseLong(file.getProperty("timestamp"));
                playlist = new Playlist(file.getProperty("id"), file.getProperty("name"), Integer.parseInt(file.getProperty("mode")),
                        Integer.parseInt(file.getProperty("options")), Integer.parseInt(file.getProperty("flags")),
                        file.getProperty("extras"), tracks);
            } catch (IOException | RuntimeException e) {
                state = LoadState.FAILED;
                // Runtime failures, such as a missing number, are wrapped as IOException.
                // IOExceptions, FileNotFoundException among them, are rethrown as they are, so
                // callers can tell a missing file apart from a bad one.
                throw e instanceof IOException ? (IOException) e : new IOException(filename + " is not a playlist", e);
            }
            // A cancel during loading leaves the state at CANCELLED instead of DONE.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // The timestamp is taken now and written into the file, so a later load reads back the
            // time of this save.
            timestamp = System.currentTimeMillis();
            Properties file = new Properties();
            file.setProperty("timestamp", Long.toString(timestamp));
            put(file, "id", playlist.id);
            put(file, "name", playlist.name);
            file.setProperty("mode", Integer.toString(playlist.mode));
            file.setProperty("options", Integer.toString(playlist.options));
            file.setProperty("flags", Integer.toString(playlist.flags));
            put(file, "extras", playlist.extras);
            // The count is written so that load knows how many numbered track keys to read.
            file.setProperty("tracks", Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i++) {
                Track track = playlist.tracks.get(i);
                put(file, "track." + i + ".file", track.file);
                put(file, "track." + i + ".title", track.title);
                put(file, "track." + i + ".description", track.description);
                put(file, "track." + i + ".trackType", track.trackType);
            }
            // MODE_PRIVATE replaces any existing file of that name. The state becomes DONE only
            // after store succeeds.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                file.store(out, null);
                state = LoadState.DONE;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        //a null value is left out, so that it loads back as null
        private static void put(Properties file, String key, String value) {
            if (value != null) {
                file.setProperty(key, value);
            }
        }
    }

    //builds a playlist from resource arrays, one track an entry
    public static class PlaylistExpander {
        public enum ExpandState {PENDING, RUNNING, CANCELLED, DONE}

        public volatile ExpandState state = ExpandState.PENDING;
        public int mode;
        public int options;
        public int flags;
        public String extras;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        //stops between entries once cancelled
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel that came before expand keeps CANCELLED rather than being overwritten by
            // RUNNING.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // titles, descriptions and trackTypes must be at least as long as files, or the
                // indexing throws ArrayIndexOutOfBoundsException. Repeated calls append to the
                // same track list.
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = ExpandState.DONE;
            }
            return this;
        }

        //the expanded playlist, or null when cancelled
        public Playlist build() {
            // mode, options, flags and extras are read at this point, so they must be set before
            // build runs.
            return isCancelled() ? null : new Playlist(id, name, mode, options, flags, extras, tracks);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
