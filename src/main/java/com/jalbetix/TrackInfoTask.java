/*
 * Shared base of the background tag and stream lookups. A subclass records the cause in error and
 * returns null from doInBackground, and its onPostExecute picks the success or failure path by
 * that null. The static helpers form the file path: readTags copies a retriever's tags into a
 * fixed-order array, and deliverTags passes that array, or its absence, on to whichever receiver
 * was given.
 */
package com.jalbetix;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common base of the track-info lookups; the screens hold one only to cancel it. Results are
 * handed over in onPostExecute, on the main thread, so a cancelled task reports no result.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    // Why doInBackground gave no result; onPostExecute then takes the failure path.
    Exception error;

    // A file's tags: title, artist, album, year and duration (each null when missing).
    static String[] readTags(MediaMetadataRetriever retriever) {
        // deliverTags reads these by position, so reordering them changes what every receiver
        // gets.
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)};
    }

    // Hands a file's tags (null on failure) to the file task's one tag listener.
    static void deliverTags(MediaMetadataListener listener, TrackInfoCallback callback, String[] tags,
            Exception error) {
        // The listener wins when both receivers are given. The callback is used only when listener
        // is null, and it gets artist, album and year but not title or duration.
        if (listener != null) {
            if (tags != null) {
                listener.onResult(tags[0], tags[1], tags[2], tags[3], tags[4]);
            } else {
                listener.onError(error);
            }
        } else {
            callback.onTrackDetails(tags != null ? new TrackDetails(tags[1], tags[2], tags[3]) : null);
        }
    }
}
