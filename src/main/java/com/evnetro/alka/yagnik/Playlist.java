/*
 * Holds a playlist plus two builders that fill one: PlaylistLoader parses or writes the JSON app
 * file and keeps the save time, and PlaylistExpander assembles tracks from parallel arrays. Both
 * keep a volatile state that another thread may set to CANCELLED; the work checks it between steps
 * and moves to LOADED or DONE only when no cancel has arrived. The Playlist(PlaylistLoader,
 * Context) constructor copies out of a loader that holds a playlist: one built from a playlist, or
 * one whose load parsed a file.
 */
package com.evnetro.alka.yagnik;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, the details, options, settings and extras strings that go with it,
 * and its tracks. It is stored as a JSON app file.
 */
final class Playlist {
    String id;
    String name;
    String details;
    String options;
    String settings;
    String extras;
    final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The playlist that the loader read or holds.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // loader.playlist stays null for a no-argument loader until a load parses a file, so
        // copying from one that failed or was cancelled before parsing throws
        // NullPointerException.
        this(loader.playlist.id, loader.playlist.name);
        this.details = loader.playlist.details;
        this.options = loader.playlist.options;
        this.settings = loader.playlist.settings;
        this.extras = loader.playlist.extras;
        // The list is copied, so later additions to either playlist stay separate; the Track
        // objects, whose fields are all final, are shared.
        this.tracks.addAll(loader.playlist.tracks);
    }

    static final class Track {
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

    /**
     * Loads a playlist from an app file, or saves one to it with the save time as its timestamp.
     */
    static final class PlaylistLoader {
        enum LoadState { PENDING, RUNNING, LOADED, FAILED, CANCELLED }

        volatile LoadState loadState = LoadState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return this.loadState == LoadState.CANCELLED;
        }

        /**
         * Reads the file; a file that is not a playlist leaves the state FAILED.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        void load(Context context, String filename) throws IOException {
            // Only PENDING becomes RUNNING; a loader already CANCELLED keeps that state through
            // the read.
            if (this.loadState == LoadState.PENDING) {
                this.loadState = LoadState.RUNNING;
            }
            // A missing file throws FileNotFoundException from openFileInput here and leaves the
            // state RUNNING; readText closes the stream. Cancellation is checked only after the
            // whole file is read.
            final String text = AudioCacheLoader.readText(context.openFileInput(filename));
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(text);
                // id, tracks and timestamp are required: getString, getJSONArray and getLong throw
                // JSONException, which sets FAILED; the other fields default to null.
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                loaded.details = json.optString("details", null);
                loaded.options = json.optString("options", null);
                loaded.settings = json.optString("settings", null);
                loaded.extras = json.optString("extras", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int indx = 0; indx < tracks.length(); indx++) {
                    final JSONObject track = tracks.getJSONObject(indx);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // timestamp and playlist are assigned only after every track has parsed, so a
                // failed parse leaves both as they were.
                this.timestamp = json.getLong("timestamp");
                this.playlist = loaded;
                // A cancel that arrived during parsing stays CANCELLED, although the parsed
                // playlist has already been stored.
                if (!isCancelled()) {
                    this.loadState = LoadState.LOADED;
                }
            } catch (JSONException e) {
                this.loadState = LoadState.FAILED;
            }
        }

        void save(Context context, String filename) throws IOException {
            // The timestamp is set before the JSON is built, so it changes even when building or
            // writing then fails.
            this.timestamp = System.currentTimeMillis();
            final JSONObject json = new JSONObject();
            try {
                // org.json leaves out a key whose value is null, and load reads absent optional
                // fields back as null, so null fields come back null after a save and load.
                json.put("id", this.playlist.id).put("name", this.playlist.name)
                        .put("details", this.playlist.details).put("options", this.playlist.options)
                        .put("settings", this.playlist.settings).put("extras", this.playlist.extras)
                        .put("timestamp", this.timestamp);
                final JSONArray tracks = new JSONArray();
                for (Track track : this.playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Builds a playlist with the given id and name from the track arrays of the player screen.
     */
    static final class PlaylistExpander {
        enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        volatile ExpandState expandState = ExpandState.PENDING;
        String details;
        String options;
        String settings;
        String extras;
        private final Playlist playlist;

        PlaylistExpander(String id, String name) {
            this.playlist = new Playlist(id, name);
        }

        /**
         * Adds one track for each file, with the title, description and type at the same index;
         * stops when cancelled.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (this.expandState == ExpandState.PENDING) {
                this.expandState = ExpandState.RUNNING;
            }
            // files sets the count, so every other array needs at least as many entries. A cancel
            // is checked before each track and keeps the tracks added so far.
            for (int indx = 0; indx < files.length && !isCancelled(); indx++) {
                this.playlist.tracks.add(new Track(files[indx], titles[indx], descriptions[indx], trackTypes[indx]));
            }
            return this;
        }

        /**
         * Each call copies the four strings into, and returns, the same Playlist instance.
         */
        Playlist build() {
            this.playlist.details = this.details;
            this.playlist.options = this.options;
            this.playlist.settings = this.settings;
            this.playlist.extras = this.extras;
            if (!isCancelled()) {
                this.expandState = ExpandState.DONE;
            }
            return this.playlist;
        }

        void cancel() {
            this.expandState = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return this.expandState == ExpandState.CANCELLED;
        }
    }
}
