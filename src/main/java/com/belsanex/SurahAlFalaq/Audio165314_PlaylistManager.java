/*
 * Runs playlist work on a background worker thread: LOAD reads a saved playlist file and rejects
 * it if too old, EXPAND builds a full playlist from the current one plus four string-array
 * resources and can then save it, and SAVE writes the current playlist to a file. CANCEL is caught
 * in onStartCommand on the main thread and flags the work in progress. Each step's status is
 * stored in private shared preferences so other components can query it through the static
 * helpers. The loaded or built playlist lives in a static field, and each result is sent out as a
 * broadcast with the default category.
 */
package com.belsanex.SurahAlFalaq;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio165314_PlaylistManager extends IntentService
{
  /**
   * Static, so it outlives service instances. LOAD and EXPAND replace it on success, EXPAND uses
   * it as its template, and SAVE writes it out.
   */
  private static Playlist currentPlaylist;
  /**
   * Set only by a CANCEL intent and never reset, so later queued intents handled by the same
   * instance also stop at the cancellation checks.
   */
  private volatile boolean cancelled;
  /**
   * The fields below are volatile because onStartCommand and onDestroy touch them on the main
   * thread while onHandleIntent runs on the worker thread.
   */
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio165314_PlaylistManager()
  {
    super("Audio165314_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns a playlist only when the load was not cancelled, did not fail and the file is fresh;
   * otherwise returns null. The status is then STALE, NOT_FOUND or ERROR_LOADING, or left at
   * LOADING if the file reports a cancel or failure without throwing. The loader is kept in the
   * field so a CANCEL can mark it during the load.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
    {
      try
      {
        // The time is taken before loading, so time spent reading the file does not count toward
        // the file's age.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, filename);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          // The saved file counts as stale when it is older than the allowed age
          long age = now - this.playlistFile.timestamp;
          // Example with the default one-day limit of 86400000: a file saved 90000000 ms ago is
          // STALE. A timestamp in the future gives a negative age and is also STALE. A limit of
          // zero or less turns the age check off.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = this.playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty filename falls straight through to ERROR_SAVING. So does an
   * IOException from the write.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
        // Returning here skips the error status and error broadcast below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the field and the stored value in step. commit writes synchronously, so a receiver that
   * reads getStatus after the broadcast that follows sees this value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the stored status, so it works from any context even when no service instance is
   * running. UNKNOWN is returned when nothing has been stored yet. Stored names come only from
   * setStatus, so valueOf maps them back to the same constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * The status extra is taken from the field, so callers set the failure status before calling
   * this.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    sendBroadcast(broadcastIntent);
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Marks an active file load or save as cancelled, except while the status is SAVING, so a save
    // under way is not flagged. A pending or running expander is cancelled in every case.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isLoading()) || (this.playlistFile.isSaving())))
      this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // Only the EXPAND branch reads this flag. It stays true only when that intent asks for saving
    // with a filename that is not empty.
    boolean saveAfterExpanding = true;
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME");
        // Without the extra, a file older than 24 hours (86400000 ms) is treated as stale.
        long maxAgeMillis = intent.getLongExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Checked after the load, so a CANCEL that arrived during it is reported as
        // CANCELLED_LOADING, replacing whatever status loadPlaylist set.
        if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The static field is set before the broadcast goes out, so a receiver calling
            // getCurrentPlaylist gets the new playlist. The status stays FRESH from loadPlaylist.
            currentPlaylist = playlist;
            broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
          }
          return;
        }
        // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING or
        // LOADING.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.STATUS", this.status.name());
        broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
        return;
      }
      if ("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist templatePlaylist = currentPlaylist;
        if (templatePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // Kept so the error broadcasts below can name the playlist.
        String playlistId = templatePlaylist.id;
        // Each id defaults to 0. Resources.getStringArray throws for 0, so the intent must carry
        // all four array ids.
        int filesRes = intent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesRes = intent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsRes = intent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesRes = intent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME");
        // A null filename with saving requested keeps the flag true, and savePlaylist then ends in
        // ERROR_SAVING.
        if (("".equals(filename)) || (!intent.getBooleanExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = false;
        Playlist playlist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, templatePlaylist.id);
          return;
        }
        else if (templatePlaylist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field before building so that a CANCEL or onDestroy can cancel it. It
            // takes the template's id, title and metadata, and the four arrays are passed as its
            // tracks.
            this.playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
            if (this.playlistExpander != null)
            {
              String[] files = resources.getStringArray(filesRes);
              String[] titles = resources.getStringArray(titlesRes);
              String[] descriptions = resources.getStringArray(descriptionsRes);
              String[] trackTypes = resources.getStringArray(trackTypesRes);
              Playlist.PlaylistExpander expander = this.playlistExpander;
              expander.creator = templatePlaylist.creator;
              expander.location = templatePlaylist.location;
              expander.info = templatePlaylist.info;
              expander.image = templatePlaylist.image;
              playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation is checked before the null result, so a cancelled build is reported as
        // CANCELLED_EXPANDING rather than as an error.
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        setStatus(PlaylistStatus.EXPANDED);
        if (playlist != null)
        {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The built playlist replaces the template before the broadcast. When saving follows,
          // the status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
          currentPlaylist = playlist;
          broadcastIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          sendBroadcast(broadcastIntent);
        }
        if (saveAfterExpanding)
          savePlaylist(playlist, filename);
        return;
      }
      if ("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.action.SAVE".equals(action))
      {
        // Set here as well as inside savePlaylist, so SAVING is stored even when savePlaylist
        // rejects its arguments straight away.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME"));
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect while
    // onHandleIntent is still busy. The intent still reaches super, but onHandleIntent has no
    // branch for this action.
    if ((intent != null) && ("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
