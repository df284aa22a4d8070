/*
 * Loads, expands and saves playlists on an IntentService worker thread and reports each outcome as
 * a local broadcast. Every step writes a PlaylistStatus to SharedPreferences, and readStatus,
 * isLoading and isSaving read it back. A load reads a file through Playlist.PlaylistLoader and may
 * reject it as stale. An expand builds a new playlist from string-array resources around
 * currentPlaylist and can then save it. A save writes currentPlaylist to a file. Cancel requests
 * are handled in onStartCommand on the main thread, which sets flags that the running worker
 * checks afterwards. The static currentPlaylist is replaced when a load or expand broadcast is
 * sent.
 */
package com.evnetro.alka.yagnik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
    private static final String EXTRA_PREFIX = "com.evnetro.alka.yagnik.PlaylistManager.";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String ACTION_PREFIX = "com.evnetro.alka.yagnik.Audioplayer_1605120908_69403f96aa.PlaylistManager.";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Used when a load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.evnetro.alka.yagnik.Audioplayer_1605120908_69403f96aa.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Static, so it outlives the service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;
    /**
     * volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written. Error and not-loaded broadcasts copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Sets max age to 0, which turns off the staleness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        final Intent loadIntent =
                new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing, failed or the load was
     * cancelled. A cancelled load sets no status here; onHandleIntent handles that case.
     */
    private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistLoader();
        try {
            final long timestamp = System.currentTimeMillis();
            this.playlistLoader.load(this, playlistFilename);
            if (!this.playlistLoader.isCancelled() &&
                    (this.playlistLoader.loadState != Playlist.PlaylistLoader.LoadState.FAILED)) {
                // Age of the stored data relative to the start of this load. For example, with max
                // age 86,400,000 ms, a file stamped 90,000,000 ms earlier is STALE. A negative
                // age, meaning a timestamp in the future, also counts as STALE.
                final long playlistAge = timestamp - this.playlistLoader.timestamp;
                if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(this.playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before any broadcast is sent.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (this.playlistLoader.loadState == Playlist.PlaylistLoader.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
     * in a save.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * A null playlist or a null or empty filename skips the write and reports ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        boolean errorSaving = false;

        if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
            errorSaving = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the current loader. Because status is SAVING, onDestroy leaves this loader
            // alone while it writes.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                this.playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(playlistFilename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorSaving = true;
            }
        }
        if (errorSaving) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistFilename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks a pending or running load as cancelled and cancels a pending or running expand. A
     * loader is left alone while status is SAVING.
     */
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null)) {
            if ((this.playlistLoader.loadState == Playlist.PlaylistLoader.LoadState.PENDING) ||
                    (this.playlistLoader.loadState == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                this.playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((this.playlistExpander != null) &&
                ((this.playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.PENDING) ||
                        (this.playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING))) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService runs one intent at a time on its worker thread, so load, expand and save never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handle load
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename is an immediate ERROR_LOADING.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Any cancel flag set during the load turns the outcome into
                    // CANCELLED_LOADING, overriding whatever status loadPlaylist wrote.
                    if (!cancelled && ((this.playlistLoader == null) || !this.playlistLoader.isCancelled()) &&
                            ((this.playlistExpander == null) || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            this.broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // EXTRA_STATUS tells receivers whether the playlist was STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            this.broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
            } else {
                // Handle expand
                if (ACTION_EXPAND.equals(action)) {
                    this.setStatus(PlaylistStatus.EXPANDING);
                    final Playlist playlist = currentPlaylist;
                    // Kept so error broadcasts can name the playlist that failed to expand.
                    String originalPlaylistId = (playlist == null) ? null : playlist.id;
                    if (playlist == null) {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                    } else {
                        Playlist expandedPlaylist = null;
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                        // Only an empty filename turns the save off. A null filename with the flag
                        // set still reaches savePlaylist, which then reports ERROR_SAVING.
                        final boolean saveAfterExpanding =
                                (!"".equals(playlistFilename)) &&
                                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        // Checked before any resources are read, so a cancel that arrives earlier
                        // ends the expand without doing work.
                        if (this.cancelled) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, originalPlaylistId);
                            return;
                        } else {
                            final Resources res = this.getResources();
                            if (res != null) {
                                this.playlistExpander =
                                        new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the current playlist's details,
                                // options, settings and extras.
                                this.playlistExpander.details = playlist.details;
                                this.playlistExpander.options = playlist.options;
                                this.playlistExpander.settings = playlist.settings;
                                this.playlistExpander.extras = playlist.extras;
                                expandedPlaylist =
                                        this.playlistExpander.addTracks(files, titles, descriptions,
                                                trackTypes).build();
                            }
                        }
                        // Starts true and is cleared only when a playlist was built, so a null
                        // Resources object also ends in ERROR_EXPANDING.
                        boolean errorExpanding = true;
                        if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            this.broadcastError(null, originalPlaylistId);
                            return;
                        } else if (expandedPlaylist != null) {
                            errorExpanding = false;
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // The listener receives the expanded playlist.
                            // broadcastPlaylistExpanded then replaces currentPlaylist with it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            this.broadcastPlaylistExpanded(expandedPlaylist);
                            // savePlaylist then moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFilename);
                                return;
                            }
                        }
                        if (errorExpanding) {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // Handle save
                    if (ACTION_SAVE.equals(action)) {
                        // Saves currentPlaylist, which a load or expand must have set first.
                        // Otherwise savePlaylist reports ERROR_SAVING.
                        this.setStatus(PlaylistStatus.SAVING);
                        final Playlist playlist = currentPlaylist;
                        final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                        this.savePlaylist(playlist, playlistFilename);
                    } else if (ACTION_CANCEL.equals(action)) {
                        // Cancellation is handled in onStartCommand
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while a job is
     * still running instead of waiting behind it. The cancel intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Updates both the field used in broadcasts and the stored copy that other components read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs =
                getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String loadedFilename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
        // new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, loadedFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String savedFilename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, savedFilename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Here the expanded playlist replaces the original one as currentPlaylist before receivers
        // are notified.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The filename and playlist id extras are added only when non-null. Load errors pass a
     * filename, and expand errors pass an id.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

}
