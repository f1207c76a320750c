/*
 * Fallback runnable that ends a pending track lookup on Radio244207 and opens dialog 2 with only
 * the item's own text.
 */
package com.jalbetix;

/**
 * Gives the same display as TrackInfoReceiver when there is no lookup result, using only the
 * item's title and description.
 */
final class Radio244207TrackInfoFallback implements Runnable {
    private final Radio244207 owner;
    private final AudioItem item;

    Radio244207TrackInfoFallback(Radio244207 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // Nulling infoTask and trackInfoItem records that no lookup is in progress.
        this.owner.infoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so nothing from a previous track remains.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The flag is set only after every field is filled, just before dialog 2 opens.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
