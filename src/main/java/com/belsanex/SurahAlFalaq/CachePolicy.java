/*
 * All three checks are read afresh on each call, so a changed setting takes effect on the next
 * check.
 */
package com.belsanex.SurahAlFalaq;

import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

/**
 * When the audio cache may be used: the storage it needs, and the app's cache settings, whose
 * defaults ship in res/values/settings.xml.
 */
public class CachePolicy {
    public static boolean isStorageAvailable() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether cached files are kept; when off, entries are marked not downloaded. */
    public static boolean isCacheEnabled() {
        return setting("cache_enabled", R.bool.cache_enabled);
    }

    /** Whether queued tracks download by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return setting("auto_download", R.bool.auto_download);
    }

    private static boolean setting(String key, int defaultResId) {
        // Reads the default shared preferences of the application context; an unset key falls back
        // to the boolean resource defaultResId.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AndromoApplication.appContext);
        return prefs.getBoolean(key, AndromoApplication.appContext.getResources().getBoolean(defaultResId));
    }
}
