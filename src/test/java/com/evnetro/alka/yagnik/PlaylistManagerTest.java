/*
 * Drives the playlist service through the same intents an app would send and checks what comes
 * back. Each test writes playlist JSON into the app's private files, hands an intent straight to
 * onStartCommand, and then runs every looper so that the work and the local broadcasts it sends
 * can finish. After that it reads three things: the short name of the last broadcast, the status
 * that PlaylistManager keeps in shared preferences, and the static current playlist. That current
 * playlist outlives a single test, so setUp clears it first.
 */
package com.evnetro.alka.yagnik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The timestamp is filled in with String.format: the current time for a fresh file, or 1000 ms
     * for one that counts as stale. The file holds exactly one track.
     */
    private static final String PLAYLIST = "{\"id\":\"p1\",\"name\":\"Mix\",\"details\":\"d\",\"options\":\"o\","
            + "\"settings\":\"s\",\"extras\":\"e\",\"timestamp\":%d,"
            + "\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"first\",\"type\":\"audio\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp, in the order the broadcasts arrive; send()
     * empties it before each command.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        // The current playlist is static on PlaylistManager, so without this a playlist loaded in
        // one test would still be current in the next.
        PlaylistManager.setCurrentPlaylist(null);
        // Stamped with the current time, so the age checks treat mix.json as fresh.
        write("mix.json", String.format(PLAYLIST, System.currentTimeMillis()));
        final IntentFilter filter = new IntentFilter();
        // Full action names have the form prefix + "broadcast." + NAME; send() cuts off everything
        // up to the last dot, so tests compare only NAME.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_SAVED", "ERROR", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager hands broadcasts out through the main looper, which is why send()
        // idles that looper before it reads this list.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // create() runs onCreate only; the tests call onStartCommand themselves instead of
        // starting the service.
        manager = Robolectric.buildService(PlaylistManager.class).create().get();
    }

    /**
     * Writes into the app's private files, where the load tests expect the manager to find a file
     * by its bare name.
     */
    private void write(String filename, String text) throws Exception {
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Hands the manager an intent and returns the name of the last broadcast that followed. */
    private String send(Intent intent) {
        // Clearing first makes sure the last entry read below belongs to this command.
        broadcasts.clear();
        manager.onStartCommand(intent, 0, 1);
        // The manager may do its work on another looper, so all of them are drained before the
        // main looper delivers the broadcasts.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the command produced no broadcast. For example, prefix +
        // "broadcast.PLAYLIST_LOADED" gives "PLAYLIST_LOADED".
        final String action = broadcasts.get(broadcasts.size() - 1).getAction();
        return action.substring(action.lastIndexOf('.') + 1);
    }

    private Intent action(String name, String filename) {
        return new Intent(PlaylistManager.getActionPrefix() + "action." + name)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent expand(String filename) {
        // Two framework string arrays feed the expansion: imProtocols for files and types,
        // phoneTypes for titles and descriptions. The expand test reads the same arrays back to
        // work out the tracks it expects.
        return action("EXPAND", filename)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.imProtocols)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.phoneTypes)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.phoneTypes)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.imProtocols);
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(app);
    }

    private Playlist current() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void loadOfASavedPlaylistMakesItCurrent() {
        assertEquals("PLAYLIST_LOADED", send(PlaylistManager.createLoadIntent(app, "mix.json")));
        // The first broadcast after the clear in send() carries the id of the playlist that was
        // loaded.
        assertEquals("p1", broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Mix", current().name);
        assertEquals("first", current().tracks.get(0).description);
    }

    @Test
    public void loadRefusesStaleMissingAndBrokenFiles() throws Exception {
        // A timestamp of 1000 ms is far older than the 60000 ms maximum age, so the file is
        // refused with status STALE.
        write("old.json", String.format(PLAYLIST, 1000L));
        assertEquals("PLAYLIST_NOT_LOADED", send(action("LOAD", "old.json")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L)));
        assertEquals(PlaylistStatus.STALE, status());

        assertEquals("PLAYLIST_NOT_LOADED", send(action("LOAD", "absent.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // A JSON array where an object is expected is refused as well; the test checks only the
        // broadcast here, not the status.
        write("broken.json", "[\"not a playlist\"]");
        assertEquals("PLAYLIST_NOT_LOADED", send(action("LOAD", "broken.json")));

        // An empty filename is an error rather than a refusal. The current playlist stays null
        // because setUp cleared it and none of these loads succeeded.
        assertEquals("ERROR", send(action("LOAD", "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertEquals(null, current());
    }

    @Test
    public void saveWritesTheCurrentPlaylistForALaterLoad() {
        // Saving with no current playlist fails, because there is nothing to write.
        assertEquals("ERROR", send(action("SAVE", "copy.json")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        send(PlaylistManager.createLoadIntent(app, "mix.json"));
        assertEquals("PLAYLIST_SAVED", send(action("SAVE", "copy.json")));
        assertEquals(PlaylistStatus.SAVED, status());
        // Clearing the playlist means the values checked after loading copy.json can only have
        // come from the saved file.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", send(PlaylistManager.createLoadIntent(app, "copy.json")));
        assertEquals("e", current().extras);
        assertEquals("a.mp3", current().tracks.get(0).file);
    }

    @Test
    public void expandBuildsTheTracksFromTheArrays() {
        // Expanding with no playlist loaded fails in the same way that saving does.
        assertEquals("ERROR", send(expand(null)));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        send(PlaylistManager.createLoadIntent(app, "mix.json"));
        final Playlist loaded = current();
        assertEquals("PLAYLIST_EXPANDED", send(expand(null)));
        assertEquals(PlaylistStatus.EXPANDED, status());
        final Playlist expanded = current();
        // Expanding builds a new Playlist object, makes it current and also hands it to
        // AudioService.playlist.
        assertNotSame(loaded, expanded);
        assertSame(expanded, AudioService.playlist);
        final String[] titles = app.getResources().getStringArray(android.R.array.phoneTypes);
        final String[] files = app.getResources().getStringArray(android.R.array.imProtocols);
        // There is one track per entry of the files array, and these replace the single track that
        // mix.json held.
        assertEquals(files.length, expanded.tracks.size());
        final Playlist.Track track = expanded.tracks.get(1);
        // For track 1, the file and type come from imProtocols[1], and the title and description
        // both come from phoneTypes[1].
        assertEquals(String.join(" ", files[1], titles[1], titles[1], files[1]),
                String.join(" ", track.file, track.title, track.description, track.type));
        // The header fields of the loaded playlist are carried over unchanged.
        assertEquals("p1 Mix d o s e", String.join(" ", expanded.id, expanded.name, expanded.details,
                expanded.options, expanded.settings, expanded.extras));

        // When EXTRA_SAVE_AFTER_EXPANDING is set, the last broadcast is PLAYLIST_SAVED and the
        // file appears under the given name.
        assertEquals("PLAYLIST_SAVED", send(expand("expanded.json")
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)));
        assertTrue(app.getFileStreamPath("expanded.json").exists());
    }

    @Test
    public void cancelTurnsALoadOrExpandIntoAnError() {
        send(PlaylistManager.createLoadIntent(app, "mix.json"));
        // This is sent without idling the loopers, so no broadcast is read for it. The cancel
        // still takes effect: both of the commands that follow end in ERROR.
        manager.onStartCommand(action("CANCEL", null), 0, 2);

        assertEquals("ERROR", send(PlaylistManager.createLoadIntent(app, "mix.json")));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertEquals("ERROR", send(expand(null)));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void busyChecksFollowTheWrittenStatus() {
        // Each row reads: status, isLoading, isSaving, isExpanding. EXPANDING counts as all three,
        // SAVING counts only as saving, and LOADING counts only as loading.
        final String[] expected = {"LOADING true false false", "EXPANDING true true true", "SAVING false true false",
                "FRESH false false false"};
        for (String row : expected) {
            // Writes the STATUS value into the preferences file that the static checks read;
            // commit() writes at once, so the checks below see the new value.
            app.getSharedPreferences("com.evnetro.alka.yagnik.Audioplayer_1605120908_69403f96aa.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", row.split(" ")[0]).commit();
            assertEquals(row, row.split(" ")[0] + " "
                    + PlaylistManager.isLoading(app) + " "
                    + PlaylistManager.isSaving(app) + " "
                    + PlaylistManager.isExpanding(app));
        }
    }
}
