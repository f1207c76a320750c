/*
 * Finishes a Radio244214 track lookup without details: it closes dialog 3, clears the pending
 * lookup and shows dialog 2 from the item alone.
 */
package com.jalbetix;

final class Radio244214NoInfoRunnable implements Runnable {
    private final Radio244214 outer;
    private final AudioItem item;

    Radio244214NoInfoRunnable(final Radio244214 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same as the details callback but without details: artist, album, year and shoutcast are
        // cleared, and only the item's title and description are shown.
        outer.removeDialog(3);
        // Clearing trackInfoTask and trackInfoItem marks that no lookup is pending.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // showingTrackInfo is set only after every field is filled, just before dialog 2 is shown.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
