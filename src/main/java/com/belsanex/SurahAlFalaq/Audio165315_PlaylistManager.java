/*
 * Runs playlist work on the single worker thread of an IntentService: LOAD reads a playlist file
 * and checks its age, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its progress
 * through setStatus, which keeps the status in a field and in shared preferences, and reports its
 * outcome as a broadcast with the filename or playlist id as extras. The static currentPlaylist
 * links the actions: a successful LOAD or EXPAND replaces it, and EXPAND and SAVE need it set
 * first, by LOAD or by setCurrentPlaylist. CANCEL is handled in onStartCommand on the main thread,
 * where it sets flags on the loader and expander that the worker checks.
 */
package com.belsanex.SurahAlFalaq;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165315_PlaylistManager extends IntentService {
    /**
     * Shared-preferences file holding the "STATUS" key; setStatus writes it and readStatus reads
     * it, so both must use this name.
     */
    private static final String PREFS_NAME = "com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager";
    /**
     * Used when a LOAD intent has no max-age extra: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 86400000;      // one day

    
    /**
     * IntentService needs a no-argument constructor; the name given to super names its worker
     * thread.
     */
    public Audio165315_PlaylistManager() {
        super("Audio165315_PlaylistManager");
        cancelled = false;
        status = PlaylistStatus.UNKNOWN;
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    
    @Override
    public void onDestroy() {
        // A loader that is loading, or saving outside a SAVING status, is marked cancelled; while
        // the status is SAVING the write is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Playlist playlist = null;
            final String action = intent.getAction();
            // LOAD: on success the loaded playlist becomes currentPlaylist and PLAYLIST_LOADED is
            // sent.
            if ("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME");
                // A max age of zero or less turns off the age check in loadPlaylist.
                long max_age_millisecs = intent.getLongExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECONDS);
                // A null filename gives an ERROR broadcast with no FILENAME extra; an empty one
                // gives it with the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    playlist = loadPlaylist(filename, max_age_millisecs);
                    // Any one of three flags counts as cancelled; the expander field keeps its
                    // value from an earlier EXPAND in this instance, so a cancelled expander also
                    // marks this load cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else { // playlist == null
                            // The STATUS extra tells why: STALE, NOT_FOUND or ERROR_LOADING, or
                            // still LOADING if the loader failed without throwing.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND starts from currentPlaylist, so a LOAD or setCurrentPlaylist must come
                // first.
                Playlist templatePlaylist = currentPlaylist;
                String toSave = null;
                String filename = null;
                if (templatePlaylist != null) {
                    toSave = templatePlaylist.id;
                    final int filesRes = intent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesRes = intent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsRes = intent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesRes = intent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    }
                    else if (templatePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // A new expander is made for each EXPAND and kept in the field so
                            // onStartCommand and onDestroy can cancel it while it runs.
                            expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                            if (expander != null) {
                                // The four arrays come from the resource ids in the intent and go
                                // to addTracks in this order: files, titles, descriptions, track
                                // types.
                                String[] files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);
                                Playlist.PlaylistExpander currentExpander = expander;
                                // The template's metadata is copied onto the expander before
                                // tracks are added.
                                currentExpander.description = templatePlaylist.description;
                                currentExpander.image = templatePlaylist.image;
                                currentExpander.creator = templatePlaylist.creator;
                                currentExpander.info = templatePlaylist.info;
                                playlist = currentExpander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built by an
                    // expander that was cancelled is neither broadcast nor stored.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, toSave);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the template as current, so a later
                            // SAVE writes the expanded version.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (save_after_expanding) {
                            // Runs after the EXPANDED broadcast; savePlaylist sets its own status
                            // and sends its own SAVED or ERROR broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, toSave);
                    }
                }
                else { // templatePlaylist == null
                    // With no template there is neither a filename nor an id, so the error
                    // broadcast carries only STATUS.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME");
                // Writes whatever is current now; a null currentPlaylist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.action.CANCEL".equals(action)) {
                // no need to do anything here, this action is only used in onStartCommand
            }
        }
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here on the main thread, before the intent is queued, so it can reach a
        // job already running on the worker; the queued intent then does nothing in
        // onHandleIntent.
        if (intent != null && "com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander still
            // running.
            stopSelf();
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled during load.
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age does not include the time the load
                // itself takes.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With now = 1,000,000,000 and a timestamp of 999,900,000, filetime is 100,000
                    // ms, under the default 86,400,000, so the playlist is FRESH.
                    long filetime = now - loader.timestamp;
                    // A negative age, from a timestamp later than now, also counts as STALE; a
                    // stale file yields a null playlist.
                    if (max_age_millisecs > 0 && (filetime < 0 || filetime > max_age_millisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fnfException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a missing playlist or a null or empty filename before anything is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from LOAD; with status SAVING, onDestroy will not cancel
            // it.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                ;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    
    // The status is also persisted so it can be queried from outside the service
    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so readStatus in another component sees the new value once
        // this returns.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status most recently set, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
    
    
    /**
     * With no stored status, or no preferences, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    
    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * EXPANDING also counts as saving, as an expand may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Lets callers outside the service set the template used by the next EXPAND or SAVE.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    
    /**
     * Static, so it outlives each service instance and is shared with the static accessors above.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are written on the main thread by onStartCommand and read on the worker thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Starts null but the constructor sets it to UNKNOWN.
     */
    private volatile PlaylistStatus status = null;
    private volatile boolean cancelled = false;
}
