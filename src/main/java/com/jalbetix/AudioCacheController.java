/*
 * Declares what a client bound to the cache service may do for a track's uri: update its status,
 * progress and saved flag; switch to or merge a cache file; start, cancel or delete a download;
 * and look up the item, its path and whether it is tracked or cached.
 */
package com.jalbetix;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. Keys are the uris of the tracks.
 */
public interface AudioCacheController {

    /**
     * Receives each status change together with the key it belongs to.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    void setStatus(String key, CacheItem.CacheState status);

    void setProgress(String key, int percent);

    void setSaved(String key, boolean saved);

    void selectCache(String filename);

    void mergeCacheFile(String name);

    /**
     * autoplayIntent lets the caller choose what happens once a download set to play has finished.
     */
    boolean download(String fromUri, boolean overwrite, boolean play, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean downloadFile(String fromUri);

    boolean deleteCache(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String forUri);
}
