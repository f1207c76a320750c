/*
 * Callback for UrlInfoTask results; an implementer must write only onTrackInfo, since failure and
 * cancellation have defaults.
 */
package com.jalbetix;

/**
 * Receives the result of a stream status lookup (UrlInfoTask), on the main thread.
 */
public interface TrackInfoListener {

    void onTrackInfo(StreamMetadata info);

    // By default a failed lookup reaches onTrackInfo as null.
    default void onError(Exception e) {
        onTrackInfo(null);
    }

    /**
     * Cancellation reports nothing unless overridden.
     */
    default void onCancelled() {
    }
}
