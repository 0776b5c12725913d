/*
 * Runs each recitation screen as a real activity under Robolectric, once for each of the three
 * screen names, and drives it through taps, menus, context menus and saved state. Services the
 * screen starts are run through the host after each action, so the playlist manager, the cache and
 * the player really run before the view is checked. Media is stubbed at 65 s per track, and the
 * app's preferences, toasts, dialogs, started activities and broadcasts are read back from
 * Robolectric's shadows. One test holds the background executor with a latch to recreate the
 * screen while track info is still loading.
 */
package com.belsanex.SurahAlFalaq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of each recitation screen, through the screen as Android runs it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Each row is one screen's class name, and every test runs once for each.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio165313"}, {"Audio165314"}, {"Audio165315"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        // Every track lasts 65000 ms, which the screen should show as "1:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        start();
    }

    /**
     * `setup()` takes the activity through create, start and resume; the services it started then
     * run, so the playlist is there before any test acts.
     */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class)).setup();
        activity = controller.get();
        host.runStartedServices();
    }

    /**
     * The list is measured and laid out at 480 × 800 so RecyclerView binds its rows and
     * `getChildAt` returns them.
     */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.runStartedServices();
    }

    /**
     * The menu class has no public constructor, so the platform's internal MenuBuilder is made by
     * reflection; create then prepare makes the checked items reflect the current modes.
     */
    private Menu menu() throws Exception {
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void select(Menu menu, int id) throws Exception {
        activity.onOptionsItemSelected(menu.findItem(id));
        host.runStartedServices();
    }

    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void opensItsListThroughItsManagerThenFromTheSavedList() throws Exception {
        // On the first open there is no saved list: the manager reports PLAYLIST_NOT_LOADED,
        // expands from the arrays and saves the result as "<screen>_playlist.json".
        String broadcast = "com.belsanex.SurahAlFalaq." + screen + ".PlaylistManager.broadcast.";
        assertEquals(3, list().getAdapter().getItemCount());
        assertTrue(broadcasts().stream().anyMatch(i -> i.getAction().equals(broadcast + "PLAYLIST_NOT_LOADED")));
        assertTrue(broadcasts().stream().anyMatch(i -> i.getAction().equals(broadcast + "PLAYLIST_EXPANDED")));
        assertTrue(new File(app.getFilesDir(), screen + "_playlist.json").exists());
        controller.pause().stop().destroy();
        host.runStartedServices();
        // Clears the log so that the check below sees only broadcasts from the second open, which
        // must load the saved file.
        broadcasts().clear();
        start();
        assertTrue(broadcasts().stream().anyMatch(i -> i.getAction().equals(broadcast + "PLAYLIST_LOADED")));
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Verse 3", ((TextView) list().getChildAt(2).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void aTapPlaysAndTheControlsReachTheServiceAndFollowIt() throws Exception {
        list().getChildAt(1).performClick();
        host.runStartedServices();
        // Row 1 is the second track; its title and the stubbed 65 s length must reach the player
        // view.
        assertEquals("Verse 2", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag (fromUser true) to 30000 ms; the service must seek
        // there and the screen must show "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30000, host.audio.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
        click(R.id.next);
        assertEquals("Verse 3", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Verse 2", text(R.id.track_title));
        select(menu(), R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleTogglesAndRepeatCyclesWithToastsPreferencesAndMenu() throws Exception {
        android.content.SharedPreferences prefs =
                app.getSharedPreferences("com.belsanex.SurahAlFalaq.AudioActivity", Context.MODE_PRIVATE);
        // Each tap of the shuffle indicator flips the mode, shows a toast, stores the mode under
        // PLAYLIST_MODE and checks the matching menu item.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        // Starting from OFF, the repeat indicator cycles ONE_TRACK, ALL_TRACKS, then OFF again;
        // the arrays hold the toast, the stored name and the menu item for each step, in that
        // order.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            assertTrue(menu().findItem(items[i]).isChecked());
        }
    }

    @Test
    public void optionsMenuSharesStopsAndRefreshesWithTheSpinner() throws Exception {
        list().getChildAt(0).performClick();
        host.runStartedServices();
        Menu menu = menu();
        select(menu, R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Verse 1", share.getStringExtra(Intent.EXTRA_TEXT));
        select(menu, R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        // Called directly rather than through `select`, so the spinner can be seen before the
        // refresh's services run.
        activity.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.runStartedServices();
        // The spinner goes once the refresh has run, and the list still has its three tracks.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals(3, list().getAdapter().getItemCount());
    }

    /** Long-presses a row, picks an entry of its context menu and runs what it starts. */
    private void contextMenu(int row, String entry) throws Exception {
        pick(row, entry);
        host.runStartedServices();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void pick(int row, String entry) {
        // The long press shows a framework AlertDialog listing the entries; every entry whose text
        // matches is clicked.
        list().getChildAt(row).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (menu.getListView().getAdapter().getItem(i).toString().equals(entry)) {
                shadowOf(menu.getListView()).performItemClick(i);
            }
        }
    }

    private String infoText(int id) {
        return ((TextView) ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(id)).getText().toString();
    }

    /** Waits for the track info dialog to show the track. */
    private void awaitInfo(String title) throws Exception {
        for (int i = 0; i < 300 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && infoText(R.id.title_text).startsWith(title)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aScreenRecreatedWhileFetchingInfoStillShowsIt() throws Exception {
        // The fetch waits behind this task until the screen has been recreated.
        CountDownLatch hold = new CountDownLatch(1);
        android.os.AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // released
            }
        });
        pick(0, "Track info");
        // Recreated before the fetch ends. Android keeps the showing progress dialog with the
        // state and prepares it again while the list is still loading; Robolectric's showDialog
        // keeps no managed dialogs, so the state gets it here as Android saves it.
        Bundle state = new Bundle();
        // Saves the state and destroys the screen while the fetch is still held.
        controller.saveInstanceState(state).pause().stop().destroy();
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] {3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        // A new instance of the same screen class is built from the saved state, which now
        // includes the progress dialog.
        controller = Robolectric.buildActivity(activity.getClass()).setup(state);
        activity = controller.get();
        // The latch opens only after the screen is recreated, so the fetch finishes and has to
        // show its result on the new screen.
        hold.countDown();
        host.runStartedServices();
        awaitInfo("Verse 1");
        assertEquals("The first verse.", infoText(R.id.description_text));
    }

    private void setCanWrite(boolean allowed) {
        shadowOf((android.app.AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? android.app.AppOpsManager.MODE_ALLOWED : android.app.AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void trackMenuShowsInfoSetsSoundsAndShares() throws Exception {
        // Every file descriptor maps to the key "asset", so the artist and year registered under
        // that key are found for the asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2017");
        contextMenu(0, "Track info");
        awaitInfo("Verse 1");
        assertEquals("Verse 1", infoText(R.id.title_text));
        assertEquals("Reciter", infoText(R.id.artist_text));
        assertEquals("2017", infoText(R.id.year_text));
        assertEquals("The first verse.", infoText(R.id.description_text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it.
        activity.removeDialog(2);

        // The test expects the stream's info to come from /7.html on the stream's host; the reply
        // is one line of comma-separated numbers plus a title.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("<body>12,1,40,500,9,128,Verse 3</body>".getBytes("UTF-8"));
            }
        });
        server.start();
        AudioItem stream = ((AudioListAdapter) list().getAdapter()).getItem(2);
        // The adapter's item is changed in place, so row 2 is treated as a stream at the local
        // server.
        stream.trackType = TrackType.STREAM;
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // The server is stopped even if the info never appears.
        try {
            contextMenu(2, "Track info");
            awaitInfo("Verse 3");
        } finally {
            server.stop(0);
        }
        // The first field, 12, shows as the listener count and the fifth, 9, as the unique count.
        assertTrue(infoText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String[] entries = {"Set as ringtone", "Set as notification sound", "Set as alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // For each sound type, WRITE_SETTINGS is denied first, so confirming the dialog must open
        // the system write-settings screen; the permission is then granted and the result is
        // delivered back to the screen.
        for (int i = 0; i < 3; i++) {
            setCanWrite(false);
            contextMenu(1, entries[i]);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            setCanWrite(true);
            shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
            // Only the first sound asks for storage, with request code 1; the permission is
            // granted and the result delivered so the job can go on.
            if (i == 0) {
                // Storage is asked for once; later sounds find it granted.
                assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
                shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[] {PackageManager.PERMISSION_GRANTED});
            }
            // The job for each entry must start SetRingtoneService with the matching
            // RingtoneManager type.
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals(types[i], set.getIntExtra("com.belsanex.SurahAlFalaq.SetRingtoneService.RINGTONE_TYPE", -1));
        }

        contextMenu(1, "Share");
        assertEquals("Listening to Verse 2",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAPlaylistTheErrorToastShows() throws Exception {
        // A second instance whose started services are never run, so no playlist is in place when
        // next is tapped.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class)).setup();
        activity = controller.get();
        activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
    }
}
