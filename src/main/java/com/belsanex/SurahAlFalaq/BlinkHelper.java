/*
 * The wrapped Runnable reposts itself after each run, so one pending callback carries the beat;
 * the first run comes half a second after start(), not at once.
 */
package com.belsanex.SurahAlFalaq;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the UI thread every half second between start() and stop().
 */
public class BlinkHelper {
    private static final long BEAT_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable beat;
    /**
     * Keeps a second start() from posting a second beat, which would double the rate.
     */
    private boolean running;

    public BlinkHelper(final Runnable runnable) {
        beat = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                handler.postDelayed(this, BEAT_MILLIS);
            }
        };
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(beat, BEAT_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Removing the pending callback ends the loop, as the beat only reposts when it runs.
        handler.removeCallbacks(beat);
    }
}
