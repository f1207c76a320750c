/*
 * The defaults chain, so overriding one method is enough. onError calls onResult with five nulls,
 * and onResult drops duration and forwards the other four to onTrackInfo, whose default does
 * nothing.
 */
package com.jalbetix;

/**
 * Receives a file's tags from AssetInfoTask or HttpTrackInfoLoader, on the main thread. A screen
 * overrides either onResult or the shorter onTrackInfo; note their different argument orders.
 */
public interface MediaMetadataListener {

    default void onResult(String title, String artist, String album, String year, String duration) {
        onTrackInfo(title, album, artist, year);
    }

    default void onTrackInfo(String title, String album, String artist, String year) {
    }

    // By default a file that cannot be read gives no tags.
    default void onError(Exception e) {
        onResult(null, null, null, null, null);
    }
}
