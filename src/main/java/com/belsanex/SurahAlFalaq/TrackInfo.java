/*
 * Holds a track's metadata strings; any one of them may be null.
 */
package com.belsanex.SurahAlFalaq;

/**
 * The artist, album and year a track's file names.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
