/*
 * Only the first path given to execute() is deleted, and the callback, which must be non-null,
 * runs on the UI thread.
 */
package com.belsanex.SurahAlFalaq;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and reports on it whether that worked.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // False when the file is missing or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }
}
