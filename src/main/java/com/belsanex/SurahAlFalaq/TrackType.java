/*
 * Maps track_types names to track sources without regard to case, with ASSET as the default.
 */
package com.belsanex.SurahAlFalaq;

/**
 * Where a track comes from, as the screens' track_types arrays name it: an asset in the
 * playlist's folder, a file, a URL, a live stream, or a playlist file (M3U) to expand.
 */
public enum TrackType {
    ASSET, FILE, URL, STREAM, PLAYLIST;

    /**
     * Only STREAM counts as live.
     */
    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** The type named in a track_types array; an unknown name counts as an asset. */
    static TrackType fromName(String name) {
        for (TrackType type : values()) {
            // equalsIgnoreCase returns false for null, so a null name also gives ASSET.
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return ASSET;
    }
}
