package com.mivorio.dev628627.app956934;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path or a URL, and is the track's cache key.
 */
public class AudioItem implements Parcelable {
    /** The kinds of entry in the *_track_types arrays: asset, remote, stream and playlist. */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by s, ignoring case; ASSET for null or an unknown name. */
        public static TrackType from(String s) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(s)) return type;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type != null ? type : TrackType.ASSET;
    }

    /** A packaged asset, opened as assets/[folder/]uri. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a network address. */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    /** A remote file that can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** One shared item that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Both null, or the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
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
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
