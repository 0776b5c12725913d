/*
 * Holds the fields of one playlist track and decides what may be done with it. isWebLink and
 * isCacheable gate sharing and downloading by uri scheme and track type. isSameTrack identifies a
 * track by its type and uri alone. The item is Parcelable, and writeToParcel and CREATOR must keep
 * the same field order.
 */
package com.belsanex.SurahAlFalaq;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * A single shared instance: a change to its fields is seen by every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    /**
     * artist, album and year are not set by the constructor and stay null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The one item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** True for an http or https link, which can be shared. */
    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** True for a web track that is not a live stream, which can be downloaded. */
    public boolean isCacheable() {
        return isWebLink() && !trackType.isLiveStream();
    }

    /**
     * Title and description play no part: two items with equal type and equal uri, even if both
     * uris are null, count as the same track.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && trackType == other.trackType
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Null-safe on both sides: a null a gives false, and isSameTrack gives false for a null b.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor gets a null type here; the real type is read last, matching the
            // order of writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a TrackType.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
