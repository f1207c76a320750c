/*
 * Listener tied to one item on Radio244214. On success it forwards the item and metadata to
 * showTrackInfo, and on failure it may keep the error HTML.
 */
package com.jalbetix;

/**
 * Passes track info to the activity and keeps the error HTML for two error codes.
 */
final class Radio244214LoadCallback implements TrackInfoListener {
    private final Radio244214 outer;
    private final AudioItem item;

    /**
     * Both values are fixed at construction, so a listener always reports for the item it was
     * built with.
     */
    Radio244214LoadCallback(final Radio244214 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final StreamMetadata trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    public final void onError(final String errorHTML, final int httpErrStatusCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml; other errors are ignored.
        if ((httpErrStatusCode == -3) ||
                (httpErrStatusCode == -1)) {
            outer.lastBadHtml = errorHTML;
        }
    }
}
