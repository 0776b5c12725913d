/*
 * Tracks cache entries by key. Setters create an entry on first use through item(), while readers
 * go through getItem, which returns CacheItem.empty() for an unknown key without adding it. Only
 * status changes are reported to the listener. createPath maps a uri to a hashed file name in the
 * audio cache dir. writeToParcel and CREATOR give the map a fixed byte layout, which
 * AudioCacheSaver writes to disk and AudioCacheLoader reads back.
 */
package com.belsanex.SurahAlFalaq;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The CacheStore the cache service holds: items by uri, each cached as its own file under the
 * app's cache dir. It travels between the cache services as a Parcelable.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, and the parcel keeps that order across a save and a
     * load.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Not parcelled, so a map rebuilt by CREATOR has no listener.
     */
    private CacheListener listener;

    /**
     * Get-or-create: it adds an empty CacheItem under a new key, so every setter creates the entry
     * it writes to.
     */
    private CacheItem item(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = new CacheItem();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return new File(AndromoApplication.appContext.getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemSize(String fileName, int size) {
        item(fileName).size = size;
    }

    @Override
    public void setItemStatusAndSize(String fileName, int size, CacheItem.CacheState status) {
        // Size is stored before setItemStatus, so a listener called from there already sees the
        // new size.
        item(fileName).size = size;
        setItemStatus(fileName, status);
    }

    @Override
    public void setItemStatus(String fileName, CacheItem.CacheState status) {
        item(fileName).state = status;
        if (listener != null) {
            listener.onStatusChanged(fileName, status);
        }
    }

    @Override
    public void setItemPath(String fileName, String path) {
        item(fileName).path = path;
    }

    @Override
    public void setItemDownloaded(String fileName, boolean downloaded) {
        item(fileName).downloaded = downloaded;
    }

    @Override
    public boolean hasItem(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public boolean isCached(String fileName) {
        return getItem(fileName).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fileName) {
        return getItem(fileName).state;
    }

    @Override
    public String getPath(String fileName) {
        return getItem(fileName).path;
    }

    @Override
    public String getFileName(String fullPath) {
        // Reverse lookup by a linear scan: returns the first key whose path equals fullPath, or an
        // empty string if none does.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().path.equals(fullPath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    @Override
    public String createPath(String fileName) {
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        try {
            // The MD5 digest of the whole uri names the file, so the same uri always maps to the
            // same path.
            byte[] digest = MessageDigest.getInstance("MD5").digest(fileName.getBytes("UTF-8"));
            // %032x of the positive BigInteger pads the result to 32 hex digits, so a digest with
            // leading zero bytes still gives a fixed-length name.
            return new File(getCacheDirPath(), String.format("%032x", new BigInteger(1, digest)) + extension).getPath();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The layout is the entry count, then for each entry its key, downloaded as 0 or 1, size,
        // path and state name. createFromParcel must read these in the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.size);
            out.writeString(item.path);
            out.writeString(item.state.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Reads the count first, then one entry per iteration; a repeated key would overwrite
            // the same entry through item().
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                item.downloaded = in.readInt() == 1;
                item.size = in.readInt();
                item.path = in.readString();
                // valueOf throws for a name that is not a CacheState, and AudioCacheLoader catches
                // that as a RuntimeException.
                item.state = CacheItem.CacheState.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
