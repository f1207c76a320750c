/*
 * Holds a file's artist, album and year in final fields; only code in this package builds one, as
 * TrackInfoTask.deliverTags does.
 */
package com.jalbetix;

/**
 * A file's tags as a TrackInfoCallback gets them; each may be null.
 */
public class TrackDetails {

    public final String artist;
    public final String album;
    public final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
