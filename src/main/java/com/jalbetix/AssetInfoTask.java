/*
 * Reads a track's tags from an uncompressed asset on the task's background thread. The
 * descriptor's offset and length describe the asset inside the package file. Whatever the outcome,
 * the retriever and the descriptor are both released. The tags or the caught error then go to
 * whichever listener or callback the task was built with.
 */
package com.jalbetix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, executed with its descriptor, which it closes. openFd gives a
 * descriptor only for an asset stored uncompressed.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, String[]> {

    private final MediaMetadataListener listener;
    private final TrackInfoCallback callback;

    public AssetInfoTask(MediaMetadataListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    public AssetInfoTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... afds) {
        // Only the first descriptor is used, and the task takes ownership of it: it is always
        // closed in the finally block.
        AssetFileDescriptor afd = afds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length restrict the retriever to the asset's bytes within the larger
            // file behind the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (Exception e) {
            // The failure is kept in error and returned as null tags, so onPostExecute reports it
            // on the main thread.
            error = e;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        // Exactly one of listener and callback is non-null, as set by the constructor that was
        // used.
        deliverTags(listener, callback, tags, error);
    }
}
