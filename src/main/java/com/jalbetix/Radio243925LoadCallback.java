/*
 * Listener built for one audio item. A successful fetch hands the item and its metadata to the
 * radio's showTrackInfo, while a failure may store the response text on the radio.
 */
package com.jalbetix;

/**
 * Passes the fetched stream metadata for item to showTrackInfo.
 */
final class Radio243925LoadCallback implements TrackInfoListener {
    final Radio243925 radio;
    final AudioItem item;

    /**
     * Keeps the radio and item, so the later callback knows which item the metadata belongs to.
     */
    Radio243925LoadCallback(Radio243925 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;

    }

    @Override
    public final void onTrackInfo(StreamMetadata streammetadata) {
        this.radio.showTrackInfo(item, streammetadata);
    }

    public final void onError(String html, int code) {
        // Only error codes -3 and -1 keep the message in lastBad7Html. Other codes are dropped.
        if (code == -3 || code == -1) {
            this.radio.lastBad7Html = html;
        }
    }
}
