/*
 * Loads a saved cache map in the background. onHandleIntent reads the whole file named by
 * EXTRA_FILENAME from the files dir into a byte array and unmarshalls the bytes into a Parcel. It
 * rebuilds the AudioCacheMap through its CREATOR and replies by broadcast.
 */
package com.belsanex.SurahAlFalaq;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache map that AudioCacheSaver wrote, and broadcasts LOADED with it in
 * EXTRA_AUDIO_CACHE, or ERROR (a missing file included) with the file name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.belsanex.SurahAlFalaq.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply starts as LOADED, and on failure only its action is switched to ERROR, so both
        // outcomes carry the file name.
        Intent reply = new Intent(BROADCAST + "LOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        File file = new File(getFilesDir(), fileName);
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            // read may return fewer bytes than asked for, so this loops until the array is full; a
            // -1 before then means the stream ended early and counts as an error.
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    throw new IOException("Unexpected end of " + fileName);
                }
                read += n;
            }
            parcel.unmarshall(data, 0, data.length);
            // Rewinds the parcel to its start so createFromParcel reads the entry count first.
            parcel.setDataPosition(0);
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            reply.setAction(BROADCAST + "ERROR");
        } finally {
            // Runs on every path, after the map has been built from the parcel.
            parcel.recycle();
        }
        sendBroadcast(reply);
    }
}
