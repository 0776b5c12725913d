package com.belsanex.SurahAlFalaq;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread. It reports
 * progress through shared preferences and broadcasts, and keeps the result in the static
 * currentPlaylist.
 */
public class Audio165314_PlaylistManager extends IntentService
{
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
   * them on the worker thread.
   */
  private volatile boolean cancelled;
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

  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localPlaylist = null;
    this.playlistFile = new Playlist.PlaylistFile();
    if (this.playlistFile != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.playlistFile.load(this, paramString);
        // A cancelled or failed load sets no status here, so the status stays LOADING and null is
        // returned.
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          // The saved file counts as stale when it is older than the allowed age
          long l2 = l1 - this.playlistFile.timestamp;
          // A max age of zero or less turns the check off, and a future timestamp (negative age)
          // also counts as stale. Example: with the 86400000 ms default, a file saved 25 h ago is
          // 90000000 ms old, which gives STALE and a null playlist.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localPlaylist = this.playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist or a null or empty name skips the save and ends in ERROR_SAVING. An
    // IOException falls through to the same error.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(paramPlaylist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", paramString);
        sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }

  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    // commit is synchronous, so getStatus sees the new value once setStatus returns.
    SharedPreferences localSharedPreferences = getSharedPreferences("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString("STATUS", paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager", 0);
    // The stored name must match a PlaylistStatus constant, or valueOf throws.
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // Carries the current status so receivers can tell which step failed.
    localIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null)
      localIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", paramString1);
    if (paramString2 != null)
      localIntent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    sendBroadcast(localIntent);
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // On destroy a running load is cancelled, but a running save is not.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isLoading()) || (this.playlistFile.isSaving())))
      this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    int i = 1;
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str4 = paramIntent.getStringExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME");
        // Default max age is 86400000 ms, i.e. 24 hours.
        long l = paramIntent.getLongExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str4 == null) || ("".equals(str4)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str4, null);
          return;
        }
        Playlist localPlaylist1 = loadPlaylist(str4, l);
        // Checked after loading, so a CANCEL received meanwhile wins over any loaded result.
        if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str4, null);
          return;
        }
        if (localPlaylist1 != null)
        {
          if (localPlaylist1 != null)
          {
            Intent localIntent4 = new Intent();
            localIntent4.setAction("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent4.addCategory("android.intent.category.DEFAULT");
            // Set before the broadcast so receivers can read the new playlist.
            currentPlaylist = localPlaylist1;
            localIntent4.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", str4);
            sendBroadcast(localIntent4);
          }
          return;
        }
        Intent localIntent3 = new Intent();
        localIntent3.setAction("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent3.addCategory("android.intent.category.DEFAULT");
        // The status says why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING after a cancelled or
        // failed load.
        localIntent3.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.STATUS", this.status.name());
        localIntent3.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", str4);
        sendBroadcast(localIntent3);
        return;
      }
      if ("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist4 = currentPlaylist;
        if (localPlaylist4 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        // The id is kept for the error broadcasts that follow expansion.
        String str3 = localPlaylist4.id;
        int j = paramIntent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILES_RES_ID", 0);
        int k = paramIntent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.TITLES_RES_ID", 0);
        int n = paramIntent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int m = paramIntent.getIntExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String str5 = paramIntent.getStringExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME");
        // Saves only when SAVE_AFTER_EXPANDING is true and the name is not empty. A null name
        // still attempts the save and ends in ERROR_SAVING.
        if (("".equals(str5)) || (!paramIntent.getBooleanExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          i = 0;
        Playlist localPlaylist2 = null;
        // A CANCEL seen before expansion reports CANCELLED_EXPANDING without building anything.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, localPlaylist4.id);
          return;
        }
        else if (localPlaylist4 != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.playlistExpander = new Playlist.PlaylistExpander(localPlaylist4.id, localPlaylist4.title);
            if (this.playlistExpander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(j);
              String[] arrayOfString2 = localResources.getStringArray(k);
              String[] arrayOfString3 = localResources.getStringArray(n);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localExpander = this.playlistExpander;
              // The expanded playlist keeps the source's creator, location, info and image.
              localExpander.creator = localPlaylist4.creator;
              localExpander.location = localPlaylist4.location;
              localExpander.info = localPlaylist4.info;
              localExpander.image = localPlaylist4.image;
              localPlaylist2 = localExpander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
            }
          }
        }
        if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        if (localPlaylist2 == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, str3);
          return;
        }
        // EXPANDED is broadcast before any save, so receivers get it before SAVED or a save error.
        setStatus(PlaylistStatus.EXPANDED);
        if (localPlaylist2 != null)
        {
          Intent localIntent1 = new Intent();
          localIntent1.setAction("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent1.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist2;
          localIntent1.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          sendBroadcast(localIntent1);
        }
        if (i != 0)
          savePlaylist(localPlaylist2, str5);
        return;
      }
      if ("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.action.SAVE".equals(str1))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; null gives ERROR_SAVING.
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME"));
        return;
      }
      "com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.action.CANCEL".equals(str1);
    }
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL acts here on the main thread because onHandleIntent takes one intent at a time and
    // would reach it only after the current work.
    if ((paramIntent != null) && ("com.belsanex.SurahAlFalaq.Audio165314.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
