/*
 * Drives AudioCacheService under Robolectric against a loopback HTTP server. A test hands the
 * service an action intent, then settle() idles the loopers and runs the services it started, such
 * as the downloader, loader, saver and updater, so their replies arrive before the assertions. A
 * local receiver records every AudioCache broadcast and, on each downloader PROGRESS broadcast,
 * keeps the download notification. The tests cover downloading, refused answers, deleting, saving,
 * loading and switching files, downloads finishing for a file that is no longer current, the bound
 * API and eviction past capacity.
 */
package com.evnetro.alka.yagnik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.evnetro.alka.yagnik.extra.";
    private static final String BROADCAST = "com.evnetro.alka.yagnik.AudioCache.broadcast.";
    /**
     * 20000 bytes spans several 8192-byte reads; setUp fills each byte with its index cast to a
     * byte, so a misplaced chunk fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Notification progress;
    private HttpServer server;
    private String base;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int indx = 0; indx < AUDIO.length; indx++) {
            AUDIO[indx] = (byte) indx;
        }
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Paths starting with /audio get audio/mpeg and AUDIO; every other path gets text/html
            // with the 4-byte "<p/>". So /page.mp3 is a 200 text/html answer, and
            // /missing/audio.mp3 is a 404 with text/html.
            final boolean audio = path.startsWith("/audio");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            // A fixed length sets Content-Length, so the downloader's total matches the body and
            // its last read sends a progress broadcast at 20000 bytes.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, audio ? AUDIO.length : 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio ? AUDIO : "<p/>".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Any AsyncTask's background work runs on the calling thread, so it finishes within the
        // test's own calls.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        final IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + action);
        }
        // PROGRESS carries the downloader's prefix, not the AudioCache one, so the receiver sends
        // it to the notification branch.
        filter.addAction("com.evnetro.alka.yagnik.FileDownloader.broadcast.PROGRESS");
        // Every broadcast carries CATEGORY_DEFAULT, and an intent matches only if the filter lists
        // all its categories, so without this nothing would be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().startsWith(BROADCAST)) {
                    broadcasts.add(intent);
                } else {
                    // Read as each progress broadcast arrives, so it holds the notification as of
                    // the latest progress step.
                    progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Hands the service an intent with the given action, as the app does, and runs what follows. */
    private void send(String action, String... extras) throws Exception {
        // Extras come as name/value pairs, each name prefixed: send("DOWNLOAD", "FROM_URI", uri)
        // sets EXTRA + "FROM_URI". Only string extras can be passed this way.
        final Intent intent = new Intent("com.evnetro.alka.yagnik.AudioCache.action." + action);
        for (int indx = 0; indx < extras.length; indx += 2) {
            intent.putExtra(EXTRA + extras[indx], extras[indx + 1]);
        }
        // Called on the already-created instance, so the test and the command share one service
        // and its cache.
        service.onStartCommand(intent, 0, 1);
        settle();
    }

    /** Runs every service started on the way with its own intent, and every looper, as the system would. */
    @SuppressWarnings("unchecked")
    private void settle() throws Exception {
        // Each round idles every looper, then starts at most one queued service as a fresh
        // instance with its own intent; 20 rounds leave room for chains in which one started
        // service leads to further broadcasts or starts.
        for (int round = 0; round < 20; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            final Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                Robolectric.buildService((Class<? extends Service>) Class.forName(
                        started.getComponent().getClassName()), started).create().startCommand(0, 1);
            }
        }
    }

    private List<String> actions() {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Status changes are dropped and the prefix stripped, so tests compare only the
            // outcome actions, such as "DOWNLOADED".
            if (!intent.getAction().endsWith("STATUS_CHANGE")) {
                actions.add(intent.getAction().substring(BROADCAST.length()));
            }
        }
        return actions;
    }

    private File cachedFile(String uri, String name) throws Exception {
        // The item is marked downloaded with a real file at its path, so it counts as cached
        // without a download; mkdirs creates the music folder if the sandbox lacks it.
        service.cache.setFilename(uri, name);
        service.setItemFlag(uri, true);
        final File file = new File(service.getItemPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        final String uri = base + "/audio/song.mp3";
        send("DOWNLOAD", "FROM_URI", uri);

        final File file = new File(service.getItemPath(uri));
        assertEquals(service.getCacheFolder(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // PROGRESS never shows here, since it has the downloader's prefix.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), actions());
        // The last kept notification shows all 20000 bytes because Content-Length matched the
        // body.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedFileOrWithoutNetworkFetchesNothing() throws Exception {
        final String uri = base + "/audio/cached.mp3";
        cachedFile(uri, "cached.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        // No download started, so the status keeps its initial READY.
        assertEquals(List.of("ALREADY_IN_CACHE"), actions());
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);

        final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, download returns false and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/audio/other.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.isDownloaded(base + "/audio/other.mp3"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        send("DOWNLOAD", "FROM_URI", base + "/audio/other.mp3");
        assertTrue(service.isDownloaded(base + "/audio/other.mp3"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedAnswersLeaveNoFileAndAnError() throws Exception {
        // One answer is refused for its text/html type, the other for its 404 status; the error
        // message names the one that applies.
        for (String uri : new String[] {base + "/page.mp3", base + "/missing/audio.mp3"}) {
            broadcasts.clear();
            send("DOWNLOAD", "FROM_URI", uri);

            assertFalse(new File(service.getItemPath(uri)).exists());
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
            final String message = broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE");
            assertTrue(message, message.contains(uri.contains("missing") ? "404" : "text/html"));
        }
    }

    @Test
    public void deleteRemovesTheFileOrResetsAnItemWhoseFileIsGone() throws Exception {
        final String uri = base + "/audio/delete.mp3";
        final File file = cachedFile(uri, "delete.mp3");
        send("DELETE", "FROM_URI", uri);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(List.of("DELETED"), actions());
        assertEquals(file.getPath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "TO_PATH"));

        final String gone = base + "/audio/gone.mp3";
        // The file vanishes behind the service's back; deleting then only resets the item to READY
        // and not cached, with no DELETED broadcast.
        cachedFile(gone, "gone.mp3").delete();
        service.setItemStatus(gone, CacheItem.Status.ERROR);
        broadcasts.clear();
        send("DELETE", "FROM_URI", gone);
        assertFalse(service.isCached(gone));
        assertEquals(CacheItem.Status.READY, service.getItem(gone).status);
        assertEquals(List.of(), actions());
    }

    @Test
    public void saveWritesTheCacheOnlyIfChangedWhenAsked() throws Exception {
        // ONLY_IF_CHANGED is a boolean, which send cannot pass, so the intent is built here; with
        // nothing changed, no file is written.
        service.onStartCommand(new Intent("com.evnetro.alka.yagnik.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "unchanged.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        settle();
        assertFalse(app.getFileStreamPath("unchanged.json").exists());

        service.setItemPriority(base + "/audio/a.mp3", 5);
        send("SAVE_CACHE", "FILENAME", "saved.json");
        assertEquals(List.of("SAVED"), actions());
        final AudioCacheMap saved = AudioCacheLoader.read(app.getFileStreamPath("saved.json"));
        assertEquals(5, saved.getItem(base + "/audio/a.mp3").priority);
    }

    @Test
    public void switchingLoadsReloadsAndSurvivesAMissingFile() throws Exception {
        try (FileOutputStream out = app.openFileOutput("switch.json", Context.MODE_PRIVATE)) {
            out.write("[{\"uri\":\"u1\",\"filename\":\"u1.mp3\",\"downloaded\":true,\"priority\":3}]"
                    .getBytes(StandardCharsets.UTF_8));
        }
        // The binder's service is the same instance as the test's, so bound and service share one
        // cache.
        final AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        bound.switchCurrentFile("switch.json", false);
        settle();
        assertEquals(List.of("LOADED"), actions());
        assertTrue(bound.isCached("u1"));
        assertEquals(3, bound.getItem("u1").priority);

        // u2 exists only in memory; after LOAD_CACHE both u1 from the file and u2 remain.
        bound.setItemPriority("u2", 7);
        send("LOAD_CACHE");
        assertEquals(List.of("LOADED", "LOADED"), actions());
        assertTrue(bound.isCached("u1"));
        assertEquals(7, bound.getItem("u2").priority);

        // Loading a nonexistent file yields ERROR as the third action, yet the switch still takes
        // effect: the next SAVE_CACHE without FILENAME writes missing.json.
        bound.switchCurrentFile("missing.json", false);
        settle();
        assertEquals("ERROR", actions().get(2));
        bound.setItemPriority("u3", 1);
        send("SAVE_CACHE");
        assertEquals(1, AudioCacheLoader.read(app.getFileStreamPath("missing.json")).getItem("u3").priority);
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        final String uri = base + "/audio/other-file.mp3";
        // first.json does not exist, so its load fails. The download is started while first.json
        // is current, and the switch to second.json happens before it runs. After the clear, the
        // actions are ERROR for second.json, then DOWNLOADED, then SAVED as the updater records
        // the file in first.json, not in the current map.
        service.switchCurrentFile("first.json", false);
        settle();
        service.download(uri);
        service.switchCurrentFile("second.json", false);
        broadcasts.clear();
        settle();

        assertEquals(List.of("ERROR", "DOWNLOADED", "SAVED"), actions());
        final AudioCacheMap first = AudioCacheLoader.read(app.getFileStreamPath("first.json"));
        assertTrue(first.isCached(uri));
        // The stored name is the last segment of the URI.
        assertEquals(new File(first.getPath(uri)).getName(), "other-file.mp3");
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void boundServiceReadsAndChangesTheCurrentMap() {
        final CacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, api);
        assertFalse(api.isDownloaded("u"));
        assertEquals("", api.getItemPath("u"));
        api.setItemStateWithPriority("u", 4, CacheItem.Status.QUEUED);
        api.setItemFlag("u", true);
        assertTrue(api.isDownloaded("u"));
        assertTrue(api.isCached("u"));
        assertEquals(4, api.getItem("u").priority);
        assertEquals(CacheItem.Status.QUEUED, service.cache.getItem("u").status);
    }

    @Test
    public void cachePastItsCapacityDropsTheLeastRecentlyUsedItem() throws Exception {
        // The capacity-2 map is registered first, so the switch to small.json uses it.
        AudioCacheService.registerMap("small.json", new AudioCacheMap(2, null));
        service.switchCurrentFile("small.json", false);
        final File oldest = cachedFile("u1", "u1.mp3");
        final File second = cachedFile("u2", "u2.mp3");
        // The map keeps access order, so reading u1 turns [u1, u2] into [u2, u1]. Adding u3 makes
        // three items, over the capacity of 2, so u2 is dropped and its file deleted.
        service.getItem("u1");
        service.setItemPriority("u3", 1);
        settle();

        assertTrue(oldest.exists());
        assertFalse(second.exists());
        assertFalse(service.isDownloaded("u2"));
        // The removal reports the dropped item as DELETED, with u2 as FROM_URI.
        assertEquals(List.of("DELETED"), actions());
        assertEquals("u2", broadcasts.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}
