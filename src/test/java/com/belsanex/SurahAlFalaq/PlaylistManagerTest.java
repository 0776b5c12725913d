/*
 * Checks the playlist manager's load, expand, save and cancel jobs by running its handler directly
 * and reading the last broadcast, and checks the `Playlist` rules for moving through tracks,
 * shuffling and round-tripping through a JSON file. Load results depend on the file's age and
 * name: a fresh file loads, an old one is reported STALE unless the age limit is 0, and a missing
 * or empty name is reported with a status extra. A cancel sent before an expand makes that expand
 * report CANCELLED_EXPANDING once and keep that status; the same is checked on a second screen's
 * manager.
 */
package com.belsanex.SurahAlFalaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names carry the screen's segment "Audio165313." while the extra keys do
     * not, so one set of extra keys serves every screen's manager.
     */
    private static final String PM = "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.";
    private static final String EXTRA = "com.belsanex.SurahAlFalaq.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the three-track playlist for screen Audio165313 from its file, title, description and
     * type arrays; AudioServiceTest uses it as well.
     */
    static Playlist resourcePlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = "Audio165313/playlist_637629_495624_165313";
        return expander.loadFromResources(RuntimeEnvironment.getApplication(), R.array.Audio165313_track_files,
                R.array.Audio165313_track_titles, R.array.Audio165313_track_descriptions,
                R.array.Audio165313_track_types).build();
    }

    /**
     * A new manager for each call, with `onHandleIntent` run on this thread, so the job has
     * finished and broadcast before this returns the newest broadcast.
     */
    private Intent handle(String action, Intent intent) {
        Audio165313_PlaylistManager manager = Robolectric.buildService(Audio165313_PlaylistManager.class).create().get();
        manager.onHandleIntent(intent.setAction(PM + "action." + action));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void loadBroadcastsTheFreshPlaylistOrWhyNot() throws Exception {
        new Playlist.PlaylistFile(resourcePlaylist()).save(app, "list.json");
        Intent loaded = handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(3, Audio165313_PlaylistManager.getCurrentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, Audio165313_PlaylistManager.getStatus(app));

        // Sets the file's date two days back (2 × 86400000 ms = 172800000 ms), which the test
        // expects to be past the default age limit, so LOAD must answer STALE.
        new File(app.getFilesDir(), "list.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals(PM + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        // A MAX_AGE_MILLISECS of 0 lifts the age check, so the same old file loads.
        Intent noLimit = handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "list.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(PM + "broadcast.PLAYLIST_LOADED", noLimit.getAction());

        Intent missing = handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
        // An empty file name is an error with status ERROR_LOADING, not NOT_FOUND as for a name
        // with no file.
        Intent unnamed = handle("LOAD", new Intent().putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PM + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsFromTheArraysSavesAndCancelStopsIt() throws Exception {
        // A playlist with only an id is made current; EXPAND must fill its tracks from the arrays
        // named in the intent.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.id = "Audio165313/playlist_637629_495624_165313";
        Audio165313_PlaylistManager.setCurrentPlaylist(template.build());
        Intent expand = new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio165313_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio165313_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio165313_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio165313_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING set, the last broadcast is the save's PLAYLIST_SAVED, and the
        // expanded list must also be on disk.
        assertEquals(PM + "broadcast.PLAYLIST_SAVED", handle("EXPAND", expand).getAction());
        Playlist expanded = Audio165313_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("track3.wav", expanded.getUri(2));
        assertEquals("Verse 3", expanded.getItem(2).title);
        assertTrue(new File(app.getFilesDir(), "expanded.json").exists());

        assertEquals(PM + "broadcast.PLAYLIST_SAVED",
                handle("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "saved.json")).getAction());
        assertTrue(new File(app.getFilesDir(), "saved.json").exists());

        // An expand queued behind a cancel reports CANCELLED_EXPANDING once, and that status stays.
        Audio165313_PlaylistManager manager = Robolectric.buildService(Audio165313_PlaylistManager.class).create().get();
        // Only `onStartCommand` is called for the cancel, so it is recorded before the expand's
        // `onHandleIntent` runs, just as it would be for an expand still waiting in the queue.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        int before = sent.size();
        manager.onHandleIntent(expand.setAction(PM + "action.EXPAND"));
        // The cancelled expand sends exactly one broadcast.
        assertEquals(before + 1, sent.size());
        assertEquals("CANCELLED_EXPANDING", sent.get(before).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio165313_PlaylistManager.getStatus(app));
        String other = "com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.";
        Audio165315_PlaylistManager.setCurrentPlaylist(template.build());
        Audio165315_PlaylistManager otherManager = Robolectric.buildService(Audio165315_PlaylistManager.class).create().get();
        otherManager.onStartCommand(new Intent(other + "action.CANCEL"), 0, 1);
        otherManager.onHandleIntent(expand.setAction(other + "action.EXPAND"));
        // One more broadcast than `before`: the second screen's cancelled expand also sends
        // exactly one, and its stored status reads back as CANCELLED_EXPANDING.
        assertEquals(before + 2, sent.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio165315_PlaylistManager.readStatus(app));
    }

    @Test
    public void playlistRulesOfOrderAndFiles() throws Exception {
        Playlist p = resourcePlaylist();
        // The folder is the part of the id before the slash.
        assertEquals("Audio165313", p.folder);
        // Sequential moves, with and without repeat.
        p.setCurrentIndex(2);
        // Index 2 is the last of three, so with repeat OFF a manual next returns false.
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // `previous` from index 0 wraps to the last index, 2, under ALL_TRACKS.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, a track's end stays on the same index and still reports success.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        // Shuffle starts at the current track and plays every track once.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.order = Playlist.PlaylistOrder.SHUFFLE;
        p.setCurrentIndex(1);
        p.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(p.getCurrentIndex());
        // `HashSet.add` returns false for an index already played, so any repeat fails the
        // assertion; the loop ends when `next` returns false after the last shuffled track.
        while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(3, played.size());
        // The JSON file keeps every field.
        p.source = "src";
        p.createdAt = 5;
        p.info = "info";
        p.getItem(0).artist = "artist";
        // The playlist is saved after the shuffle, so the current index and the order written are
        // the shuffled ones.
        new Playlist.PlaylistFile(p).save(RuntimeEnvironment.getApplication(), "round.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(RuntimeEnvironment.getApplication(), "round.json");
        Playlist back = file.getPlaylist(RuntimeEnvironment.getApplication());
        assertTrue(back.isSame(p));
        assertEquals("src", back.source);
        assertEquals(5, back.createdAt);
        assertEquals("info", back.info);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, back.order);
        assertEquals(p.getCurrentIndex(), back.getCurrentIndex());
        assertEquals("artist", back.getItem(0).artist);
        assertEquals(TrackType.ASSET, back.getItem(2).trackType);
        // Index 3 is past the end of the three tracks and gives null.
        assertNull(back.getItem(3));
    }
}
