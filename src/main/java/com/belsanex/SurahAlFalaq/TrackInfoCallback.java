/*
 * Receives the result of a track info read, such as the one UrlTrackInfoTask makes.
 */
package com.belsanex.SurahAlFalaq;

/**
 * Takes a track's info; null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
