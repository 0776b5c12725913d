/*
 * A plain holder; a new item is not downloaded, has size 0, an empty path and state NONE.
 */
package com.belsanex.SurahAlFalaq;

/**
 * One entry of the audio cache.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * Every call to empty() returns this one shared instance, so writing to its fields changes it
     * for all callers.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public int size;
    public String path = "";
    public CacheState state = CacheState.NONE;

    /** The item standing for none. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
