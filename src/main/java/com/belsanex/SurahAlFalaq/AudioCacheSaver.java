/*
 * Persists a cache map in the background. onHandleIntent takes the map and the file name from the
 * intent and writes the map's fields into a Parcel. It stores the parcel's marshalled bytes as the
 * file, then broadcasts the outcome. The layout written is the one AudioCacheLoader reads back.
 */
package com.belsanex.SurahAlFalaq;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the parcelled cache map of EXTRA_AUDIO_CACHE to the named file in the app's files dir,
 * then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.belsanex.SurahAlFalaq.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        // Stays SAVED unless writing throws.
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), fileName))) {
            // The map's own writeToParcel fixes the byte layout; the file holds only those bytes,
            // with no header.
            cache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        // The result string is appended to the prefix, which gives the SAVED or ERROR action, and
        // the file name goes with it either way.
        sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }
}
