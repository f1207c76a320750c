/*
 * Describes one playlist entry and how its uri is to be opened. Its type decides whether it is a
 * stream, a playlist to expand, a remote file or an asset. The type together with the uri decides
 * whether two entries are the same track and whether the entry can be shared or cached. It crosses
 * process and component boundaries as a Parcelable.
 */
package com.jalbetix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a live stream, a playlist file to expand, a remote audio file or an
 * audio file under the playlist's asset folder. The uri is also the entry's cache key.
 */
public class AudioItem implements Parcelable {

    /**
     * The entry types that the station arrays name, one string each.
     */
    public enum TrackType {
        LIVE_STREAM("stream"), PLAYLIST("playlist"), FILE("file"), ASSET("asset");

        /**
         * The string that the station arrays use for this type.
         */
        private final String key;

        TrackType(String key) {
            this.key = key;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * An unknown string counts as a remote file.
         */
        public static TrackType fromString(String key) {
            // Matching trims and ignores case, so " Stream " gives LIVE_STREAM. A null key is
            // treated as "", which matches no type, so null, like "mp3", gives FILE.
            for (TrackType type : values()) {
                if (type.key.equalsIgnoreCase(key == null ? "" : key.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    // Other credits, shown after the title in Radio243925's share text.
    public String narrator;
    public String author;
    public String contributor;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        // The empty uri never matches another entry, not even another empty one.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /**
     * A public http link, which is appended to the share text.
     */
    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A remote file that may be kept in the cache.
     */
    public boolean isDownloadable() {
        // Only remote files qualify; streams, playlists and assets never do, whatever their uri.
        return type == TrackType.FILE && hasShareableUri();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * The same track: the same non-empty uri and type.
     */
    public boolean matches(AudioItem other) {
        // The type is part of the match, so the same uri as a stream and as a file counts as two
        // tracks.
        return other != null && uri != null && !uri.isEmpty() && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first argument gives false.
        return a != null && a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The read order in CREATOR must match this write order exactly. type is written by its
        // enum name, so it must not be null here.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is read last, after the other strings, following the write order, so it is
            // passed as null first and set afterwards.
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
