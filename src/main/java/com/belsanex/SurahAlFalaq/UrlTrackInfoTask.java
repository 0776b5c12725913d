/*
 * fetch points a MediaMetadataRetriever at the uri, reads the artist, album and year through read,
 * and always releases the retriever; deliver hands the result to the callback. Any
 * RuntimeException from the retriever gives null, the same result as a track with none of those
 * tags.
 */
package com.belsanex.SurahAlFalaq;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the track info of a file path or a URL.
 */
public class UrlTrackInfoTask extends CancellableTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public UrlTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo fetch(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web uris go through the overload that takes a header map, here an empty one; any
            // other uri is taken as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released after both success and failure.
            release(retriever);
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        callback.onTrackInfo(info);
    }

    /** The artist, album and year the retriever found, or null for none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Returns null only when all three tags are missing, so a single tag is enough to return
        // an info.
        return info.artist == null && info.album == null && info.year == null ? null : info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // A failed release is only printed, so fetch still returns its result.
            e.printStackTrace();
        }
    }
}
