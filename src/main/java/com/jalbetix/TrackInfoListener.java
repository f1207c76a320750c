package com.jalbetix;

/**
 * Receives the result of a stream status lookup (UrlInfoTask), on the main thread.
 */
public interface TrackInfoListener {

    void onTrackInfo(StreamMetadata info);

    // By default a failed lookup shows the entry without server data.
    default void onError(Exception e) {
        onTrackInfo(StreamMetadata.empty());
    }

    default void onCancelled() {
    }
}
