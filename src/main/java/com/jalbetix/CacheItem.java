/*
 * Holds one cache record as plain mutable fields. A new item starts as NONE, not saved, with a
 * null fileName and zero progress.
 */
package com.jalbetix;

/**
 * The cache's record of one uri: whether its file is kept, its download or playback state, the
 * path of its file and its stored playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean saved;
    public CacheState state = CacheState.NONE;
    public String fileName;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
