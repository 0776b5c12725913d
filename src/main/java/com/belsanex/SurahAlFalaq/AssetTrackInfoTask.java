/*
 * Reads the metadata of a packaged audio asset in the task's fetch step, then passes the result,
 * or null on failure, to the callback in the deliver step.
 */
package com.belsanex.SurahAlFalaq;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the track info of an asset.
 */
public class AssetTrackInfoTask extends CancellableTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo fetch(AssetFileDescriptor fd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's region of the descriptor's
            // file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return UrlTrackInfoTask.read(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure while reading yields null instead of an exception.
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever is always handed to
            // UrlTrackInfoTask.release.
            UrlTrackInfoTask.release(retriever);
        }
    }

    @Override
    protected void deliver(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
