/*
 * onStartCommand sees every intent at once on the main thread, while onHandleIntent takes them one
 * by one on a worker. A CANCEL therefore records its uri right away instead of waiting behind the
 * download it targets, and the copy loop checks that record between chunks. Each reply echoes
 * FROM_URI, TO_PATH and AUTOPLAY from the request so receivers can match it. Data goes to TO_PATH
 * plus ".part" and is renamed only when complete, so TO_PATH never holds half a file.
 */
package com.belsanex.SurahAlFalaq;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR. A CANCEL for a uri stops its download.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.belsanex.SurahAlFalaq.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.belsanex.SurahAlFalaq.FileDownloader.broadcast.";

    /** Uris whose download is to stop; written on the main thread, read on the worker. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        // The CANCEL intent is still queued; onHandleIntent drops it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, toPath)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        File target = new File(toPath);
        // A file already at TO_PATH counts as done, with no network request, unless OVERWRITE is
        // set.
        if (target.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            sendBroadcast(new Intent(reply).setAction(BROADCAST + "DOWNLOADED"));
            return;
        }
        File part = new File(toPath + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any 4xx or 5xx status ends as ERROR, with the code and uri in the message.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any ';' is compared, e.g. "text/html; charset=UTF-8"
            // checks "text/html".
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                connection.disconnect();
                throw new IOException("Not audio: " + type);
            }
            // DOWNLOADING is sent only after the status and type checks pass.
            sendBroadcast(new Intent(reply).setAction(BROADCAST + "DOWNLOADING"));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    // remove() both tests and consumes the cancel, so it applies to one download;
                    // the check runs once per read of up to 8 KB.
                    if (cancelled.remove(fromUri)) {
                        out.close();
                        // The partial file is deleted and no DOWNLOADED follows.
                        part.delete();
                        sendBroadcast(new Intent(reply).setAction(BROADCAST + "CANCELLED"));
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            }
            // A failed rename is reported as ERROR, and the catch deletes the part file.
            if (!part.renameTo(target)) {
                throw new IOException("Could not write " + toPath);
            }
            sendBroadcast(new Intent(reply).setAction(BROADCAST + "DOWNLOADED"));
        } catch (IOException e) {
            // Any I/O failure, a malformed uri included, removes the partial file before ERROR is
            // sent.
            part.delete();
            sendBroadcast(new Intent(reply).setAction(BROADCAST + "ERROR")
                    .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.getMessage()));
        }
    }
}
