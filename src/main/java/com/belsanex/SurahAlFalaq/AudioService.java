/*
 * Each PLAY, NEXT or PREVIOUS intent ends in play(), which replaces the MediaPlayer, prepares the
 * chosen track asynchronously and leaves the state Preparing until onPrepared starts it.
 * onCompletion then asks the Playlist for the next index and loops back into play(). One state
 * field drives every method, and setState mirrors it into the playlist and broadcasts it, so
 * screens hear of each step. A playlist must be set through setPlaylist before PLAY, NEXT or
 * PREVIOUS do anything, and its repeat mode is overwritten by the service's own.
 */
package com.belsanex.SurahAlFalaq;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current playlist's tracks with MediaPlayer, serves the screens' play, pause, stop,
 * next and previous actions, and broadcasts each change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {
    /**
     * stop() and an out-of-range track both end in Stopped with the player released; position,
     * duration and seeking are served only in Playing and Paused.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Shared prefix of every action, extra and broadcast name the service uses.
     */
    private static final String PREFIX = "com.belsanex.SurahAlFalaq.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /** Failed tries of a remote track before its error is reported. */
    private static final int MAX_RETRIES = 2;

    /** Times the current track has been tried again after an error. */
    public int retryCount;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * The item play() last looked up; it stays set after stop(), so hasTrack() also checks the
     * state.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Set by a transient focus loss or by setAutoResume; the next focus gain clears it and
     * resumes.
     */
    private boolean autoResume;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this same service instance.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // PLAY without an index (-1), or with the current index, resumes a paused track
            // instead of restarting it. Any other index starts afresh, and Math.max turns -1 into
            // 0, the first track; e.g. index 3 while paused on 1 plays track 3 from the start.
            if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
                resume();
            } else if (playlist != null) {
                play(Math.max(index, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL moves on even under ONE_TRACK repeat; when next() reports no further track,
            // the current one keeps playing.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() returns true for any non-empty playlist, so this always restarts some
            // track, the first one when already at the start without ALL_TRACKS repeat.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the system kills the service, it is not recreated until a new intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases the player and, if anything was playing, broadcasts the Stopped state and empty
        // now-playing text.
        stop();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // The service's repeat mode is pushed into each new playlist, replacing whatever mode it
        // was built or loaded with.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Kept in the service as well, so a playlist set later gets the same mode.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        // With no playlist the order reads as SEQUENTIAL.
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /** Whether playback paused by another app's sound resumes when the focus comes back. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while a remote track plays. */
    public boolean isStreaming() {
        // Assets and FILE tracks do not count, and a remote track counts only once Playing, not
        // while Preparing.
        return isPlaying() && currentItem != null && !currentItem.isAsset()
                && currentItem.trackType != TrackType.FILE;
    }

    public boolean hasTrack() {
        // currentItem outlives stop(), so the state check is what tells a finished track from a
        // live one.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (!hasTrack()) {
            return getString(R.string.no_track);
        }
        // An empty or null title falls back to the uri, e.g. an untitled "x.mp3" shows as "x.mp3".
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    /** Milliseconds played, or -1 without a prepared track. */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 without a prepared track. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            // Screens are told of the seek only when it was applied; before the track is prepared
            // the call does nothing.
            send(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                    .putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    private boolean isPrepared() {
        // Preparing is excluded because the asynchronous prepare has not finished, so the player
        // has no track position or length to report yet.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    private void play(int index) {
        // Any earlier player is released before the new one is made, so at most one exists at a
        // time.
        releasePlayer();
        // The index is stored even when it is out of range, so the playlist's current index
        // follows every request.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // An index outside the playlist stops playback instead of throwing.
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Assets sit under the playlist's folder: folder "a" and uri "b.mp3" open
                // "a/b.mp3"; a null or empty folder opens the uri as is.
                String folder = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" : "";
                AssetFileDescriptor fd = getAssets().openFd(folder + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                // Any non-asset uri, remote or file path, is handed to the player as a string.
                player.setDataSource(currentItem.uri);
            }
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                    .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            // prepareAsync returns at once, which suits remote uris; playback begins in
            // onPrepared, not here.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
            // TRACK_CHANGED goes out before the track can play, so screens can show it while it
            // loads.
            send(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
            send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        } catch (IOException | RuntimeException e) {
            // Missing assets, bad uris and player rejections all end in fail(), which stops and
            // broadcasts ERROR; a null message becomes empty text there.
            fail(e.getMessage());
        }
    }

    private void pause() {
        // Only a playing track pauses; during Preparing the request is dropped and onPrepared
        // still starts the track.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        // Stopping twice broadcasts once: the second call finds Stopped and returns quietly.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            send(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                    .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", ""));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Nulling the field is what makes isPrepared() and the mp == player checks fail for
            // the old player.
            player = null;
        }
    }

    private void fail(String message) {
        // Stops first, so the error broadcast comes after the Stopped state.
        stop();
        send(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, message != null ? message : "")));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, and PlaylistFile saves it with the rest of the
            // playlist.
            playlist.state = newState;
        }
        // PLAYER_TYPE is always 0 from this service.
        send(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so receivers must list that category in their
        // filters.
        sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from a player already replaced by play() or released is ignored.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At a track's end the playlist's repeat mode and order pick the next track, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            // A track that played to its end resets the retry budget for the next one.
            retryCount = 0;
            // Under ONE_TRACK repeat next() keeps the index, so the same track is replayed on a
            // new player.
            if (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
                play(playlist.getCurrentIndex());
            } else {
                stop();
            }
        }
    }

    /** A remote track is tried again up to MAX_RETRIES times before the error is reported. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // With MAX_RETRIES 2 the first two errors replay the track (retryCount 0 to 1, then 1 to
        // 2) and the third reaches fail(); tracks that are not web links fail at once.
        if (currentItem != null && currentItem.isWebLink() && retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else {
            fail("(" + what + ", " + extra + ")");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss pauses and arms autoResume so the matching gain restarts playback; a
        // permanent loss only pauses, leaving resuming to the listener. Any other change leaves
        // playback as it is.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && isPlaying()) {
            pause();
            autoResume = true;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && autoResume) {
            autoResume = false;
            resume();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
        }
    }
}
