/*
 * Holds the fields parsed from a stream's status line. ShoutcastInfoFetcher fills in a new
 * instance, or returns the shared empty one when a fetch fails.
 */
package com.belsanex.SurahAlFalaq;

/**
 * A live stream server's status: its listeners, bitrate and the song on air.
 */
public class ShoutcastInfo {
    /**
     * Every field of this instance is zero and the title is empty.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** Non-zero while the stream is on air. */
    public int serverStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";

    /** The one instance that stands for no stream data. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
