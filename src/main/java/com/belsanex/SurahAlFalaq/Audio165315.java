package com.belsanex.SurahAlFalaq;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio165315 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackMenuListener {
  private static boolean sFirstLaunch = true;
  /**
   * Shared by every instance of this screen. isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static AndromoActivity.ParentResolver sMenuHelper = new AndromoActivity.ParentResolver();
  /**
   * -1 means not chosen yet. onCreate replaces it with AppLabel.getDefaultIndex, and the share
   * fallbacks pass it to AppLabel.getLabel to name the app.
   */
  int themeResId = -1;
  /**
   * The list this screen shows. Playlist manager broadcasts replace it as a whole, and
   * onServiceConnected swaps in the service's own instance when isSame reports the two match.
   */
  private Playlist playlist;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Views looked up by id on first use and then cached. playTrackAt and onStop set trackTitleText
   * back to null, which makes the next updateSeekBar take the title from the service again.
   */
  private TextView trackTitleText;
  private TextView currentTimeText;
  private TextView totalTimeText;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  /**
   * One Toast is reused, so each showToast call changes the text of the same toast instead of
   * stacking new ones.
   */
  private Toast toast = null;

  /**
   * Each run flips the time label between VISIBLE and INVISIBLE, making it blink while
   * paused. INVISIBLE keeps the label's space, so the layout does not shift.
   */
  private BlinkHelper seekHider = new BlinkHelper(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeText != null) {
        if (currentTimeBlinkOn) {
          currentTimeText.setVisibility(View.VISIBLE);
        } else {
          currentTimeText.setVisibility(View.INVISIBLE);
        }
        // The flag flips after it is applied. Starting from false, the first run after start hides
        // the label and the second shows it.
        currentTimeBlinkOn = !currentTimeBlinkOn;
      }
    }
  });
  /**
   * Polls the service once a second while audio plays. It reposts itself only while isPlaying is
   * true, so a pause or stop ends the loop, and updateSeekBar starts it again.
   */
  private Runnable seekUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 is the service's value for no known position.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekUpdater, 1000L);
          }
        }
      }
    }
  };
  /**
   * Shared with seekHider's runnable. Each blink step reads this value and then flips it.
   */
  private boolean currentTimeBlinkOn = false;
  /**
   * Holds the display rotation read in onCreate.
   */
  private int lastRotation = -1;

  /**
   * audioServiceBound is set by the connection callback. audioServiceBinding is set as soon as
   * bindService is issued and is cleared only in onStop, so onStart never issues a second bind
   * while one is pending.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  /**
   * Created and registered in onStart, then unregistered and nulled in onStop. A null value means
   * not registered.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * Decides whether the refresh item stays in the options menu. It is true for expandable
   * playlists and is kept across recreation through the saved state.
   */
  private boolean needRefreshAction;
  /**
   * Non-null only while the options menu holds a refresh item. Without it, startRefreshAnimation
   * can only record refreshInProgressPending for onCreateOptionsMenu to replay.
   */
  private MenuItem refreshMenuItem;
  /**
   * Contents of the track info dialog. showTrackInfo writes them, onPrepareDialog(2) reads them,
   * and onSaveInstanceState keeps them so an open dialog comes back after recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * A uri compared in isNewBadHtml. A live stream whose uri equals it skips the Shoutcast fetch.
   * Being volatile, a write from any thread is seen by the UI thread.
   */
  volatile String lastBadHtml;
  int trackInfoScrollY;
  /**
   * The item whose info is being fetched. It is saved as a parcelable, and when onCreate finds one
   * in the bundle it asks for a playlist load with a max age of 0.
   */
  AudioItem pendingInfoItem;

  /**
   * The running info fetch. Cancelling the progress dialog or destroying the screen cancels it.
   */
  CancellableTask pendingInfoTask;
  private View trackInfoView;

  /**
   * playlistExpandable picks between the playlist manager and a direct build from resources, and
   * onStop and onRestart check it before saving or reloading.
   */
  private boolean playlistExpandable;
  private boolean refreshInProgressPending;
  /**
   * When true, onServiceConnected or refreshPlaylistView starts track 0 and then clears the flag.
   * onCreate sets it to false.
   */
  private boolean pendingPlaylistRefresh;
  /**
   * Set when the framework asks for a retained instance and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * Started when the cache service connects and cancelled and nulled in onStop.
   */
  private PlaylistCacheSyncTask cacheSyncTask;

  private CacheStore playlistAnimator;

  /**
   * The last text given to setTrackTitle. It is kept even when the title view is missing, saved in
   * instance state, and compared with the no_track string by the service receiver.
   */
  private String statusText;
  /**
   * The media request waiting on a permission, as a request code (1 ringtone, 2 notification, 3
   * alarm) plus a list position. -1 in either field means nothing is pending.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Read from PodcastPreferences on each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Replaced by applyThemeColors. The primary tint colours the main controls and the active
   * indicators, and the secondary tint colours indicators that are off.
   */
  private int primaryTint = 0xdfffffff;
  private int secondaryTint = 0xdfffffff;
  /**
   * The palette colour last set as the background of the control bar.
   */
  private int toolbarSwatchColor;

  private AudioService audioService;
  /**
   * Links the screen to AudioService. A connection either hands this screen's list to the service
   * or adopts the service's matching list, then refreshes the seek bar and indicators.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // Takes the service object out of the ServiceBinder passed to the connection.
      audioService = (AudioService) ((ServiceBinder) iBinder).service.get();
      audioServiceBound = true;
      updateSeekBar();
      // A service that was already paused when the screen connects gets the blinking time label at
      // once.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (seekHider != null) {
          seekHider.start();
        }
      }
      // There are three cases. A service with no list or an empty list gets this one. A service
      // holding the same list has its instance adopted, so the screen and the service share one
      // cursor and state. A service on a different list is left alone.
      if (playlist != null && audioService != null) {
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
        } else if (playlist.isSame(audioServicePlaylist)) {
          playlist = audioServicePlaylist;
          audioService.retryCount = 0;
          audioService.setAutoResume(false);
          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(audioServicePlaylist);
          }
        }
        // A refresh that was waiting for the service starts the first track now that the service
        // is known.
        if (pendingPlaylistRefresh) {
          playTrackAt(0);
          pendingPlaylistRefresh = false;
        }
      }
      // The indicators follow the stored modes, which may differ from those of the list the
      // service was holding.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the bound flag is cleared here. The audioService field keeps the reference it had.
      audioServiceBound = false;
    }
  };

  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  /**
   * Links the screen to AudioCacheService. Each connection points the service at this screen's
   * cache file and starts a PlaylistCacheSyncTask to reconcile cache entries with the list.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).service.get();
      cacheServiceBound = true;
      // This runs before the sync task starts, so the task reads entries from this screen's cache
      // file.
      audioCacheService.switchCache("Audio165315_cache.dat");
      cacheSyncTask = new PlaylistCacheSyncTask();
      // The task reads all its data through this field, so it must be set before execute.
      cacheSyncTask.activity = Audio165315.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      cacheServiceBound = false;
      playlistAnimator = null;
    }
  };

  /**
   * Gate the per-track context menu entries and their handlers. shareActionVisible separately
   * controls the share item in the toolbar. All are set to true here.
   */
  private boolean alarmSoundMenuEnabled = true;
  private boolean notificationSoundMenuEnabled = true;
  private boolean ringtoneMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareActionVisible = true;
  /**
   * Created while the activity is built on the main thread, so the runnables posted to it run on
   * the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Builds the share text: the title, then the non-empty artist, album and year in parentheses in
   * that order, then the uri when isWebLink is true. For example, title "T" with album "L",
   * year "Y" and no artist gives "T (L, Y)". A missing title falls back to the uri alone, with no
   * details. The result is always wrapped in the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String str = "";
    if (audioItem != null) {
      str = audioItem.title;
      if (str == null || str.length() <= 0) {
        str = audioItem.uri;
        if (str == null || str.length() <= 0) {
          str = "";
        } else {
          str = audioItem.uri;
        }
      } else {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          String prefix = str + " (";
          if (hasArtist) {
            str = prefix + artist;
            if (hasAlbum) {
              str = str + ", " + album;
            }
            if (hasYear) {
              str = str + ", " + year;
            }
          } else if (hasAlbum) {
            str = prefix + album;
            if (hasYear) {
              str = str + ", " + year;
            }
          } else if (hasYear) {
            str = prefix + year;
          } else {
            str = prefix;
          }
          str = str + ")";
        }
        if (audioItem.isWebLink()) {
          if (str.length() > 0) {
            str = str + " ";
          }
          str = str + audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, str);
  }

  /**
   * Stores the request and then makes sure WRITE_EXTERNAL_STORAGE is held before calling
   * setMediaAs. If it is held, request codes 1, 2 and 3 map to the ringtone, notification and
   * alarm types. If it is not held, the pair stays stored and the work resumes in
   * onRequestPermissionsResult. onActivityResult also calls this method after the write-settings
   * step.
   */
  private void saveToMediaWithPermission(int requestCode, int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog appears only when the platform advises an explanation, which follows
      // an earlier denial. Otherwise the system prompt is shown directly.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            // Only the positive button keeps the pending pair, which onRequestPermissionsResult
            // then consumes.
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Audio165315.this.pendingRequestCode = -1;
                Audio165315.this.pendingItemIndex = -1;
                return;
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is read from the field at click time. The result then
                // arrives on the matching case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio165315.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio165315.this.pendingRequestCode);
                return;
              default:
                Audio165315.this.pendingRequestCode = -1;
                Audio165315.this.pendingItemIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            Audio165315.this.pendingRequestCode = -1;
            Audio165315.this.pendingItemIndex = -1;
          }
        });
        return;
      }
      // The request code doubles as the permission request code, so onRequestPermissionsResult
      // knows which media type to set.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    // With the permission already held, the media is set at once. A request code outside 1 to 3
    // does nothing.
    switch (requestCode) {
      case 1:
        setMediaAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setMediaAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setMediaAs(itemIndex, RingtoneManager.TYPE_ALARM);
        break;
    }
    // Clearing the pair makes a later onActivityResult or onRequestPermissionsResult ignore this
    // finished request.
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  /**
   * maxAgeMillis goes to the playlist manager. PlaylistManagerReceiver handles the
   * broadcasts that follow.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    Intent intent = new Intent("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.action.LOAD", null, this, Audio165315_PlaylistManager.class);
    intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", "Audio165315_playlist.json");
    intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Receives the result of an info fetch. It clears the pending fetch at once, and then, on the
   * handler, removes progress dialog 3, fills the trackInfo fields and opens dialog 2.
   */
  void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
    this.pendingInfoTask = null;
    this.pendingInfoItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio165315.this.removeDialog(3);
          // A null value, or the value returned by ShoutcastInfo.empty(), means there is no
          // station data, and only the item title and description are shown.
          if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
          } else {
            String separator = System.getProperty("line.separator");
            if (shoutcastInfo.getSongTitle().length() > 0) {
              // For example, the title "Radio" with the song "Song" becomes "Radio", a blank line,
              // then "Song", using the platform line separator.
              trackInfoTitle = audioItem.title + separator + separator + shoutcastInfo.getSongTitle();
            } else {
              trackInfoTitle = audioItem.title;
            }
            // A serverStatus other than 0 reads as online. Five lines are joined by the separator:
            // status, current and unique listeners, peak, max and bitrate.
            trackInfoShoutcast = (shoutcastInfo.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + separator + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + separator + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + separator + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
          }
          // This path never fills artist, album or year, so onPrepareDialog hides those three
          // rows.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          // The scroll is reset to 0, so a newly opened dialog starts at the top. Only a restored
          // dialog keeps its saved offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewBadHtml(audioItem.uri);
        }
      });
    }
  }

  /**
   * Applies the order to this screen's list and to the service's list, redraws the indicator and
   * stores the choice. A shuffle reorders this screen's list, and the service's list is shuffled
   * only when this screen has no list or isSameOrder reports that the two orders differ.
   */
  private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
    if (this.playlist != null) {
      this.playlist.order = order;
      if (order == Playlist.PlaylistOrder.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist audioPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if (audioPlaylist != null) {
      audioPlaylist.order = order;
      if (order == Playlist.PlaylistOrder.SHUFFLE && (this.playlist == null || !audioPlaylist.isSameOrder(this.playlist))) {
        audioPlaylist.shuffle();
      }
    }
    updateShuffleIndicator(order);
    // The value is stored as the enum name under PLAYLIST_MODE, which getShuffleMode reads before
    // any other source. commit writes synchronously.
    SharedPreferences sharedPreferences = getSharedPreferences("com.belsanex.SurahAlFalaq.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", order.name());
        edit.commit();
      }
    }
    // Menu callers pass null and stay silent. The indicator button passes a message to show.
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Shuffle on uses the primary tint and keeps the current drawable. Every other mode resets the
   * drawable and uses the secondary tint.
   */
  private void updateShuffleIndicator(Playlist.PlaylistOrder order) {
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      switch (order) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
          return;
        case SHUFFLE:
          imageButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
          return;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
          return;
      }
    }
  }

  /**
   * Sets the repeat mode on the service and on this screen's list, redraws the indicator, and
   * stores the name under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIndicator(repeatMode);
    SharedPreferences sharedPreferences = getSharedPreferences("com.belsanex.SurahAlFalaq.AudioActivity", MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor edit = sharedPreferences.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK is the only mode with its own icon. ONE_TRACK and ALL_TRACKS end with the primary
   * tint, and OFF ends with the secondary tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
          return;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
          return;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
          return;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
          return;
      }
    }
  }

  /**
   * Both buttons share one click listener, which tells them apart by the which argument.
   * Dismissing the dialog any other way goes to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is shown. Pause appears only while playing and the service holds
   * this list.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean showPause;
    if (!isPlaying || !isPlayingThisPlaylist()) {
      showPause = false;
    } else {
      showPause = true;
    }
    // The buttons are looked up on the first call and cached after that.
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      if (showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Returns false for a null uri or for a uri equal to lastBadHtml, and true otherwise. For
   * example, with lastBadHtml null and the uri "a", the result is true. onPrepareDialog uses it to
   * decide whether a live stream gets a Shoutcast fetch.
   */
  private boolean isNewBadHtml(String uri) {
    if (uri == null || uri.equals(this.lastBadHtml)) {
      return false;
    }
    return true;
  }

  /**
   * Stores the request and asks the user to grant this app the write-settings right on the system
   * screen. The result returns to onActivityResult under request code 50, which checks the right
   * again and goes on to the storage step with the stored pair.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = itemIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int which) {
        switch (which) {
          case DialogInterface.BUTTON_NEGATIVE:
            Audio165315.this.pendingRequestCode = -1;
            Audio165315.this.pendingItemIndex = -1;
            return;
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.belsanex.SurahAlFalaq"));
            Audio165315.this.startActivityForResult(intent, 50);
            return;
          default:
            Audio165315.this.pendingRequestCode = -1;
            Audio165315.this.pendingItemIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialogInterface) {
        Audio165315.this.pendingRequestCode = -1;
        Audio165315.this.pendingItemIndex = -1;
      }
    });
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * Works out the two tints and applies them to the control bar. A color of -1 takes the
   * foreground colour of the toolbar theme, and any other value is used as it is. The secondary
   * tint is the primary one dimmed by that theme, or equal to it when no toolbar theme resolves.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        this.primaryTint = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
      }
    } else {
      this.primaryTint = color;
    }
    // The secondary tint starts equal to the primary one, so it has a value even when no toolbar
    // theme attribute is found.
    this.secondaryTint = this.primaryTint;
    int toolbarTheme2 = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme2 != 0) {
      this.secondaryTint = ThemeUtils.getDimmedColor(ThemeUtils.obtainTheme(this, toolbarTheme2), this.primaryTint);
    }
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView imageView2 = (ImageView) findViewById(R.id.pause);
    if (imageView2 != null) {
      imageView2.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(this.primaryTint);
    }
    TextView textView2 = (TextView) findViewById(R.id.time_current);
    if (textView2 != null) {
      textView2.setTextColor(this.primaryTint);
    }
    ImageView imageView3 = (ImageView) findViewById(R.id.prev);
    if (imageView3 != null) {
      imageView3.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView imageView4 = (ImageView) findViewById(R.id.next);
    if (imageView4 != null) {
      imageView4.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
    }
    // The indicators get the secondary tint whatever the current mode is. The active colour comes
    // back when updateShuffleIndicator or updateRepeatIndicator next runs.
    ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
    if (imageView5 != null) {
      imageView5.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
    }
    ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView6 != null) {
      imageView6.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
    }
    TextView textView3 = (TextView) findViewById(R.id.time_total);
    if (textView3 != null) {
      textView3.setTextColor(this.primaryTint);
    }
  }

  /**
   * Checks run in this order: external storage mounted, playlist present, index valid, not a live
   * stream, and for ringtones a phone type other than none. Only then is SetRingtoneService
   * started. A ringtoneType other than 1, 2 or 4 makes getMediaTypeName throw on the error paths
   * that name the type.
   */
  private void setMediaAs(int index, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      AudioItem audioItem = null;
      if (this.playlist != null) {
        if (this.playlist.isValidIndex(index)) {
          audioItem = this.playlist.getItem(index);
        }
        if (audioItem != null) {
          if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!isNotGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            // The work goes to SetRingtoneService with the item, the playlist folder and the
            // RingtoneManager type. Its outcome is broadcast on the actions SetRingtoneReceiver
            // listens for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.belsanex.SurahAlFalaq.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.belsanex.SurahAlFalaq.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.belsanex.SurahAlFalaq.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  private void setCurrentTimeText(String text) {
    if (this.currentTimeText == null) {
      this.currentTimeText = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeText != null) {
      this.currentTimeText.setText(text);
    }
  }

  @Override
  public final void onTrackSelected(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position >= 0) {
      playTrackAt(position);
    }
  }

  private void setTotalTimeText(String text) {
    if (this.totalTimeText == null) {
      this.totalTimeText = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeText != null) {
      this.totalTimeText.setText(text);
    }
  }

  /**
   * Moves the playlist cursor first, so the list keeps the choice even without a service or
   * adapter item. The service then gets this list, starts at that index via TRACK_INDEX, and resumes
   * from position 0. recyclerView must already be set.
   */
  private void playTrackAt(int index) {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
    // Playback starts only when the adapter has an item at this index and the service is known.
    // Otherwise only the cursor moves.
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.belsanex.SurahAlFalaq.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes updateSeekBar fetch the title from the service again.
      this.trackTitleText = null;
      if (!this.audioServiceBound) {
        this.audioServiceBinding = true;
        // audioServiceBinding stops onStart from binding a second
        // time while this bind is pending.
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      // With the service already bound there is no new connection callback, so the seek bar is
      // refreshed here.
      updateSeekBar();
    }
  }

  /**
   * Maps the three RingtoneManager types to their display names. Any other value throws
   * IllegalArgumentException.
   */
  private String getMediaTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Asks the playlist manager to expand the list from the four track resource arrays and save it
   * afterwards. First a new playlist with this screen's id, stored modes and owner class is
   * published through setCurrentPlaylist. PlaylistManagerReceiver handles the EXPANDED or ERROR
   * broadcast, and that stops the spinner started here.
   */
  void expandPlaylist() {
    Intent intent = new Intent("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio165315_PlaylistManager.class);
    Playlist.PlaylistExpander expanderBuilder = new Playlist.PlaylistExpander(this);
    expanderBuilder.id = "Audio165315/playlist_637629_495624_165315";
    expanderBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    expanderBuilder.order = getShuffleMode();
    expanderBuilder.repeatMode = getRepeatMode();
    expanderBuilder.ownerClassName = getClass().getName();
    Audio165315_PlaylistManager.setCurrentPlaylist(expanderBuilder.build());
    intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILES_RES_ID", R.array.Audio165315_track_files);
    intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio165315_track_titles);
    intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio165315_track_descriptions);
    intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio165315_track_types);
    intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", "Audio165315_playlist.json");
    intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Stores the text in statusText before touching the view, so the title survives recreation even
   * when the view is missing.
   */
  private void setTrackTitle(String text) {
    this.statusText = text;
    if (this.trackTitleText == null) {
      this.trackTitleText = (TextView) findViewById(R.id.track_title);
    }
    if (this.trackTitleText != null) {
      this.trackTitleText.setText(text);
    }
  }

  /**
   * Binds the list to the RecyclerView. The first call creates the adapter with this screen as the
   * click and menu listener, and later calls only swap in the list. Each call scrolls to the row
   * stored under listIndex by savePlaylistState.
   */
  void refreshPlaylistView() {
    if (this.recyclerView != null) {
      if (this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio165315));
      } else {
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        int i = preferences.getInt("listIndex", 0);
        if (this.layoutManager != null) {
          this.layoutManager.scrollToPosition(i);
        }
      }
      // A pending refresh starts the first track only when the service is stopped, or paused on a
      // different list. A service that is playing is never interrupted, and the flag is cleared in
      // every case.
      if (this.pendingPlaylistRefresh && this.playlist != null && this.audioService != null) {
        boolean samePlaylist = this.playlist.isSame(this.audioService.getPlaylist());
        if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
          playTrackAt(0);
        }
        this.pendingPlaylistRefresh = false;
      }
    }
  }

  /**
   * The stored preference comes first. getString returns the OFF name when nothing is stored, so
   * the list and service fallbacks are reached only when getSharedPreferences returns null. A
   * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences sharedPreferences = getSharedPreferences("com.belsanex.SurahAlFalaq.AudioActivity", MODE_PRIVATE);
    Playlist.RepeatMode repeatMode = sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    return repeatMode != null ? repeatMode : this.playlist != null ? this.playlist.repeatMode : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
  }

  /**
   * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default. An unknown
   * stored name makes valueOf throw.
   */
  private Playlist.PlaylistOrder getShuffleMode() {
    SharedPreferences sharedPreferences = getSharedPreferences("com.belsanex.SurahAlFalaq.AudioActivity", MODE_PRIVATE);
    Playlist.PlaylistOrder order = sharedPreferences != null ? Playlist.PlaylistOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.PlaylistOrder.SEQUENTIAL.name())) : null;
    return order != null ? order : this.playlist != null ? this.playlist.order : this.audioService != null ? this.audioService.getPlaylistOrder() : Playlist.PlaylistOrder.SEQUENTIAL;
  }

  /**
   * Records the first fully visible row, plus the list state and current index, in this activity's
   * private preferences. NO_POSITION, as with an empty list, is stored as 0. Nothing is written
   * before the layout manager exists.
   */
  private void savePlaylistState() {
    if (this.layoutManager != null) {
      int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (findFirstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
        findFirstCompletelyVisibleItemPosition = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor edit = preferences.edit();
        if (edit != null) {
          edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
          if (this.playlist != null) {
            edit.putString("playerState", this.playlist.state.name());
            edit.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * True when the service holds a list that isSame reports equal to this screen's list, whether or
   * not audio is actually playing.
   */
  private boolean isPlayingThisPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSame(this.audioService.getPlaylist());
  }

  /**
   * Before Android M there is no runtime grant for system settings, so the answer there is true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * Returns true when there is no TelephonyManager or when the phone type is anything but
   * PHONE_TYPE_NONE.
   */
  private boolean isNotGsmPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }
    return false;
  }

  /**
   * Swaps the refresh item for an indeterminate progress view. When the menu is not built yet, it
   * records the request in refreshInProgressPending, which onCreateOptionsMenu replays.
   */
  private void startRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
      this.refreshInProgressPending = false;
      return;
    }
    this.refreshInProgressPending = true;
  }

  void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }
    this.refreshInProgressPending = false;
  }

  /**
   * Looks up the seek bar again on every call, because onStop sets it to null. The bar is disabled
   * unless the service holds this screen's list. With a track loaded it sets max and progress from
   * the service, fills both time labels, and starts seekUpdater while audio plays.
   */
  private void updateSeekBar() {
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (this.audioService == null || !isPlayingThisPlaylist()) {
        this.seekBar.setEnabled(false);
        return;
      }
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack()) {
        // getDuration is used directly as the max. A duration of -1 is shown below as 0:00.
        this.seekBar.setMax(this.audioService.getDuration());
        if (this.trackTitleText == null) {
          setTrackTitle(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getCurrentPosition();
        if (position != -1) {
          this.seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        } else {
          this.seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }
        int duration = this.audioService.getDuration();
        if (duration != -1) {
          setTotalTimeText(TimeFormat.format(duration));
        } else {
          setTotalTimeText("0:00");
        }
        if (this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.seekUpdater, 1000L);
        }
      } else {
        this.seekBar.setProgress(0);
      }
      // Only user drags seek the service. The setProgress calls made by this screen report
      // fromUser as false, so they do not seek back into the service.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            // The label follows the drag even when the service holds another list, though no seek
            // is sent then.
            setCurrentTimeText(TimeFormat.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      updatePlayPauseButtons(this.audioService.isPlaying());
    }
  }

  /**
   * Publishes this screen's list through setCurrentPlaylist before starting SAVE, so the manager
   * has the list when it handles the intent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.action.SAVE", null, this, Audio165315_PlaylistManager.class);
    intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", "Audio165315_playlist.json");
    Audio165315_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  // Hands the given playlist to the service, keeping the service's current track when it plays the same list.
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // When the service's list does not match this screen's list, the new list is handed over
        // only if isSame links it to the service's list. In that case the cursor of the new list
        // is first set to the track the service is on.
        if (!servicePlaylist.matches(this.playlist)) {
          if (!servicePlaylist.isSame(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only when its item is the track the service is on.
          // Otherwise the current item is searched for in the new list by item and then by uri. If
          // neither search finds it, the index stays -1 and the cursor is left unchanged.
          if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOf(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied from the service, so the adapter shows the same play or
        // pause state as the service.
        newPlaylist.state = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  @Override
  public final void populateTrackMenu(ContextMenu contextMenu, int position) {
    if (this.playlist != null && this.playlist.isValidIndex(position)) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (this.ringtoneMenuEnabled && isNotGsmPhone()) {
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationSoundMenuEnabled) {
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmSoundMenuEnabled) {
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareMenuEnabled) {
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Checks the parent screen against the "material" style through the shared resolver.
    return sMenuHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Code 50 comes from requestWriteSettingsPermission. The settings screen's resultCode is not
    // used, so the right is checked again here. If it is granted and a pair is stored, the storage
    // permission step runs next. If it is refused, the pair is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (!(this.pendingRequestCode == -1 || this.pendingItemIndex == -1)) {
          saveToMediaWithPermission(this.pendingRequestCode, this.pendingItemIndex);
        }
      } else {
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands this screen's list to the service and starts it at the list's cursor, or at 0
      // when there is no list.
      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.retryCount = 0;
          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          intent.putExtra("com.belsanex.SurahAlFalaq.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.belsanex.SurahAlFalaq.extra.PLAYER_TYPE", 0);
          startService(intent);
        }
      } else if (id == R.id.pause) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service holds this list, prev and next are sent to the service. Otherwise only
        // the local cursor moves and the rows are redrawn so the highlight follows.
        if (isPlayingThisPlaylist()) {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        } else if (this.playlist != null) {
          this.playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
          if (adapter2 != null) {
            adapter2.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two orders. Repeat cycles OFF, then ONE_TRACK, then
        // ALL_TRACKS, then back to OFF, with a toast at each step.
        if (getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    if (itemId != -1) {
      switch (menuItem.getGroupId()) {
        // The ringtone, notification and alarm entries first need the write-settings right. When
        // it is held they go straight to the storage permission step, and when it is not the user
        // is sent to the settings screen.
        case 1:
          if (this.ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              saveToMediaWithPermission(1, itemId);
              break;
            } else {
              requestWriteSettingsPermission(1, itemId);
              break;
            }
          }
          break;
        case 2:
          if (this.notificationSoundMenuEnabled) {
            if (canWriteSettings()) {
              saveToMediaWithPermission(2, itemId);
              break;
            } else {
              requestWriteSettingsPermission(2, itemId);
              break;
            }
          }
          break;
        case 3:
          if (this.alarmSoundMenuEnabled) {
            if (canWriteSettings()) {
              saveToMediaWithPermission(3, itemId);
              break;
            } else {
              requestWriteSettingsPermission(3, itemId);
              break;
            }
          }
          break;
        case 4:
          // Shares the item's text with an ACTION_SEND chooser, falling back to the app label when
          // the text is empty.
          if (this.shareMenuEnabled) {
            Intent intent = null;
            if (this.playlist != null) {
              AudioItem item = this.playlist.getItem(itemId);
              if (item != null) {
                String buildNowPlayingText = buildNowPlayingText(item);
                if (buildNowPlayingText.length() == 0) {
                  buildNowPlayingText = getString(R.string.listening_to, AppLabel.getLabel(this, this.themeResId));
                }
                Intent intent2 = new Intent("android.intent.action.SEND");
                intent2.setType("text/plain");
                intent2.putExtra("android.intent.extra.TEXT", buildNowPlayingText);
                intent = intent2;
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
              break;
            }
          }
          break;
        case 6:
          if (this.playlist != null) {
            AudioItem item2 = this.playlist.getItem(itemId);
            if (item2 != null) {
              item2.trackType.isLiveStream();
              // Only the item is stored here. onPrepareDialog(3) starts the fetch that suits the
              // item kind.
              this.pendingInfoItem = item2;
              showDialog(3);
              break;
            }
          }
          break;
        case 11:
          // Group 11 downloads and asks for autoplay, and group 12 downloads without it. Both
          // require an item that can be cached and is not a live stream. When the cache service is
          // not bound, the request goes out as a DOWNLOAD intent instead.
          if (this.playlist != null) {
            AudioItem item3 = this.playlist.getItem(itemId);
            if (item3 != null && item3.isCacheable() && !item3.trackType.isLiveStream()) {
              if (this.audioCacheService != null) {
                this.audioCacheService.download(item3.uri, false, true);
                break;
              } else {
                Intent intent3 = new Intent("com.belsanex.SurahAlFalaq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent3.putExtra("com.belsanex.SurahAlFalaq.extra.FROM_URI", item3.uri);
                intent3.putExtra("com.belsanex.SurahAlFalaq.extra.AUTOPLAY", true);
                startService(intent3);
                break;
              }
            }
          }
          break;
        case 12:
          if (this.playlist != null) {
            AudioItem item4 = this.playlist.getItem(itemId);
            if (item4 != null && item4.isCacheable() && !item4.trackType.isLiveStream()) {
              if (this.audioCacheService != null) {
                this.audioCacheService.download(item4.uri, false, false);
                break;
              } else {
                Intent intent4 = new Intent("com.belsanex.SurahAlFalaq.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent4.putExtra("com.belsanex.SurahAlFalaq.extra.FROM_URI", item4.uri);
                intent4.putExtra("com.belsanex.SurahAlFalaq.extra.AUTOPLAY", false);
                startService(intent4);
                break;
              }
            }
          }
          break;
        case 13:
          // Cancelling a download needs the bound cache service. Without it the entry does
          // nothing.
          if (this.playlist != null && this.audioCacheService != null) {
            AudioItem item5 = this.playlist.getItem(itemId);
            if (item5 != null) {
              this.audioCacheService.cancelDownload(item5.uri);
              break;
            }
          }
          break;
        case 14:
          playTrackAt(itemId);
          break;
        case 15:
          playTrackAt(itemId);
          break;
        case 16:
          // Pause and stop are sent only when the service holds this list and the row is its
          // current track. Otherwise they do nothing.
          if (!(this.audioService == null || this.playlist == null || !this.playlist.isSame(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 17:
          if (!(this.audioService == null || this.playlist == null || !this.playlist.isSame(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(itemId))) {
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
          }
          break;
        case 18:
          // When this row is the service's current track, playback seeks back to 0 and its cache
          // size is reset. For other rows only the cache size is reset, which needs the cache
          // service. The rows are redrawn only when something changed.
          if (!(this.audioService == null || this.playlist == null)) {
            boolean changed;
            if (this.playlist.isSame(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
              this.audioService.retryCount = 0;
              this.audioService.setAutoResume(false);
              this.audioService.seekTo(0);
              if (this.audioCacheService != null) {
                this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
              }
              changed = true;
            } else if (this.audioCacheService != null) {
              this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
                break;
              }
            }
          }
          break;
        case 19:
          if (this.playlist != null) {
            AudioItem item6 = this.playlist.getItem(itemId);
            if (item6 != null) {
              // Deletes the cached copy through the bound service, or through a DELETE intent when
              // the service is not bound.
              if (this.audioCacheService != null) {
                this.audioCacheService.deleteItem(item6.uri);
                break;
              } else {
                Intent intent5 = new Intent("com.belsanex.SurahAlFalaq.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent5.putExtra("com.belsanex.SurahAlFalaq.extra.FROM_URI", item6.uri);
                startService(intent5);
                break;
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(menuItem);
      }
    } else {
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio165315_activity_title);
    ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated controls keep whatever id their own layout declares.
      viewStub.setInflatedId(View.NO_ID);
      if (viewStub.inflate() == null) {
        viewStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = (ImageButton) findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
    if (imageButton2 != null) {
      imageButton2.setOnClickListener(this);
    }
    ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (imageButton3 != null) {
      imageButton3.setOnClickListener(this);
    }
    ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
    if (imageButton4 != null) {
      imageButton4.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler. Later code calls recyclerView without a null check.
    this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.themeResId == -1) {
      this.themeResId = AppLabel.getDefaultIndex(this);
    }
    boolean restoringTrackInfo = false;
    // Restores the fields written by onSaveInstanceState under the same keys. A non-null pending
    // info item marks a fetch that was interrupted by recreation.
    if (bundle != null) {
      this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (this.pendingInfoItem != null) {
        restoringTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.refreshInProgressPending = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    this.pendingPlaylistRefresh = false;
    if (!Audio165315_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio165315_track_types, R.array.Audio165315_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // The manager gets a max age of 0 while track info is shown or being fetched, and 86400000
        // ms, one day, otherwise.
        startPlaylistLoad((this.showingTrackInfo || restoringTrackInfo) ? 0 : 86400000);
      } else {
        // A list that cannot be expanded is built from the four resource arrays right away, with
        // the stored modes, and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio165315/playlist_637629_495624_165315";
        Playlist.PlaylistExpander loaded = builder.loadFromResources(this, R.array.Audio165315_track_files, R.array.Audio165315_track_titles, R.array.Audio165315_track_descriptions, R.array.Audio165315_track_types);
        loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        loaded.order = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.ownerClassName = getClass().getName();
        this.playlist = loaded.build();
        refreshPlaylistView();
      }
    } else {
      // A load already in progress keeps the restored flags. Only a fresh start works out
      // expandability again. A running expansion restarts the spinner.
      if (bundle == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio165315_track_types, R.array.Audio165315_track_files);
        this.needRefreshAction = this.playlistExpandable;
      }
      if (Audio165315_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // The volume keys change playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ContentAds.setup(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      this.lastRotation = defaultDisplay.getRotation();
    }
    // -1 takes the tints from the toolbar theme until onToolbarSwatchReady supplies a palette
    // colour.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case 2:
        // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
        // read its scroll offset.
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            // Closing the dialog by either route clears showingTrackInfo, so it is not restored
            // after recreation.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            showingTrackInfo = false;
          }
        }).create();
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog aborts the fetch and forgets the item. When no task
            // is running, the dialog is left for the result path to remove.
            if (pendingInfoTask != null) {
              pendingInfoTask.cancel(true);
              pendingInfoTask = null;
              pendingInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the toolbar with its icon, or removed when shareActionVisible is
    // false.
    if (this.shareActionVisible) {
      MenuItem findItem = menu.findItem(R.id.share);
      if (findItem != null) {
        findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (findItem != null) {
          findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          findItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is true, and a spinner requested before
    // the menu existed is started now.
    if (this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.refreshInProgressPending) {
        startRefreshAnimation();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (this.pendingInfoTask != null) {
      this.pendingInfoTask.cancel(true);
      this.pendingInfoTask = null;
    }
    // Drops the service reference after the fetch is cancelled. The unbinding already happened in
    // onStop.
    this.pendingInfoItem = null;
    this.audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = true;
    switch (menuItem.getItemId()) {
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
        // Shuffle entries leave handled false so super also sees them. Repeat entries do so
        // only when there is no playlist.
        handled = false;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_all:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          handled = false;
        }
        break;
      // Saves the scroll position, then asks the manager to rebuild the list. The spinner runs
      // until the EXPANDED or ERROR broadcast.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        break;
      case R.id.stop:
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case R.id.goto_current_track:
        // Shows the no_current_track message without checking the list.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.share:
        // The service's now-playing text is preferred unless it is empty or the no_track text. For
        // a web link, the uri is appended with a space. When the service has no track, the list's
        // current item goes through buildNowPlayingText instead, and an empty result falls back to
        // the app label.
        String str = "";
        if (this.audioService == null || !this.audioService.hasTrack()) {
          if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            str = buildNowPlayingText(this.playlist.getCurrentItem());
          }
        } else {
          String nowPlaying = this.audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
            str = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = this.audioService.getCurrentItem();
          if (currentItem != null && currentItem.isWebLink()) {
            if (str.length() > 0) {
              str = str + " ";
            }
            str = str + currentItem.uri;
          }
        }
        if (str.length() == 0) {
          str = getString(R.string.listening_to, AppLabel.getLabel(this, this.themeResId));
        }
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", str);
        startActivity(intent);
        break;
      default:
        handled = false;
        break;
    }
    if (handled || super.onOptionsItemSelected(menuItem)) {
      return true;
    }
    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saving here keeps the scroll row current for refreshPlaylistView when the screen returns.
    savePlaylistState();
    this.retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Each section (artist, album, year, Shoutcast, description) shows its heading, rule and text
    // only when its field is non-empty, and otherwise all three are GONE.
    if (id == 2) {
      if (this.showingTrackInfo && this.trackInfoView != null) {
        TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // A null or empty title shows the track_has_no_title text instead.
          if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
            titleText.setText(getString(R.string.track_has_no_title));
          } else {
            titleText.setText(this.trackInfoTitle);
          }
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
        if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
        if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
        if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
        if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
        if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null) {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so it runs after the dialog lays out its new text. Scrolling
              // before layout would not land on the restored offset.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
      }
    } else if (id == 3) {
      // The fetch is chosen by item kind. Live streams get ShoutcastInfoFetcher for Shoutcast
      // data, assets get AssetTrackInfoTask on a file descriptor, and other items get
      // UrlTrackInfoTask. Each path ends in the track info dialog.
      final AudioItem audioItem = this.pendingInfoItem;
      if (audioItem != null) {
        if (audioItem.trackType.isLiveStream()) {
          // A live stream whose uri equals lastBadHtml skips the network fetch and shows the
          // dialog with empty station data.
          if (isNewBadHtml(audioItem.uri)) {
            this.pendingInfoItem = audioItem;
            ShoutcastInfoFetcher htmlFetchTask = new ShoutcastInfoFetcher(new Audio165315PlaylistListener(this, audioItem));
            this.pendingInfoTask = htmlFetchTask;
            htmlFetchTask.execute(new String[]{audioItem.uri});
            return;
          }
          showTrackInfo(audioItem, ShoutcastInfo.empty());
          return;
        }
        this.pendingInfoItem = audioItem;
        TrackInfoCallback metadataTarget = new Audio165315TrackInfoListener(this, audioItem);
        if (audioItem.isAsset()) {
          AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(metadataTarget);
          this.pendingInfoTask = assetInfoTask;
          try {
            String uri = audioItem.uri;
            String folder = this.playlist != null ? this.playlist.folder : null;
            // Asset paths are relative to the playlist folder when there is one. For example,
            // folder "audio" and uri "a.mp3" open "audio/a.mp3", and with no folder or an empty
            // one, "a.mp3".
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
          } catch (IOException e) {
            e.printStackTrace();
            this.pendingInfoTask = null;
            this.pendingInfoItem = null;
            if (this.handler != null) {
              this.handler.post(new Audio165315ShowInfoRunnable(this, audioItem));
            }
          }
        } else {
          UrlTrackInfoTask localInfoTask = new UrlTrackInfoTask(metadataTarget);
          this.pendingInfoTask = localInfoTask;
          localInfoTask.execute(new String[]{audioItem.uri});
        }
      } else if (this.handler != null) {
        this.handler.post(new Audio165315ErrorRunnable(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem findItem = menu.findItem(R.id.shuffle_mode);
    if (findItem != null) {
      SubMenu subMenu = findItem.getSubMenu();
      if (subMenu != null) {
        MenuItem findItem2 = subMenu.findItem(getShuffleMode() == Playlist.PlaylistOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (findItem2 != null) {
          findItem2.setChecked(true);
        }
      }
    }
    MenuItem findItem3 = menu.findItem(R.id.repeat_mode);
    if (findItem3 != null) {
      SubMenu subMenu2 = findItem3.getSubMenu();
      if (subMenu2 != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Defaults to the off entry, so a mode outside the three cases still checks an entry.
        int i = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF:
            i = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            i = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            i = R.id.repeat_mode_all;
            break;
        }
        MenuItem findItem4 = subMenu2.findItem(i);
        if (findItem4 != null) {
          findItem4.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAs(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAs(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setMediaAs(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // For an expandable list, the step repeated depends on the manager's saved status. EXPANDED
    // expands again, and SAVED reloads with a max age of one day (86400000 ms).
    if (this.playlistExpandable) {
      ContentAds.refresh();
      PlaylistStatus status = Audio165315_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(86400000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    if (this.pendingInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read from the open dialog at save time, so recreation can put it back
    // through onPrepareDialog.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgressPending);
    bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!this.audioServiceBound && !this.audioServiceBinding) {
      this.audioServiceBinding = true;
      // The intent carries the START action and PLAYER_TYPE 0, and is used here only for binding.
      Intent intent = new Intent("com.belsanex.SurahAlFalaq.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.belsanex.SurahAlFalaq.extra.PLAYER_TYPE", 0);
      bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheServiceBound) {
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.belsanex.SurahAlFalaq.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.belsanex.SurahAlFalaq.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.belsanex.SurahAlFalaq.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.belsanex.SurahAlFalaq.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.belsanex.SurahAlFalaq.broadcast.ERROR");
      intentFilter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter intentFilter2 = new IntentFilter("com.belsanex.SurahAlFalaq.SetRingtoneService.RINGTONE_SET");
      intentFilter2.addAction("com.belsanex.SurahAlFalaq.SetRingtoneService.ERROR");
      intentFilter2.addCategory("android.intent.category.DEFAULT");
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        registerReceiver(this.setRingtoneReceiver, intentFilter2);
      }
    }
    if (this.playlistManagerReceiver == null) {
      IntentFilter intentFilter3 = new IntentFilter("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter3.addAction("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter3.addAction("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter3.addAction("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter3.addAction("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.ERROR");
      intentFilter3.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        registerReceiver(this.playlistManagerReceiver, intentFilter3);
      }
    }
    updateSeekBar();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // Skipped while the manager is already saving, which avoids starting a second SAVE.
    if (this.playlistExpandable && !Audio165315_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.audioServiceBound) {
      unbindService(this.audioServiceConnection);
      this.audioServiceBound = false;
      this.audioServiceBinding = false;
    }
    if (this.cacheServiceBound) {
      unbindService(this.cacheServiceConnection);
      this.cacheServiceBound = false;
    }
    if (this.audioServiceReceiver != null) {
      unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    this.trackTitleText = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * -1 means no swatch colour, so the controls background stays as it was. targetColor goes to
   * applyThemeColors, where -1 means the tint is taken from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int paletteColor, int targetColor) {
    // The swatch colour also becomes the background of the control bar.
    if (paletteColor != -1) {
      this.toolbarSwatchColor = paletteColor;
      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (linearLayout != null) {
        linearLayout.setBackgroundColor(this.toolbarSwatchColor);
      }
    }
    applyThemeColors(targetColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reacts to AudioService broadcasts only while the service holds this screen's list. Broadcasts
   * about any other list are ignored.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingThisPlaylist()) {
        if ("com.belsanex.SurahAlFalaq.broadcast.STATE_CHANGED".equals(action)) {
          String stringExtra = intent.getStringExtra("com.belsanex.SurahAlFalaq.extra.STATE");
          intent.getIntExtra("com.belsanex.SurahAlFalaq.extra.PLAYER_TYPE", 0);
          switch (AudioService.PlaybackState.valueOf(stringExtra)) {
            // Preparing shows the pause button, the title and a reset time, and stops the
            // blinking.
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              if (seekHider != null && currentTimeText != null) {
                seekHider.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (seekHider != null && currentTimeText != null) {
                seekHider.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              // On stop, the title is cleared unless it is empty or already shows the no_track
              // text.
              if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              // updateSeekBar sets the new duration and restarts the one-second polling.
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (seekHider != null && currentTimeText != null) {
                seekHider.stop();
                currentTimeText.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (seekHider != null) {
                seekHider.start();
              }
              break;
            default:
              break;
          }
          // The rows are redrawn after every state change, so the row highlight follows the
          // service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.belsanex.SurahAlFalaq.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int intExtra = intent.getIntExtra("com.belsanex.SurahAlFalaq.extra.SEEK_POSITION", 0);
            seekBar.setProgress(intExtra);
            setCurrentTimeText(TimeFormat.format(intExtra));
          }
        } else if ("com.belsanex.SurahAlFalaq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String stringExtra2 = intent.getStringExtra("com.belsanex.SurahAlFalaq.extra.NOW_PLAYING_TEXT");
          // An empty text shows no_track. While stopped with a real title shown, an incoming text
          // blanks the title. For example, after "Song A" was shown and the service stopped, any
          // new text sets it to "".
          if (stringExtra2 == null || stringExtra2.length() == 0) {
            stringExtra2 = getString(R.string.no_track);
          } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            stringExtra2 = "";
          }
          setTrackTitle(stringExtra2);
        } else if (!"com.belsanex.SurahAlFalaq.broadcast.TRACK_CHANGED".equals(action) && "com.belsanex.SurahAlFalaq.broadcast.ERROR".equals(action)) {
          String stringExtra3 = intent.getStringExtra("com.belsanex.SurahAlFalaq.extra.ERROR_MESSAGE");
          if (stringExtra3 != null) {
            setTrackTitle(stringExtra3);
          }
        }
      }
    }
  }

  /**
   * Handles results from the playlist manager. LOADED and EXPANDED swap in the published list,
   * apply the stored modes and hand the list to the service. NOT_LOADED starts an expansion, and
   * an ERROR_EXPANDING status stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean attachToService = true;
      String action = intent.getAction();
      if ("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // attachToService is decided against the playlist held before the swap below. It stays
        // true only when the service is bound and holds either no playlist or one that
        // isSame matches, so a newly loaded list never takes over playback of a different
        // list.
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))) {
          attachToService = false;
        }
        // The stored modes override those in the loaded list, so a reload keeps the user's shuffle
        // and repeat choices.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistOrder shuffleMode = getShuffleMode();
        Playlist loaded = Audio165315_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.order = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // The freshly loaded list is saved straight back through the manager.
          savePlaylist();
          if (attachToService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (seekHider != null) {
              seekHider.start();
            }
          }
        }
      } else if ("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same rule as for a loaded list. attachToService is decided against the list held before
        // the swap.
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSame(playlist))) {
          attachToService = false;
        }
        Playlist.RepeatMode repeatMode2 = getRepeatMode();
        Playlist.PlaylistOrder shuffleMode2 = getShuffleMode();
        Playlist expanded = Audio165315_PlaylistManager.getCurrentPlaylist();
        if (expanded != null) {
          playlist = expanded;
          playlist.repeatMode = repeatMode2;
          playlist.order = shuffleMode2;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (attachToService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
          }
        }
        stopRefreshAnimation();
      } else if (!"com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.belsanex.SurahAlFalaq.Audio165315.PlaylistManager.broadcast.ERROR".equals(action)) {
        String stringExtra = intent.getStringExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.STATUS");
        if (stringExtra != null) {
          // valueOf throws when the status is not a PlaylistStatus name. Statuses other than
          // ERROR_EXPANDING are ignored.
          switch (PlaylistStatus.valueOf(stringExtra)) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Runs in the background to align the cache service's entries with the list. It returns whether
   * any entry changed, and onPostExecute then redraws the rows on the UI thread. Cancellation is
   * checked before each item.
   */
  final class PlaylistCacheSyncTask extends AsyncTask {
    Audio165315 activity;

    @Override
    protected final Object doInBackground(Object[] objArr) {
      boolean changed;
      // With no list or no bound cache service, nothing is checked and the result is false.
      if (this.activity.playlist == null || this.activity.audioCacheService == null) {
        changed = false;
      } else {
        boolean cacheEnabled = CachePolicy.isCacheEnabled();
        boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
        if (this.activity.audioService != null) {
          boolean isCurrentPlaylist = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() stands as the current item, and
          // isCurrentPlaylist being false keeps the status branch below from running.
          AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          int i = 0;
          changed = false;
          while (i < count && !isCancelled()) {
            AudioItem item = this.activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentItem = item.isSameTrack(currentItem);
              if (this.activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                // An entry marked downloaded is reset to not downloaded when caching is off, the
                // uri is empty, or the cached file is missing.
                if (cacheItem.downloaded && !(cacheEnabled && this.activity.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.activity.audioCacheService.getPath(uri)).exists())) {
                  this.activity.audioCacheService.setItemDownloaded(uri, false);
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto download on, a QUEUED entry that can be cached and is not a live
                // stream starts downloading. A PLAYING or STREAMING entry that is not the
                // service's current track is set to STOPPED.
                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.trackType.isLiveStream()) {
                    this.activity.audioCacheService.download(item.uri, false, false);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while audio plays, and
              // PAUSED while it is paused.
              if (isCurrentPlaylist && isCurrentItem) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                    changed = true;
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                    changed = true;
                  }
                } else if (this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
            i++;
          }
        } else {
          // Without the audio service, only the downloaded flags are checked, because no item can
          // be current.
          int count2 = this.activity.playlist.size();
          changed = false;
          for (int i2 = 0; i2 < count2 && !isCancelled(); i2++) {
            AudioItem item2 = this.activity.playlist.getItem(i2);
            if (item2 != null) {
              String uri2 = item2.uri;
              if (this.activity.audioCacheService.hasItem(uri2)) {
                CacheItem cacheItem2 = this.activity.audioCacheService.getItem(uri2);
                if (cacheItem2.downloaded && !(cacheEnabled && this.activity.audioCacheService != null && uri2 != null && uri2.length() > 0 && new File(this.activity.audioCacheService.getPath(uri2)).exists())) {
                  this.activity.audioCacheService.setItemDownloaded(uri2, false);
                  changed = true;
                }
              }
            }
          }
        }
      }
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object obj) {
      Boolean bool = (Boolean) obj;
      // A cancelled task or an unchanged cache leaves the list as it is.
      if (!isCancelled() && bool.booleanValue() && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.belsanex.SurahAlFalaq.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.belsanex.SurahAlFalaq.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
