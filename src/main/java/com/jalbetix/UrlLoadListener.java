/*
 * Listener tied to one audio item that passes stream metadata to the owner for display, and
 * records URLs that report status -3 or -1.
 */
package com.jalbetix;

final class UrlLoadListener implements TrackInfoListener {
    private final Radio244207 owner;
    private final AudioItem item;

    UrlLoadListener(Radio244207 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamMetadata streamMetadata) {
        owner.showTrackInfo(this.item, streamMetadata);
    }

    public final void onStatus(String url, int responseCode) {
        // Remember the url for the response codes -3 and -1
        if ((responseCode == -3) || (responseCode == -1)) {
            // Any other code leaves the last recorded URL unchanged.
            owner.lastBadUrl = url;
        }
    }
}
