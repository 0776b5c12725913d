/*
 * Runs playlist load, expand and save requests as an IntentService, one intent at a time on its
 * worker thread, and reports each outcome by broadcast. A load reads a saved file and returns it
 * only if it is fresh enough. An expand builds a new playlist from the current one plus four
 * string-array resources, optionally saving it. A save writes the current playlist. Each step
 * writes its PlaylistStatus to shared preferences, so other components can poll it through the
 * static getters. Cancel is caught in onStartCommand on the main thread, so it reaches a job that
 * is already running.
 */
package com.belsanex.SurahAlFalaq;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165313_PlaylistManager extends IntentService {

    // State
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist handlers
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Like playlistFile, this is volatile because onStartCommand and onDestroy on the main thread
     * read it and cancel it while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance and carries a loaded playlist over to later
     * expand and save intents.
     */
    private static Playlist currentPlaylist;

    // Cancellation
    private volatile boolean cancelled;

    /* OVERRIDDEN METHODS: Service Lifecycle - BEGIN */

    public Audio165313_PlaylistManager() {
        // The name labels the IntentService worker thread.
        super("Audio165313_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is acted on here and not in onHandleIntent, because a queued CANCEL intent would
        // only be handled after the current job had finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // loadPlaylist and onHandleIntent check this state through isCancelled and
                    // drop the result.
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any loader or expander still
                // busy.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, still goes to super, which queues it for onHandleIntent,
        // where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so load, expand and save intents are handled one after
        // another in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 hours. loadPlaylist treats zero or less as no
                // age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist p = null;
                // A null or empty filename skips loading. It reports ERROR_LOADING, and a null
                // name adds no filename extra.
                if (filename != null && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAge);
                    // If cancel was requested, or the file or the expander is cancelled,
                    // the result is dropped. CANCELLED_LOADING is reported instead.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (p != null) {
                            // The status stays FRESH, as set by loadPlaylist, and the broadcast
                            // also makes p the current playlist.
                            broadcastPlaylistLoaded(filename, p);
                        } else {
                            // p is null for a stale, missing or unreadable file. The status last
                            // set, such as STALE, NOT_FOUND or ERROR_LOADING, goes out in the
                            // broadcast.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the shared current playlist, so a load or
                // setCurrentPlaylist must come first. Without one, ERROR_EXPANDING is broadcast
                // with neither filename nor id.
                final Playlist playlist = Audio165313_PlaylistManager.getCurrentPlaylist();
                Playlist p = null;
                String filename = null;
                boolean saveAfterExpanding = false;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // A missing extra reads as 0, so callers must supply all four array resource
                    // ids for getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                            && !"".equals(filename);

                    // A cancel that arrived before expansion began ends the job here, leaving the
                    // current playlist as it was.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Expand the playlist
                        final Resources res = getResources();
                        if (res != null) {
                            p = null;
                            playlistExpander =
                                    new Playlist.PlaylistExpander(playlist.id, playlist.path);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Save some information from the original playlist
                                playlistExpander.created = playlist.createdAt;
                                playlistExpander.source = playlist.source;
                                playlistExpander.modified = playlist.modified;
                                playlistExpander.count = playlist.count;

                                // The expanded playlist is built from the four resource arrays. p
                                // stays null if getResources returned null, which leads to
                                // ERROR_EXPANDING below.
                                p = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If the expander was cancelled from onStartCommand or onDestroy during the
                    // run, the cancel wins over any playlist it built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (p != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            broadcastPlaylistExpanded(p);
                            if (saveAfterExpanding) {
                                // Saving comes after the EXPANDED broadcast, so listeners get the
                                // new playlist before the status moves to SAVING and then to SAVED
                                // or ERROR_SAVING.
                                savePlaylist(p, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current. A null playlist or filename goes straight to
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // This is a no-op - we handle it in onStartCommand,
                // so we will know almost immediately that cancel
                // was requested.
            }
        }
    }

    @Override
    public void onDestroy() {
        // A file is not marked cancelled while the status is SAVING, so a save under way is left
        // to finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // Cancelling a running or pending expander makes onHandleIntent report CANCEL_EXPANDING
        // instead of a result.
        if (playlistExpander != null &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /* OVERRIDDEN METHODS: Service Lifecycle - END */

    /* INTERFACE METHODS - BEGIN */

    // Broadcast
    public static final String ACTION_LOADED = "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_NOT_LOADED = "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPANDED = "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_SAVED = "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.ERROR";

    // Intent action
    private static final String ACTION_LOAD = "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.action.CANCEL";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belsanex.SurahAlFalaq.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.belsanex.SurahAlFalaq.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.belsanex.SurahAlFalaq.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belsanex.SurahAlFalaq.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belsanex.SurahAlFalaq.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belsanex.SurahAlFalaq.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belsanex.SurahAlFalaq.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Shared preferences
    private static final String PREF_FILE = "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager";
    /**
     * The status lives under this single key in the PREF_FILE preferences, which setStatus writes
     * and the static getters read.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Gets the playlist status.
     *
     * @param context the application context.
     * @return the playlist status from shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return s;
    }

    /**
     * Indicates if the playlist is loading or expanding.
     *
     * @param context the application context.
     * @return boolean true if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING ||
                s == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates if the playlist is saving or expanding.
     *
     * @param context the application context.
     * @return boolean true if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING ||
                s == PlaylistStatus.EXPANDING);
    }

    /**
     * Gets the current playlist.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Returns the shared static reference itself, so every caller holds the same object.
        return currentPlaylist;
    }

    /**
     * Sets the current playlist.
     *
     * @param p the playlist to make current.
     */
    static void setCurrentPlaylist(Playlist p) {
        // The loaded and expanded broadcasts call this before sending, so receivers can read the
        // new playlist at once.
        currentPlaylist = p;
    }

    /* INTERFACE METHODS - END */

    /* PRIVATE METHODS - BEGIN */

    /**
     * Loads a playlist.
     *
     * Must be called on a background thread.
     *
     * @param filename base name of the data file without path or extension.
     * @param maxAge   maximum age of file in milliseconds for it is to be considered fresh;
     *                 zero or less means no limit.
     * @return a playlist object.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        // Kept in the field, not in a local, so onStartCommand and onDestroy can cancel it during
        // the load.
        playlistFile =
                new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before load, so the time spent loading does not count toward
                // the file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() &&
                        !playlistFile.hasFailed()) {
                    // Example: with maxAge 86400000 and a file stamped 3600000 ms ago, age is
                    // 3600000, so the playlist is FRESH. A timestamp in the future gives a
                    // negative age, which is STALE.
                    long age = now - playlistFile.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        p = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // No saved playlist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Saves the playlist with the given names.
     * <p>
     * This should only be called on a background thread.
     *
     * @param p        the playlist to save.
     * @param filename the name of the data file without path or extension.
     */
    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, a null filename and an empty filename are all rejected before any
        // write.
        boolean error = p == null || filename == null || "".equals(filename);
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so that onDestroy can see that a save is under way.
            playlistFile = new Playlist.PlaylistFile(p);
            if (playlistFile != null) {
                try {
                    // Write the playlist
                    playlistFile.save(this, filename);

                    // Success
                    setStatus(PlaylistStatus.SAVED);

                    // Notify listeners
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        // Rejected input and a failed write both end in ERROR_SAVING and an error broadcast
        // carrying the filename.
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the playlist status.
     * <p>
     * Stores the new state in shared preferences.
     *
     * @param newStatus the new status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The in-memory field feeds the broadcasts, and the stored copy feeds getStatus. commit
        // writes synchronously, so the stored value is in place before the caller goes on to
        // broadcast.
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // Store the status
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        Intent i = new Intent();
        i.setAction(ACTION_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the filename goes in the intent. Receivers get the playlist itself from
        // getCurrentPlaylist.
        setCurrentPlaylist(p);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name, such as STALE or NOT_FOUND, tells receivers why nothing was loaded.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        Intent i = new Intent();
        i.setAction(ACTION_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(p);
        // Only the id is sent, and the playlist is read from getCurrentPlaylist.
        i.putExtra(EXTRA_PLAYLIST_ID, p.id);
        sendBroadcast(i);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells which step failed, such as CANCELLED_EXPANDING or ERROR_SAVING.
        // The filename and id extras are added only when they are not null.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(i);
    }

    /* PRIVATE METHODS - END */
}
