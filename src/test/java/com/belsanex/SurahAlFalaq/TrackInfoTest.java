/*
 * Exercises three background jobs under Robolectric: the Shoutcast status-page fetcher against a
 * local HTTP server, the metadata task against tags registered on the shadowed retriever, and the
 * ringtone service against the app's assets. Async results are driven by await, which sleeps and
 * drains the main looper so that work posted back there reaches the test's callbacks. Each test
 * checks both the success path and the way the code reports failure: a status code, a null result
 * or an ERROR broadcast.
 */
package com.belsanex.SurahAlFalaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each round
     * so posted callbacks run; on timeout it returns quietly and the next assertion fails instead.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What a fetcher hands its callback: the info, and the failure status if any. */
    private static Object[] fetch(String url) throws InterruptedException {
        // Slot 0 holds the info and slot 1 the status; slot 1 stays null unless a failure is
        // reported.
        Object[] result = new Object[2];
        new ShoutcastInfoFetcher(new ShoutcastInfoFetcher.PlaylistCallback() {
            @Override
            public void onPlaylistResult(ShoutcastInfo info) {
                result[0] = info;
            }

            @Override
            public void onStatusChanged(String failedUrl, int status) {
                assertEquals(url, failedUrl);
                result[1] = status;
            }
        }).execute(url);
        // Waits on the info alone, so a failed fetch must still deliver an info object, or this
        // returns with slot 0 still null.
        await(() -> result[0] != null);
        return result;
    }

    @Test
    public void fetcherReadsTheStatusPageOrReportsItsFailure() throws Exception {
        // Held in a one-element array so the handler lambda serves whatever page the test swaps in
        // later. As asserted below, the first field is current listeners, the fifth unique
        // listeners, the sixth bitrate, and the rest, commas included, is the title.
        String[] page = {"<html><body>12,1,40,500,9,128,Surah Al-Falaq, verse 1</body></html>"};
        // Port 0 picks a free port, which is read back when the stream URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // A length of 0 sends a chunked body of any size.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page[0].getBytes("UTF-8"));
            }
        });
        server.start();
        // Only /7.html is served, so a successful fetch shows the fetcher turns this stream URL
        // into that page on the same host and port.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            Object[] result = fetch(stream);
            ShoutcastInfo info = (ShoutcastInfo) result[0];
            assertNull(result[1]);
            assertEquals(12, info.currentListeners);
            assertEquals(9, info.uniqueListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Surah Al-Falaq, verse 1", info.getSongTitle());
            // A page without the comma list gives status -3 and the shared empty info.
            page[0] = "<html><body>Not here</body></html>";
            result = fetch(stream);
            assertEquals(-3, result[1]);
            assertSame(ShoutcastInfo.empty(), result[0]);
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, which is reported as -1.
        assertEquals(-1, fetch(stream)[1]);
    }

    @Test
    public void metadataTaskHandsOverArtistAlbumAndYearOrNull() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Juz Amma");
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/tagged.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        List<TrackInfo> results = new ArrayList<TrackInfo>();
        // The tags registered above apply to this path alone, and the task passes them to the
        // callback.
        new UrlTrackInfoTask(results::add).execute("/sdcard/tagged.mp3");
        await(() -> results.size() == 1);
        assertEquals("Reciter", results.get(0).artist);
        assertEquals("Juz Amma", results.get(0).album);
        assertEquals("2017", results.get(0).year);
        // No tags are registered for this path, so the callback receives null; ArrayList keeps it,
        // which lets the wait on size 2 finish.
        new UrlTrackInfoTask(results::add).execute("/sdcard/plain.mp3");
        await(() -> results.size() == 2);
        assertNull(results.get(1));
    }

    @Test
    public void ringtoneServiceSetsEachSoundOrReportsAMissingTrack() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertEquals("RINGTONE_SET", setSound("track1.wav", types[i]));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                // Each type's default URI must open to a full copy of the asset, 2444 bytes.
                assertEquals(2444, in.readAllBytes().length);
            }
        }
        // An asset that does not exist makes the service broadcast ERROR instead.
        assertEquals("ERROR", setSound("missing.wav", RingtoneManager.TYPE_ALARM));
    }

    private String setSound(String asset, int type) {
        String prefix = "com.belsanex.SurahAlFalaq.SetRingtoneService.";
        // onHandleIntent is called directly, so the work runs on this thread and its broadcast is
        // recorded before the next line reads it.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(new Intent()
                .putExtra(prefix + "AUDIO_ITEM", new AudioItem(asset, "Verse", "", TrackType.ASSET))
                .putExtra(prefix + "AUDIO_FOLDER", "Audio165313")
                .putExtra(prefix + "RINGTONE_TYPE", type));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Action names carry the same prefix as the extras; the suffix of the last broadcast is
        // the outcome.
        return sent.get(sent.size() - 1).getAction().substring(prefix.length());
    }
}
