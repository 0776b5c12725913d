/*
 * Drives the audio cache service against a local HTTP server and checks its states, its files and
 * the broadcasts it sends. Each test starts work through `onStartCommand`, then runs the queued
 * worker services through the host, or runs one worker directly on a thread to catch it mid-run.
 * `sent()` reads the broadcast log, which Robolectric keeps for the whole test, so the last entry
 * is always the newest result. The server's reply depends only on the request path: normal audio,
 * an HTML page, a 404 or a slow body.
 */
package com.belsanex.SurahAlFalaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the cache service's action names and broadcast names, for example CACHE +
     * "action.DOWNLOAD" and CACHE + "broadcast.DOWNLOADED".
     */
    private static final String CACHE = "com.belsanex.SurahAlFalaq.AudioCache.";
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    private AppHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, so `base` has to be built from the address the
        // server actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // "/page.mp3" is the only path served as text/html; every other path claims
            // audio/mpeg, including the 404.
            boolean audio = !path.equals("/page.mp3");
            exchange.getResponseHeaders().add("Content-Type", audio ? "audio/mpeg" : "text/html");
            // A length of 0 makes HttpServer send a chunked body of open length, so the client
            // can't know the size in advance.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // "/slow.mp3" sends 200 chunks of 1000 bytes with a 20 ms pause after each, about
                // 4 s in all, which leaves time to cancel it; other paths send one 1000-byte
                // chunk.
                for (int i = 0; i < (path.equals("/slow.mp3") ? 200 : 1); i++) {
                    out.write(new byte[1000]);
                    out.flush();
                    if (path.equals("/slow.mp3")) {
                        Thread.sleep(20);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host = new AppHost();
        // The service under test is the instance the host owns, so `runStarted()` runs the workers
        // that this same instance started.
        service = host.cache;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Start id 1 is passed on every call; the tests don't depend on start ids here.
     */
    private void start(String action, String uri) {
        service.onStartCommand(new Intent(CACHE + "action." + action)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri), 0, 1);
    }

    private void runStarted() throws Exception {
        host.runStartedServices();
    }

    /** The cache service's own broadcasts, by their last word. */
    private List<String> sent() {
        List<String> actions = new ArrayList<String>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().startsWith(CACHE + "broadcast.")) {
                // Keeps the text after the last dot, so "...AudioCache.broadcast.DOWNLOADED"
                // becomes "DOWNLOADED".
                actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    @Test
    public void downloadCachesTheFileOnceAndDeleteRemovesIt() throws Exception {
        String uri = base + "a.mp3";
        start("DOWNLOAD", uri);
        runStarted();
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isCached(uri));
        assertTrue(sent().contains("DOWNLOADED"));
        // No workers are run this time, so the ALREADY_IN_CACHE answer must come straight from
        // `onStartCommand` for a file already on disk.
        start("DOWNLOAD", uri);
        assertEquals("ALREADY_IN_CACHE", sent().get(sent().size() - 1));

        start("DELETE", uri);
        // The file goes off the UI thread; the result comes back on it.
        for (int i = 0; i < 100 && !sent().contains("DELETED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertEquals("DELETED", sent().get(sent().size() - 1));
        // Deleting removes only the file; the item stays known and goes back to READY.
        assertTrue(service.hasItem(uri));
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void htmlOrHttpErrorEndsInErrorWithoutAFile() throws Exception {
        // Both an HTML reply and an HTTP 404 must end in ERROR, leave no file at the cache path
        // and make ERROR the latest broadcast.
        for (String name : new String[] {"page.mp3", "missing.mp3"}) {
            start("DOWNLOAD", base + name);
            runStarted();
            assertEquals(CacheItem.CacheState.ERROR, service.getStatus(base + name));
            assertFalse(new File(service.getPath(base + name)).exists());
            assertEquals("ERROR", sent().get(sent().size() - 1));
        }
    }

    @Test
    public void cancellingARunningDownloadEndsIt() throws Exception {
        String uri = base + "slow.mp3";
        start("DOWNLOAD", uri);
        // The intent the cache service started for the downloader, taken off the queue so it can
        // be run by hand.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // `onHandleIntent` blocks while it reads the slow body, so it runs on its own thread and
        // this thread stays free to cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Waits up to about 2 s for the DOWNLOADING state, idling the main looper so the
        // downloader's progress can reach the service.
        for (int i = 0; i < 200 && service.getStatus(uri) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.cancelDownload(uri);
        // The cancel request that `cancelDownload` started goes to the running downloader's
        // `onStartCommand` with a new start id, so it arrives while `onHandleIntent` is still
        // busy.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        worker.join(5000);
        // Runs whatever the worker posted back before it ended, so the final state is in place
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void switchSavesThenLoadsAndTheLoadedMapStillReports() throws Exception {
        // Saves the still-empty cache to "first.dat" so that the switch below has a file to load.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE")
                .putExtra(AudioCacheService.EXTRA_FILENAME, "first.dat"), 0, 1);
        runStarted();
        service.switchCache("first.dat");
        runStarted();
        // Exactly two cache broadcasts so far: the save's SAVED and the load's LOADED.
        assertEquals(List.of("SAVED", "LOADED"), sent());
        // An item set in memory only; it should reach "first.dat" through the save that the next
        // switch does first.
        service.setItemSize("song", 42);
        service.setItemDownloaded("song", true);
        service.setItemStatus("song", CacheItem.CacheState.READY);
        // Switching saves the current cache first; the queued load starts when the save ends.
        service.switchCache("second.dat");
        runStarted();
        assertTrue(new File(app.getFilesDir(), "first.dat").exists());
        // "second.dat" was never written, so its load ends in ERROR right after the save's SAVED.
        assertEquals(List.of("SAVED", "ERROR"), sent().subList(sent().size() - 2, sent().size()));
        // A late reply for another name is dropped; the one in flight is taken.
        service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE")
                .putExtra(AudioCacheService.EXTRA_FILENAME, "first.dat"), 0, 3);
        // Held back and not run yet, so the stray reply below arrives while this load is in
        // flight.
        Intent load = shadowOf(app).getNextStartedService();
        // A loader ERROR for "other.dat"; the service must ignore it because it names a file other
        // than the one being loaded.
        app.sendBroadcast(new Intent("com.belsanex.SurahAlFalaq.AudioCacheLoader.broadcast.ERROR")
                .putExtra(AudioCacheService.EXTRA_FILENAME, "other.dat"));
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        loader.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("LOADED", sent().get(sent().size() - 1));
        // The item saved earlier comes back with its size, downloaded flag and state.
        assertEquals(42, service.getItem("song").size);
        assertTrue(service.isCached("song"));
        assertEquals(CacheItem.CacheState.READY, service.getStatus("song"));
        // Changing an item in the loaded map must still broadcast STATUS_CHANGE, so the loaded map
        // keeps reporting changes to the service.
        service.setItemStatus("song", CacheItem.CacheState.PLAYING);
        assertEquals("STATUS_CHANGE", sent().get(sent().size() - 1));
    }
}
