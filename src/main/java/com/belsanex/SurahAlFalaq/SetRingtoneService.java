/*
 * Runs on the IntentService worker thread once for each start intent. It reads the track, folder
 * and ringtone type extras and opens the track through open(). It then inserts a MediaStore audio
 * row flagged for that type, streams the bytes into the row and makes the row the system default.
 * Any IOException or RuntimeException turns the reply into an ERROR broadcast that carries the
 * exception message, so exactly one broadcast goes out for each intent.
 */
package com.belsanex.SurahAlFalaq;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder and makes it the
 * default sound of that type; broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra and action name starts with this prefix, so senders and receivers must build the
     * same strings.
     */
    private static final String PREFIX = "com.belsanex.SurahAlFalaq.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // When the type extra is missing, the track is set as the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent reply = new Intent(PREFIX + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT);
        // The type picks the public folder: notification, alarm, or ringtones for any other value.
        String dirName = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is what follows the last slash, so "a/b/x.mp3" gives "x.mp3". A uri
        // without a slash is used whole, because lastIndexOf returns -1 and -1 + 1 is 0.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        try (InputStream in = open(item, folder)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // At most one of the three flags is true, the one matching the type; any other type
            // sets none of them.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 the MediaStore places the file by its relative path. Earlier
            // releases need an absolute DATA path inside a directory that exists, hence the
            // mkdirs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            }
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means no row was created; throwing sends the ERROR reply instead.
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_add_sound, name));
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            // This runs only after the copy has finished without an exception, so a failed copy
            // never becomes the default.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            // The action is replaced and the category kept, so receivers tell success from failure
            // by the action.
            reply.setAction(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        sendBroadcast(reply);
    }

    /** The track: an asset under the playlist's folder, a URL, or a file. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are looked up under the folder when one is given, so folder "audio" and uri
            // "a.mp3" open "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Web links are opened as URL streams, and anything else is read as a file path.
        return item.isWebLink() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
    }
}
