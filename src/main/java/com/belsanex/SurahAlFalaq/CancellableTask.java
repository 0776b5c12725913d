/*
 * Subclasses supply only fetch and deliver; doInBackground and onPostExecute are final, so that
 * flow cannot be bypassed.
 */
package com.belsanex.SurahAlFalaq;

import android.os.AsyncTask;

/**
 * Base of the track-info fetches: works on its one parameter off the UI thread and hands the
 * result over on the UI thread, unless the fetch was cancelled with cancel(true).
 */
public abstract class CancellableTask<P, R> extends AsyncTask<P, Void, R> {
    /** The work, off the UI thread. */
    protected abstract R fetch(P param);

    /** Hands the result to the task's callback, on the UI thread. */
    protected abstract void deliver(R result);

    @SafeVarargs
    @Override
    protected final R doInBackground(P... params) {
        // Only the first parameter is used; execute() needs at least one, or params[0] throws.
        return fetch(params[0]);
    }

    @Override
    protected final void onPostExecute(R result) {
        // AsyncTask skips onPostExecute for a cancelled task, which is how cancel(true) suppresses
        // delivery.
        deliver(result);
    }
}
