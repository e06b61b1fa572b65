package com.mivorio.dev628627.app956934;

/**
 * The tags of an audio file.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public String title;
    public String artist;
    public String album;
    public String year;

    /** One shared instance with no tags. */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
