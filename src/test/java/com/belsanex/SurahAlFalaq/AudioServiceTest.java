/*
 * Runs the playback service under Robolectric with a shadow media player, sending its actions as
 * start commands and reading the state broadcasts it sends. One test follows a playlist through
 * play, pause, seek, next, previous and stop. It then lets the virtual clock pass whole track
 * lengths to check what happens at a track's end under each repeat mode and with shuffle.
 */
package com.belsanex.SurahAlFalaq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private ServiceController<AudioService> controller;

    /**
     * Delivers the action as a start command with the track index extra, then idles the main
     * looper so callbacks posted by the media player run. Actions that don't use the index get -1.
     */
    private void send(String action, int index) {
        controller.withIntent(new Intent(action).putExtra("com.belsanex.SurahAlFalaq.extra.TRACK_INDEX", index))
                .startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The state names in the order they were broadcast, taken from every broadcast whose action
     * ends in STATE_CHANGED.
     */
    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (i.getAction().endsWith("STATE_CHANGED")) {
                states.add(i.getStringExtra("com.belsanex.SurahAlFalaq.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsPausesSeeksMovesAndFollowsRepeatAndShuffle() {
        // Every data source reports a 3000 ms duration and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        AudioService service = controller.get();
        // The three-track playlist built from the app's string arrays; track index 1 is "Verse 2".
        Playlist playlist = PlaylistManagerTest.resourcePlaylist();
        service.setPlaylist(playlist);

        send(service.getPlayAction(), 1);
        assertEquals("Verse 2", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        send(service.getPauseAction(), -1);
        send(service.getPlayAction(), 1);
        // The first play passes through Preparing; playing again after a pause goes straight to
        // Playing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1500, service.getCurrentPosition());
        send(service.getNextAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getStopAction(), -1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        // At a track's end: one track repeats, all tracks wrap, off stops after the last.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // 3100 ms is longer than the 3000 ms track, so the track ends; with ONE_TRACK it starts
        // again at the same index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The track at index 2 ends again; with ALL_TRACKS, leaving the last index wraps around to
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.shuffle();
        // Shuffle starts from the current track, so three track lengths are enough to get past
        // every track, and with OFF, playback stops after the last one.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        }
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Stopped", states().get(states().size() - 1));
    }
}
