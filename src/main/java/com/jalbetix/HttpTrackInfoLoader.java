/*
 * Runs MediaMetadataRetriever on a background thread against the URL. On the main thread it hands
 * the tags, or the exception caught, to deliverTags together with whichever receiver the
 * constructor set; the other receiver is null.
 */
package com.jalbetix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, executed with its URL.
 */
public class HttpTrackInfoLoader extends TrackInfoTask<String, String[]> {

    private final MediaMetadataListener listener;
    private final TrackInfoCallback callback;

    public HttpTrackInfoLoader(MediaMetadataListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    public HttpTrackInfoLoader(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map means no extra request headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (Exception e) {
            // Any failure, not only an I/O one, ends with null tags and the exception kept for
            // onPostExecute.
            error = e;
            return null;
        } finally {
            try {
                // Released on every path; a failure to release is only printed, so it cannot
                // replace the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliverTags(listener, callback, tags, error);
    }
}
