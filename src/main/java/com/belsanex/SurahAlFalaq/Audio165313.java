package com.belsanex.SurahAlFalaq;

import android.Manifest;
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

/**
 * Plays the audio tracks of a playlist.
 */
public class Audio165313 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.OnTrackMenuListener {
    /**
     * Request codes 1 to 3 serve twice: as the runtime permission request code and as the pending
     * action stored in pendingRequestCode, which requestStoragePermission and
     * onRequestPermissionsResult map to ringtone, notification or alarm respectively.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_REQUEST = 2;
    private static final int SET_ALARM_REQUEST = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone action only when a result arrives with this code.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;
    /**
     * Name of the file the playlist manager service loads from and saves to; it is passed in every
     * load, save and expand intent sent from this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio165313_playlist.json";
    /**
     * Shared preferences file holding the PLAYLIST_MODE and REPEAT_MODE names; the list scroll
     * position and player state go to the activity's own getPreferences file instead, so the two
     * kinds of setting live in different files.
     */
    private static final String PREFERENCES_FILENAME = "com.belsanex.SurahAlFalaq.AudioActivity";

    /**
     * Bundle keys for the track info dialog state, written in onSaveInstanceState and read back in
     * onCreate so an open dialog or an in-flight fetch survives recreation.
     */
    private static final String TRACK_INFO_ITEM_KEY = "GettingTrackInfo";
    private static final String BAD_PARTIAL_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_VISIBLE_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Bundle keys for the deferred refresh spinner, the refresh menu flag, playlist expandability
     * and the status line, all restored in onCreate.
     */
    private static final String START_PROGRESS_ON_TOP_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static boolean firstLaunch = true;
    /**
     * One resolver shared by every instance of this screen, asked by isParentReachable whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

    /**
     * Latest palette colour from onToolbarSwatchReady, used as the music controls background.
     */
    private int swatchColor;
    /**
     * Text last put in the title line by setTrackTitle; it is saved across recreation and compared
     * with the no_track string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Set when the playback service connects and cleared only in onDestroy; because binding is
     * asynchronous most callers null-check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onStop unbinds or the service disconnects;
     * onStart binds again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background reconciliation of cache states, started each time the cache service connects and
     * cancelled in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Root view of the track info dialog, inflated once in onCreateDialog and reused by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Contents of the track info dialog: showTrackInfo fills them, onSaveInstanceState saves them,
     * and onPrepareDialog shows each text section only when it is non-empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up; cleared when the fetch
     * reports back, is cancelled, or its asset cannot be opened.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch started by onPrepareDialog for dialog 3; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    CancellableTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml, saved and restored with instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list comes through the playlist manager; it gates loading in onCreate,
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the service are available;
     * onCreate resets it to false and each consumer clears it after acting.
     */
    private boolean playPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, kept only when needRefresh is set; null before the menu is built or
     * when refresh was removed from it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before refreshMenuItem existed, so onCreateOptionsMenu
     * can show it later; showRefreshProgress and hideRefreshProgress clear it once the spinner is
     * handled.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist can be expanded.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK button and cancel
     * listener set it back to false.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list; after onServiceConnected adopts the service's copy it may be
     * the very object the service holds, so index and state changes are shared.
     */
    private Playlist playlist;
    private CacheStore pendingLoader;

    /**
     * View references cached lazily; titleView and seekBar are dropped in onStop, and playTrack
     * nulls titleView so that the next updateSeekBar rewrites the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // -1 until resolved in onCreate
    int fallbackIndex = -1;

    /**
     * Action and list position waiting on a permission step, -1 when nothing is pending; they
     * survive the trip to the settings screen and the permission dialog.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * Re-read from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Tints for icons and texts: the active colour for controls and enabled modes, the inactive
     * one for disabled shuffle and repeat; applyThemeColors replaces both.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBinding blocks a second bindService while one is in flight; onStop clears both flags
     * after unbinding so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the row context menu entries and for pinning the share action in the toolbar.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Visibility the current-time label takes on the next blink tick.
     */
    private boolean blinkVisible = false;
    /**
     * Handler bound to the thread that constructs the activity; showTrackInfo and the dialog 3
     * failure paths post their UI work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connection to AudioService; its callbacks follow the bindService calls in onStart and
     * playTrack.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the seek bar, starts blinking when paused,
        // and reconciles playlists: an empty service playlist receives this one, while an
        // equivalent one (isSame) replaces the activity's own object so both sides share the
        // current index and state. A different, non-empty service playlist is left as it is.
        // Finally the shuffle and repeat icons are redrawn from the stored preferences.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing loaded, so it takes this playlist, with the retry count
                // reset and auto-resume turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A deferred play request is honoured now that the service exists, then cleared so
                // it runs once.
                if (playPending) {
                    playTrack(0);
                    playPending = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; on connect it selects this screen's cache file and starts a
     * CacheRefreshTask, handing it this activity before execute because the task reads every field
     * through that reference.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio165313_cache.dat");
            cacheRefreshTask = new CacheRefreshTask();
            cacheRefreshTask.activity = Audio165313.this;
            cacheRefreshTask.execute();
        }

        // Clears pendingLoader as well as the bound flag.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, so the elapsed time
     * blinks; it is started on Paused and stopped on Preparing, Playing and Stopped.
     */
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label, then reposts itself after
     * 1000 ms while the service still reports playing, so it stops by itself at pause or stop. A
     * position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share and now-playing text: title followed by a bracket of album, artist and year
     * with empty parts skipped, plus the URI for web links; without a title the URI alone is used.
     * Example: title Dawn, no album, artist Sam, year 2001 gives Dawn (Sam, 2001), which is then
     * wrapped by the listening_to string. A null item leaves the middle empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            nowPlaying = audioItem.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Web links append their address after a space, for example Dawn (Sam, 2001)
                // followed by the track URI.
                if (audioItem.isWebLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = audioItem.uri;
                } else {
                    nowPlaying = "";
                }
            }
        }
        return getString(com.belsanex.SurahAlFalaq.R.string.listening_to, nowPlaying);
    }

    /**
     * Maps a RingtoneManager type to its label for user messages; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        String typeLabel = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(com.belsanex.SurahAlFalaq.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(com.belsanex.SurahAlFalaq.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(com.belsanex.SurahAlFalaq.R.string.alarm_sound);
                break;
            default:
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append("Invalid type: ");
                messageBuilder.append(ringtoneType);
                String errMessage = messageBuilder.toString();
                throw new IllegalArgumentException(errMessage);
        }
        return typeLabel;
    }

    /**
     * Reuses a single Toast, so a new message replaces the text of the one already created; null
     * or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Records the action and position, then either runs setRingtoneFor at once when storage write
     * permission is already granted, or asks for it: through a rationale dialog first when the
     * platform advises one, directly otherwise. The answer arrives in onRequestPermissionsResult
     * under the same request code, which reads the position back from pendingPosition.
     */
    private void requestStoragePermission(int requestCode, int position) {
        final int finalRequestCode = requestCode;
        pendingRequestCode = requestCode;
        pendingPosition = position;
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We do not have this permission yet, so ask the user.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission with the recorded code; Cancel, any other button, or
                // dismissing the dialog clears the pending action.
                showConfirmDialog(getString(com.belsanex.SurahAlFalaq.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                            Audio165313.this,
                                            new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            },
                                            pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        }
                );
            } else {
                // Has no effect if the user has previously denied permission and
                // checked the box to not show again.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        finalRequestCode);
            }
        } else {
            // Permission already held: perform the action now and clear the pending pair; an
            // unknown code does nothing besides the clearing.
            switch (finalRequestCode) {
                case SET_RINGTONE_REQUEST:
                    setRingtoneFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_REQUEST:
                    setRingtoneFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_REQUEST:
                    setRingtoneFor(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /*
     * Get permission from the user to write settings. ACTION_MANAGE_WRITE_SETTINGS
     * only works on Marshmallow and above.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Remembers the action so onActivityResult can continue with requestStoragePermission
        // after the settings screen returns; declining or cancelling clears it.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        final String message = getString(com.belsanex.SurahAlFalaq.R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app rather
                            // than the general list.
                            intent.setData(Uri.parse("package:com.belsanex.SurahAlFalaq"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
            }
        );
    }

    // Hands the given playlist to the service, keeping the service's current track if it is in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service already holds a list
        // that neither matches the activity's current list nor is equivalent to the new one, it
        // returns early and the service keeps its own list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // Index recovery runs only when the service's list does not match the activity's
                // old playlist: the service's current index is kept unless it is -1 or points at a
                // track other than the one really playing, in which case the playing item is
                // looked up in the new list, by item first and then by URI. Example: service index
                // 3 while b.mp3 plays and the new list holds b.mp3 at 1, so the new list's index
                // becomes 1; no match gives -1 and leaves the index untouched.
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.sameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            position = newPlaylist.indexOf(nowPlayingItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(nowPlayingItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list inherits the service's playback state before the swap, and the
                // retry count restarts at 0.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only with a connected cache service, a non-empty URI and an existing file at the cache
     * path the service gives for that URI.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * With -1 the active colour comes from the toolbar theme's foreground, otherwise it is the
     * given swatch; the inactive colour is a dimmed form of the active one when a toolbar theme
     * resolves, else the same. Transport controls, title and times take the active colour, the
     * shuffle and repeat indicators the inactive one until updateShuffleIcon and updateRepeatIcon
     * retint them.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeRes = ThemeUtils.getResourceId(this, com.belsanex.SurahAlFalaq.R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, themeRes));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.getResourceId(this, com.belsanex.SurahAlFalaq.R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils
                .getDimmedColor(ThemeUtils.obtainTheme(this, themeRes), activeColor);
        }

        ImageView playIcon = (ImageView) findViewById(com.belsanex.SurahAlFalaq.R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(com.belsanex.SurahAlFalaq.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(com.belsanex.SurahAlFalaq.R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(com.belsanex.SurahAlFalaq.R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(activeColor);
        }

        ImageView skipToPreviousIcon = (ImageView) findViewById(com.belsanex.SurahAlFalaq.R.id.prev);
        if (skipToPreviousIcon != null) {
            skipToPreviousIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView skipToNextIcon = (ImageView) findViewById(com.belsanex.SurahAlFalaq.R.id.next);
        if (skipToNextIcon != null) {
            skipToNextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleModeIcon = (ImageView) findViewById(com.belsanex.SurahAlFalaq.R.id.indicator_shuffle);
        if (shuffleModeIcon != null) {
            shuffleModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatModeIcon = (ImageView) findViewById(com.belsanex.SurahAlFalaq.R.id.indicator_repeat);
        if (repeatModeIcon != null) {
            repeatModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeTextView = (TextView) findViewById(com.belsanex.SurahAlFalaq.R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(activeColor);
        }
    }

    /**
     * One listener serves both buttons, so it must tell them apart by its which argument; back or
     * an outside touch reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Reconciles the cache service's per-track states with what is on disk and what is playing,
     * off the main thread, and returns a Boolean telling onPostExecute whether the list needs
     * redrawing. The activity field must be set before execute, and both loops stop early once the
     * task is cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio165313 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistChanged = false;
            // Nothing is done until both the playlist and the cache service exist; the result is
            // then false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean deleteExpiredPolicy = CachePolicy.isCacheEnabled();
                boolean updateQueuedPolicy = CachePolicy.isAutoDownloadEnabled();
                // With a playback service, states are also reconciled with the current track:
                // nowPlayingItem is the service's current item only when it plays this same list,
                // otherwise an empty item.
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSame(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameTrack(nowPlayingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked cached is marked uncached unless the cache
                                // policy is enabled and its file still exists. Example: policy
                                // enabled but file deleted leads to setItemDownloaded(uri, false). Policy
                                // disabled leads to setItemDownloaded(uri, false) even if the file is
                                // there.
                                if (cacheItem.downloaded && !(deleteExpiredPolicy && activity.cacheFileExists(uri))) {
                                    activity.cacheService.setItemDownloaded(uri, false);
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are resumed when auto-download is on, for
                                // cacheable tracks that are not live streams. Entries still in
                                // PLAYING or STREAMING for a track other than the current one are
                                // set to STOPPED: if item 2 shows PLAYING while item 5 is now
                                // playing, item 2 becomes STOPPED.
                                if (updateQueuedPolicy
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isNowPlaying)) {
                                    // reset state for items that never left playing state
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current track's entry is set from the service: STREAMING or
                            // PLAYING while playing, chosen by isStreaming, and PAUSED when
                            // paused; a stopped service leaves it as it was.
                            if (samePlaylist && isNowPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                        playlistChanged = true;
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                        playlistChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked, by the
                    // same rule as in the branch above.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(deleteExpiredPolicy && activity.cacheFileExists(uri))) {
                                activity.cacheService.setItemDownloaded(uri, false);
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        /**
         * Runs on the main thread; redraws the whole list only when something changed and the task
         * was not cancelled in the meantime.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Applies the order to the activity's list and to the service's list, shuffling for SHUFFLE,
     * then updates the icon, stores the name under PLAYLIST_MODE with a synchronous commit and
     * shows the message if one is given. Menu items pass null, the shuffle button passes a
     * confirmation text.
     */
    private void setShuffleMode(Playlist.PlaylistOrder order, String message) {
        if (playlist != null) {
            playlist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.order = order;
            if (order == Playlist.PlaylistOrder.SHUFFLE) {
                // The service's list is shuffled separately only when isSameOrder says its order
                // differs from the activity's freshly shuffled list.
                boolean equalPlaylists = false;
                if (playlist != null) {
                    equalPlaylists = servicePlaylist.isSameOrder(playlist);
                }
                if (!equalPlaylists) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(order);
        SharedPreferences prefs = null;
        prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and on the activity's list, redraws the icon, stores the name
     * under REPEAT_MODE with a synchronous commit and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = null;
        prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
     * other value reset the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.PlaylistOrder order) {
        ImageButton shuffleModeIcon =
                (ImageButton) findViewById(com.belsanex.SurahAlFalaq.R.id.indicator_shuffle);
        if (shuffleModeIcon != null) {
            switch (order) {
                case SEQUENTIAL:
                    shuffleModeIcon.setImageDrawable(getResources().getDrawable(
                            com.belsanex.SurahAlFalaq.R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeIcon.setImageDrawable(getResources().getDrawable(
                            com.belsanex.SurahAlFalaq.R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
     * repeat icon active; any other value falls back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIcon = (ImageView) findViewById(com.belsanex.SurahAlFalaq.R.id.indicator_repeat);
        if (repeatModeIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(
                            com.belsanex.SurahAlFalaq.R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(
                            com.belsanex.SurahAlFalaq.R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(
                            com.belsanex.SurahAlFalaq.R.drawable.ic_repeat_black_24dp));
                    int tint = ThemeUtils.getColor(this,
                            com.belsanex.SurahAlFalaq.R.attr.colorPrimary);
                    repeatModeIcon.setColorFilter(tint);
                    repeatModeIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(
                            com.belsanex.SurahAlFalaq.R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Fills a row's context menu; the group id selects the action and the item id carries the list
     * position, which onContextItemSelected reads back. Group 6 opens track info, groups 1 to 3
     * set ringtone, notification and alarm sounds, group 4 shares. An invalid position yields an
     * empty menu.
     */
    @Override
    public void populateTrackMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0,
                        com.belsanex.SurahAlFalaq.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.belsanex.SurahAlFalaq.R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasTelephony, matching setRingtoneFor, which
            // refuses ringtones on devices without it.
            if (showRingtoneMenu && hasTelephony()) {
                contextMenu.add(1, position, 0,
                        com.belsanex.SurahAlFalaq.R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(2, position, 0,
                        com.belsanex.SurahAlFalaq.R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(3, position, 0,
                        com.belsanex.SurahAlFalaq.R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(4, position, 0,
                        com.belsanex.SurahAlFalaq.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Also records the text in statusText so it survives recreation and can be compared with the
     * no_track text later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.belsanex.SurahAlFalaq.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(com.belsanex.SurahAlFalaq.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.belsanex.SurahAlFalaq.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows pause and hides play only when the service is playing and is playing this very
     * playlist; in every other case play shows and pause hides. Buttons are looked up lazily on
     * first use.
     */
    private void updatePlayPauseButtons(boolean audioPlaying) {
        audioPlaying = audioPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.belsanex.SurahAlFalaq.R.id.play);
        }
        if (playButton != null) {
            if (audioPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.belsanex.SurahAlFalaq.R.id.pause);
        }
        if (pauseButton != null) {
            if (audioPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the first fully visible row (0 when none is fully visible) and, with a playlist, its
     * state name and current index to the activity's own preferences; refreshAdapter later scrolls
     * back to listIndex. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemIndex == -1) {
                firstCompletelyVisibleItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemIndex);
                    if (playlist != null) {
                        String playerState = playlist.state.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the playlist's cursor to index, then, if the adapter has an item there and a service
     * reference exists, hands the service this playlist and starts it with a play intent carrying
     * TRACK_INDEX. If the connection is not bound, it binds with the same intent and
     * onServiceConnected refreshes the UI; otherwise updateSeekBar runs at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra(
                        "com.belsanex.SurahAlFalaq.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks the seek bar up again on each call. It is enabled only when the service plays this
     * playlist: the maximum becomes the track duration, progress and both time labels follow the
     * service with 0:00 for -1, the updater starts while playing, and user drags seek the service.
     * Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(com.belsanex.SurahAlFalaq.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int newPosition, boolean isFromUser) {
                                // Only user drags seek, and only while this playlist is the one
                                // playing; the setProgress calls made by this class arrive with
                                // isFromUser false and are ignored here.
                                if (isFromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(newPosition);
                                    }
                                    setCurrentTimeText(TimeFormat.format(newPosition));
                                }
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Requires mounted external storage, a playlist and an item at position; live streams, and
     * ringtones on devices without telephony, are refused with a toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and does the actual
     * work.
     */
    private void setRingtoneFor(int position, int ringtoneType) {
        String stage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(stage)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        String message = getString(
                                com.belsanex.SurahAlFalaq.R.string.unable_to_set_live_stream,
                                ringtoneTypeLabel(ringtoneType));
                        Toast.makeText
                                (this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText
                                (this, com.belsanex.SurahAlFalaq.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra(
                                "com.belsanex.SurahAlFalaq.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.belsanex.SurahAlFalaq.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.belsanex.SurahAlFalaq.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText
                            (this, com.belsanex.SurahAlFalaq.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText
                        (this, com.belsanex.SurahAlFalaq.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    com.belsanex.SurahAlFalaq.R.string.unable_to_set_no_external_storage,
                    ringtoneTypeLabel(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Target of the info fetches: clears the fetch state at once, then on the handler closes the
     * progress dialog, fills the dialog fields and opens dialog 2. For streams with status data
     * the title gains the current song after a blank line, and a status block lists online state,
     * listeners, peak, maximum and bitrate, one per line; otherwise only title and description are
     * used. Artist, album and year are emptied here.
     */
    void showTrackInfo(AudioItem topItem, ShoutcastInfo info) {
        final AudioItem track = topItem;
        final ShoutcastInfo shoutcastInfo = info;
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    track.title + lineEnding + lineEnding + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // A serverStatus of 0 reads as offline and any other value as online.
                        trackInfoShoutcast = "" +
                            (shoutcastInfo.serverStatus != 0
                                    ? getString(com.belsanex.SurahAlFalaq.R.string.metadata_status_online)
                                    : getString(com.belsanex.SurahAlFalaq.R.string.metadata_status_offline)) +
                            lineEnding + getString(
                                com.belsanex.SurahAlFalaq.R.string.metadata_current_listeners,
                                        shoutcastInfo.currentListeners,
                                        shoutcastInfo.uniqueListeners) +
                            lineEnding + getString(
                                com.belsanex.SurahAlFalaq.R.string.metadata_peak_listeners,
                                        shoutcastInfo.peakListeners) +
                            lineEnding + getString(
                                com.belsanex.SurahAlFalaq.R.string.metadata_max_listeners,
                                        shoutcastInfo.maxListeners) +
                            lineEnding + getString(
                                com.belsanex.SurahAlFalaq.R.string.metadata_bitrate,
                                        shoutcastInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new dialog starts scrolled to the top; only a restored dialog reuses the
                    // offset read in onCreate.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(track.uri);
                }
            });
        }
    }

    /**
     * Drops the status-page fetch in flight and its pending item.
     */
    void clearFetchHtmlTask() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Drops the metadata fetch in flight and its pending item.
     */
    void clearFetchMetadataTask() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * True when url is non-null and differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean newBadHtml = (url != null && !url.equals(lastBadHtml));
        return newBadHtml;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; valueOf throws IllegalArgumentException for
     * a stored name that is not a constant. The fallbacks to the playlist, the service and
     * SEQUENTIAL apply only when no preferences object is returned.
     */
    private Playlist.PlaylistOrder loadShuffleMode() {
        Playlist.PlaylistOrder order = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE",
                            Playlist.PlaylistOrder.SEQUENTIAL.name());
            order = Playlist.PlaylistOrder.valueOf(modeName);
        }
        if (order == null) {
            if (playlist != null) {
                order = playlist.order;
            } else if (audioService != null) {
                order = audioService.getPlaylistOrder();
            } else {
                order = Playlist.PlaylistOrder.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * Same scheme for REPEAT_MODE with OFF as default; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Builds a playlist from an expander carrying this list's id and the stored order and repeat
     * mode, publishes it through setCurrentPlaylist, and asks the manager service to expand it
     * from the four resource arrays and save the result to PLAYLIST_FILENAME. The outcome comes
     * back as a PLAYLIST_EXPANDED or ERROR broadcast, with the refresh spinner showing meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio165313_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio165313/playlist_637629_495624_165313";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.order = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio165313_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILES_RES_ID",
                com.belsanex.SurahAlFalaq.R.array.Audio165313_track_files);
        intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.TITLES_RES_ID",
                com.belsanex.SurahAlFalaq.R.array.Audio165313_track_titles);
        intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.belsanex.SurahAlFalaq.R.array.Audio165313_track_descriptions);
        intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.belsanex.SurahAlFalaq.R.array.Audio165313_track_types);
        intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Publishes the current playlist as the manager's current one, then asks the manager service
     * to write it to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.action.SAVE", null,
                Audio165313.this, Audio165313_PlaylistManager.class);
        intent.putExtra("com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio165313_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist, passing maxAgeMillis as the allowed age;
     * success arrives as PLAYLIST_LOADED and failure as PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver answers with expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.action.LOAD", null,
                Audio165313.this, Audio165313_PlaylistManager.class);
        intent.putExtra(
                "com.belsanex.SurahAlFalaq.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(
                "com.belsanex.SurahAlFalaq.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call, passing this activity three times along with the
     * playlist and row layout, and later only swaps in the current playlist. It then scrolls to
     * the saved listIndex and, if a play was pending, starts track 0 only when the service is
     * stopped, or paused on a different list.
     */
    void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new AudioListAdapter(Audio165313.this, Audio165313.this,
                            Audio165313.this, playlist, com.belsanex.SurahAlFalaq.R.layout.audio_list_row_audio165313));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int firstCompletelyVisibleItemIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstCompletelyVisibleItemIndex);
                }
            }
            if (playPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                playPending = false;
            }
        }
    }

    /**
     * True only when the service exists and its playlist isSame as this one; every UI update
     * driven by the service is gated on this.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Wires the controls, restores dialog and menu state, then chooses the playlist source: while
     * the manager is idle, an expandable list is loaded through it and a fixed list is built
     * synchronously from the resource arrays and shown; while the manager is busy, its pending
     * broadcast delivers the list and only the flags and spinner are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(com.belsanex.SurahAlFalaq.R.string.Audio165313_activity_title);
        // The controls live in a ViewStub and the buttons found below exist only after it
        // inflates, so this must come first; NO_ID leaves the inflated root with its own id.
        ViewStub musicControlsStub = (ViewStub) findViewById(com.belsanex.SurahAlFalaq.R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(com.belsanex.SurahAlFalaq.R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.belsanex.SurahAlFalaq.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.belsanex.SurahAlFalaq.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(com.belsanex.SurahAlFalaq.R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.belsanex.SurahAlFalaq.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.belsanex.SurahAlFalaq.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.belsanex.SurahAlFalaq.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.belsanex.SurahAlFalaq.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackIndex == -1) {
            fallbackIndex = AppLabel.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when a fetch was in flight or the info dialog was open, which
        // changes the age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_VISIBLE_KEY);
            lastBadHtml = savedInstanceState.getString(BAD_PARTIAL_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_ITEM_KEY);
            restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(START_PROGRESS_ON_TOP_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            restoringTrackInfo = false;
        }
        playPending = false;
        if (!Audio165313_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.belsanex.SurahAlFalaq.R.array.Audio165313_track_types,
                    com.belsanex.SurahAlFalaq.R.array.Audio165313_track_files);
            if (playlistExpandable) {
                // needRefresh makes onCreateOptionsMenu keep the refresh action; when restoring
                // the info dialog the load is passed 0 instead of a day.
                needRefresh = true;
                // a fresh start accepts a saved playlist up to one day old
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A fixed list is built here from the resource arrays with the stored order and
                // repeat mode and shown at once, without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio165313/playlist_637629_495624_165313";
                Playlist.PlaylistExpander loaded = expander.loadFromResources(this,
                        com.belsanex.SurahAlFalaq.R.array.Audio165313_track_files,
                        com.belsanex.SurahAlFalaq.R.array.Audio165313_track_titles,
                        com.belsanex.SurahAlFalaq.R.array.Audio165313_track_descriptions,
                        com.belsanex.SurahAlFalaq.R.array.Audio165313_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.order = loadShuffleMode();
                loaded.repeatMode = loadRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // Manager already busy: on a fresh launch the flags are computed from the resources,
            // and a running expansion shows the spinner; the list itself arrives by broadcast.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        com.belsanex.SurahAlFalaq.R.array.Audio165313_track_types,
                        com.belsanex.SurahAlFalaq.R.array.Audio165313_track_files);
            }
            if (Audio165313_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAds.setup(this,
                (LinearLayout) findViewById(com.belsanex.SurahAlFalaq.R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // First tint comes from the toolbar theme; onToolbarSwatchReady retints once a palette
        // colour is known.
        applyThemeColors(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.belsanex.SurahAlFalaq.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared resolver with the material key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called by the base activity to set this screen's layout, which must contain the controls
     * stub and the recycler.
     */
    @Override
    protected void setContentView() {
        setContentView(com.belsanex.SurahAlFalaq.R.layout.audio_main);
    }

    /**
     * The share item is pinned to the toolbar or removed, and the refresh item is kept only when
     * needRefresh is set; a spinner requested before the menu existed (progressActive) is shown
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.belsanex.SurahAlFalaq.R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(com.belsanex.SurahAlFalaq.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.belsanex.SurahAlFalaq.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.belsanex.SurahAlFalaq.R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(com.belsanex.SurahAlFalaq.R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.belsanex.SurahAlFalaq.R.id.refresh);
        }
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(com.belsanex.SurahAlFalaq.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.PlaylistOrder shuffleMode = loadShuffleMode();
                int menuItemId = com.belsanex.SurahAlFalaq.R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    menuItemId = com.belsanex.SurahAlFalaq.R.id.shuffle_mode_off;
                }
                MenuItem modeMenuItem = shuffleSubMenu.findItem(menuItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(com.belsanex.SurahAlFalaq.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId = com.belsanex.SurahAlFalaq.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = com.belsanex.SurahAlFalaq.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = com.belsanex.SurahAlFalaq.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = com.belsanex.SurahAlFalaq.R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = com.belsanex.SurahAlFalaq.R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeMenuItem = repeatSubMenu.findItem(menuItemId);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        boolean prepared = super.onPrepareOptionsMenu(menu);
        return prepared;
    }

    /**
     * Share builds its text from the service's now-playing text plus the URI for web links, else
     * from the list's current item, falling back to the app label. Stop sends the stop action,
     * refresh saves the list position and re-expands, and the mode items update shuffle or repeat.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String trackInfo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String playlistInfo = audioService.getNowPlayingText();
                    if (playlistInfo != null && playlistInfo.length() > 0 &&
                            !playlistInfo.equals(getString(com.belsanex.SurahAlFalaq.R.string.no_track))) {
                        trackInfo = getString(
                                com.belsanex.SurahAlFalaq.R.string.listening_to, playlistInfo);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebLink()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackInfo = buildNowPlayingText(audioItem);
                }
                // Fallback when nothing else produced text: the listening_to string with the app
                // label at fallbackIndex.
                if (trackInfo.length() == 0) {
                    trackInfo = getString(
                        com.belsanex.SurahAlFalaq.R.string.listening_to,
                            AppLabel.getLabel(this, fallbackIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, com.belsanex.SurahAlFalaq.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows a spinner in place of the refresh item; when the menu is not built yet it only sets
     * progressActive so onCreateOptionsMenu applies it later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem,
                com.belsanex.SurahAlFalaq.R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressActive = false;
    }

    /**
     * Reports true unless a TelephonyManager is available and its phone type is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean isCellPhone = false;
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            isCellPhone = true;
        } else {
            isCellPhone = false;
        }
        return isCellPhone;
    }

    /**
     * Dispatches on the group id, with the item id as the list position. Groups 11 to 19 are not
     * added by populateTrackMenu: 14 and 15 play, 16 pauses and 17 stops only for the current
     * track of the list the service plays, 18 restarts or resets a cached size, 11 and 12 download
     * with and without autoplay, 13 cancels and 19 deletes a cached file. Unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        boolean handled = true;
        if (position != RecyclerView.NO_POSITION) {
            switch (menuItem.getGroupId()) {
                // Track info: the item is stored as pending and dialog 3 opens, whose
                // onPrepareDialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Ringtone-type actions go straight to the storage permission step when
                // write-settings access exists, otherwise first through the settings screen, after
                // which onActivityResult continues.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_REQUEST, position);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_REQUEST, position);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_REQUEST, position);
                        }
                    }
                    break;
                case 4:
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String trackInfo = buildNowPlayingText(audioItem);
                                if (trackInfo.length() == 0) {
                                    trackInfo = getString(
                                        com.belsanex.SurahAlFalaq.R.string.listening_to,
                                        AppLabel.getLabel(this, fallbackIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                            } else {
                                Toast.makeText
                                        (this, com.belsanex.SurahAlFalaq.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText
                                    (this, com.belsanex.SurahAlFalaq.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSame(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSame(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass()));
                        }
                    }
                    break;
                // On the playing track, seeks to 0 and zeroes its cached size; on any other track
                // it only zeroes the cached size, and redraws only when the cache service is
                // connected.
                case 18:
                    boolean updateAdapter = false;
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSame(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                updateAdapter = true;
                                if (cacheService != null) {
                                    cacheService.setItemSize(
                                            playlist.getUri(position), 0);
                                }
                            } else {
                                if (cacheService != null) {
                                    cacheService.setItemSize(
                                            playlist.getUri(position), 0);
                                    updateAdapter = true;
                                }
                            }
                        }
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Downloads go through the bound cache service when connected, else through a
                // DOWNLOAD intent that starts it; live streams and non-cacheable items are
                // skipped. Group 11 asks for autoplay, group 12 does not.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.trackType.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(
                                                audioItem.uri, false, true);
                                    } else {
                                        Intent intent = new Intent(
                                            "com.belsanex.SurahAlFalaq.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                            "com.belsanex.SurahAlFalaq.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra(
                                            "com.belsanex.SurahAlFalaq.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.trackType.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(
                                                audioItem.uri, false, false);
                                    } else {
                                        Intent intent = new Intent(
                                            "com.belsanex.SurahAlFalaq.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra(
                                            "com.belsanex.SurahAlFalaq.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra(
                                            "com.belsanex.SurahAlFalaq.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Deletion likewise falls back to a DELETE intent when the cache service is not
                // bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                    "com.belsanex.SurahAlFalaq.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                    "com.belsanex.SurahAlFalaq.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Below API 23 returns true without a check; from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return (canWrite);
    }

    /**
     * Stores the list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back from the background with an expandable list: an EXPANDED status triggers a fresh
     * expansion, a SAVED status reloads the file if younger than 86,400,000 ms, which is 24 hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ContentAds.refresh();
            PlaylistStatus status = Audio165313_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds the playback service with a START intent unless bound or binding, binds the cache
     * service, and registers receivers for playback, ringtone and playlist manager broadcasts;
     * each receiver is created only when absent, so onStart never registers one twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.belsanex.SurahAlFalaq.audio.action.START", null,
                    Audio165313.this, AudioService.class);
            intent.putExtra(
                "com.belsanex.SurahAlFalaq.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter =
                    new IntentFilter("com.belsanex.SurahAlFalaq.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction(
                    "com.belsanex.SurahAlFalaq.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction(
                    "com.belsanex.SurahAlFalaq.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction(
                    "com.belsanex.SurahAlFalaq.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction(
                    "com.belsanex.SurahAlFalaq.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter =
                    new IntentFilter("com.belsanex.SurahAlFalaq.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.belsanex.SurahAlFalaq.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter =
                    new IntentFilter("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        // Binding is asynchronous; update may find nothing here
        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache task, unbinds both services, unregisters the three receivers and drops
     * cached views and the spinner. audioService itself stays set until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio165313_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Cancels any info fetch still running and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Back from the write-settings screen: with access now granted the recorded action continues
     * with the storage permission step; without it the pending action is discarded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play hands this playlist to the service and starts it at the list's current index, 0 without
     * a list. Previous and next move the service when it plays this list, otherwise only the list
     * cursor and the highlighted row. The shuffle button toggles SEQUENTIAL and SHUFFLE, the
     * repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.belsanex.SurahAlFalaq.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.belsanex.SurahAlFalaq.extra.TRACK_INDEX", index);
                    intent.putExtra("com.belsanex.SurahAlFalaq.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == com.belsanex.SurahAlFalaq.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == com.belsanex.SurahAlFalaq.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == com.belsanex.SurahAlFalaq.R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText
                                (this, com.belsanex.SurahAlFalaq.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.belsanex.SurahAlFalaq.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText
                                (this, com.belsanex.SurahAlFalaq.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.belsanex.SurahAlFalaq.R.id.indicator_shuffle) {
                Playlist.PlaylistOrder shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.PlaylistOrder.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistOrder.SHUFFLE,
                            getString(com.belsanex.SurahAlFalaq.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistOrder.SEQUENTIAL,
                            getString(com.belsanex.SurahAlFalaq.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.belsanex.SurahAlFalaq.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.belsanex.SurahAlFalaq.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.belsanex.SurahAlFalaq.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.belsanex.SurahAlFalaq.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dialog 2 fills the reusable info view from the trackInfo fields each time it is shown,
     * hiding the heading, rule and text of every empty section.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Filled only while showingTrackInfo is set and the view has been inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        titleTextView.setText(com.belsanex.SurahAlFalaq.R.string.track_has_no_title);
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted so it runs after the new text has been laid
                        // out.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Live streams run ShoutcastInfoFetcher,
            // assets run AssetTrackInfoTask and other tracks run UrlTrackInfoTask. Every path ends
            // in showTrackInfo.
            final AudioItem topItem = pendingTrackItem;
            if (topItem != null) {
                if (topItem.trackType.isLiveStream()) {
                    // streams whose status page failed before are not queried again
                    if (isNewBadHtml(topItem.uri)) {
                        pendingTrackItem = topItem;
                        ShoutcastInfoFetcher shoutcastTask =
                                new ShoutcastInfoFetcher(new Audio165313PlaylistListener(this, topItem));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{topItem.uri});
                    } else {
                        showTrackInfo(topItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = topItem;
                    TrackInfoCallback listener = new Audio165313TrackInfoListener(this, topItem);
                    // Assets are opened from the app's assets, prefixed with the playlist folder
                    // when one is set: folder sounds and uri a.mp3 give sounds/a.mp3, while a null
                    // or empty folder gives a.mp3.
                    if (topItem.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = topItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio165313ShowInfoRunnable(this, topItem));
                            }
                        }
                    } else {
                        UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{topItem.uri});
                    }
                }
            } else if (handler != null) {
                // No pending item to fetch, so an error runnable is posted.
                handler.post(new Audio165313ErrorRunnable(this));
            }
        }
    }

    /**
     * Runs the recorded action when the first result is granted, using pendingPosition; the
     * pending pair is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQUEST:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 wraps the inflated info layout with an OK button, and both OK and cancel clear
     * showingTrackInfo; dialog 3 is an indeterminate progress dialog whose cancel aborts the
     * running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog alertDialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        com.belsanex.SurahAlFalaq.R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                alertDialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.belsanex.SurahAlFalaq.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                alertDialog = progressDialog;
                break;
            default:
                alertDialog = super.onCreateDialog(id);
                break;
        }
        return alertDialog;
    }

    /**
     * Saves the in-flight item, the info dialog fields, the scroll offset (read only while the
     * dialog is showing) and the menu and status flags that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(TRACK_INFO_ITEM_KEY, pendingTrackItem);
        }
        outState.putString(BAD_PARTIAL_HTML_KEY, lastBadHtml);
        outState.putBoolean(TRACK_INFO_VISIBLE_KEY, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
                }
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ON_TOP_KEY, progressActive);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * The keys saved above are read in onCreate; here only the base class restores its own state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A palette colour of -1 means none: the controls background stays as it is and only the
     * retint with targetColor runs.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int targetColor) {
        if (paletteColor != -1) {
            swatchColor = paletteColor;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(targetColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receives playback broadcasts registered in onStart and ignores every one of them unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                // STATE_CHANGED carries a state name, and valueOf throws for an unknown one.
                // Preparing shows pause and resets the position to 0:00, Paused shows play and
                // starts blinking, Playing refreshes the seek bar, Stopped resets the position and
                // blanks the title unless it already shows no_track; the list is then redrawn for
                // every state.
                if ("com.belsanex.SurahAlFalaq.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText =
                            intent.getStringExtra("com.belsanex.SurahAlFalaq.extra.STATE");
                    intent.getIntExtra("com.belsanex.SurahAlFalaq.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar =
                                        (SeekBar) findViewById(com.belsanex.SurahAlFalaq.R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                String noTrack = getString(com.belsanex.SurahAlFalaq.R.string.no_track);
                                if (!statusText.equals(noTrack)) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belsanex.SurahAlFalaq.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are applied only while the seek bar is cached.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.belsanex.SurahAlFalaq.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                } else if ("com.belsanex.SurahAlFalaq.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                        intent.getStringExtra("com.belsanex.SurahAlFalaq.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; non-empty text arriving while the
                    // service is stopped blanks the title unless it already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(com.belsanex.SurahAlFalaq.R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                String noTrack = getString(com.belsanex.SurahAlFalaq.R.string.no_track);
                                if (!statusText.equals(noTrack)) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.belsanex.SurahAlFalaq.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.belsanex.SurahAlFalaq.broadcast.ERROR".equals(action)) {
                    // An error replaces the title line with its message.
                    String message = intent.getStringExtra("com.belsanex.SurahAlFalaq.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belsanex.SurahAlFalaq.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belsanex.SurahAlFalaq.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the shown one, a
     * missing saved list triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // rebind is decided against the old playlist, before it is replaced: true when the
                // service exists and holds either no list or one that isSame as the old one.
                boolean rebind = false;
                if (audioService != null) {
                    rebind = true;
                    if (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSame(playlist)) {
                        rebind = false;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.PlaylistOrder savedPlaylistOrder = loadShuffleMode();
                // The loaded list takes the stored repeat mode and order, is synced into the
                // service and shown, then saved back and, when rebind holds, set on the service
                // directly; blinking resumes if this list is paused.
                Playlist playlist =
                        Audio165313_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio165313.this.playlist = playlist;
                    Audio165313.this.playlist.repeatMode = savedRepeatMode;
                    Audio165313.this.playlist.order = savedPlaylistOrder;
                    syncServicePlaylist(Audio165313.this.playlist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();
                    if (rebind) {
                        audioService.setPlaylist(Audio165313.this.playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as after a load, without saving; the spinner is hidden even when
                // no list came back.
                boolean rebind = false;
                if (audioService != null) {
                    rebind = true;
                    if (audioService.getPlaylist() != null
                            && !audioService.getPlaylist().isSame(playlist)) {
                        rebind = false;
                    }
                }
                Playlist.RepeatMode savedRepeatMode = loadRepeatMode();
                Playlist.PlaylistOrder savedPlaylistOrder = loadShuffleMode();
                Playlist playlist =
                        Audio165313_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio165313.this.playlist = playlist;
                    Audio165313.this.playlist.repeatMode = savedRepeatMode;
                    Audio165313.this.playlist.order = savedPlaylistOrder;
                    syncServicePlaylist(Audio165313.this.playlist);
                    refreshAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (rebind) {
                        audioService.setPlaylist(Audio165313.this.playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belsanex.SurahAlFalaq.Audio165313.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR carries a PlaylistStatus name, and valueOf throws for an unknown one; only
                // ERROR_EXPANDING needs the spinner hidden.
                PlaylistStatus playlistStatus = null;
                String errorAction = intent.getStringExtra(
                        "com.belsanex.SurahAlFalaq.PlaylistManager.extra.STATUS");
                if (errorAction != null) {
                    playlistStatus = PlaylistStatus.valueOf(errorAction);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
