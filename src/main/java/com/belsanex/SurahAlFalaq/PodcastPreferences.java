/*
 * Reads the player type from the default shared preferences and falls back to STREAM when none is
 * stored.
 */
package com.belsanex.SurahAlFalaq;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's playback settings.
 */
public class PodcastPreferences {
    static final String PLAYER_TYPE = "player_type";

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException for a stored name that no PlayerType constant
        // has.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
