/*
 * Entries are keyed by a track's uri, which every method takes under the name fileName, and
 * CacheListener is the callback for status changes under that same key.
 */
package com.belsanex.SurahAlFalaq;

/**
 * The audio cache's index: one item per uri, with its downloaded flag, size, path and state.
 */
public interface CacheStore {
    interface CacheListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    CacheItem getItem(String fileName);

    /** The folder of the cached files (not named getCacheDir, which a Context has). */
    String getCacheDirPath();

    void setListener(CacheListener listener);

    void setItemSize(String fileName, int size);

    /**
     * Sets size and status together in one call.
     */
    void setItemStatusAndSize(String fileName, int size, CacheItem.CacheState status);

    void setItemStatus(String fileName, CacheItem.CacheState status);

    void setItemPath(String fileName, String path);

    void setItemDownloaded(String fileName, boolean downloaded);

    boolean hasItem(String fileName);

    boolean isCached(String fileName);

    CacheItem.CacheState getStatus(String fileName);

    String getPath(String fileName);

    /** The uri whose cached file is at fullPath, or "" for none. */
    String getFileName(String fullPath);

    /** A new file path under getCacheDirPath() for the uri. */
    String createPath(String fileName);
}
