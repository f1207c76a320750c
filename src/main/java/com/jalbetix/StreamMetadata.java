/*
 * Immutable holder of one status reading: every field is final and set once in the constructor.
 */
package com.jalbetix;

/**
 * A SHOUTcast server's status line: listener counts, stream status (0 = offline), bitrate and the
 * current song. empty() is the one "no metadata" instance; the screens compare it by identity.
 */
public class StreamMetadata {

    /**
     * The single empty instance has every count at zero, serverStatus 0 meaning offline, and an
     * empty title. Callers comparing with == must get it from empty(), since a new zero-filled
     * object is a different instance.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int serverStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * Package-private, so only code in com.jalbetix builds readings.
     */
    StreamMetadata(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Never null; "" when the server names no song.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
