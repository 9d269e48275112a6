package com.dalsanix.dj.remix;

/**
 * The tags read from an audio file; any field may be null.
 */
public final class TrackTags {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;
    public final String description;

    public TrackTags(String title, String album, String artist, String year, String description) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.description = description;
    }
}
