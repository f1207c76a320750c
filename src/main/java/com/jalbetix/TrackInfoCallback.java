/*
 * One-method callback through which deliverTags hands over TrackDetails, or null.
 */
package com.jalbetix;

/**
 * Receives a file's tags from AssetInfoTask or HttpTrackInfoLoader, on the main thread; null when
 * the file cannot be read.
 */
public interface TrackInfoCallback {

    void onTrackDetails(TrackDetails details);
}
