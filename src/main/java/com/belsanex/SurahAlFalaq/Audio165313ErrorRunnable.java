package com.belsanex.SurahAlFalaq;

import android.widget.Toast;

/**
 * Closes the progress dialog and shows an error toast.
 */
final class Audio165313ErrorRunnable implements Runnable {
    final Audio165313 owner;

    Audio165313ErrorRunnable(Audio165313 audio) {
        this.owner = audio;
    }
    @Override
    public final void run() {
        // Dialog 3 goes before the toast. Toast.makeText needs a thread with a Looper, normally
        // the UI thread.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
