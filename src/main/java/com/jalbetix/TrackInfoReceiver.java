/*
 * Callback for one audio item that takes its looked-up track details and copies them into the
 * owner's track-info fields, together with the item's own title and description. It then marks
 * track info as showing and swaps dialog 3 for dialog 2.
 */
package com.jalbetix;

final class TrackInfoReceiver implements TrackInfoCallback {
    private final Radio244207 owner;
    private final AudioItem item;

    TrackInfoReceiver(Radio244207 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(TrackDetails details) {
        owner.removeDialog(3);
        this.owner.infoTask = null;
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year, so values from
        // an earlier item are never left in place.
        if (details != null) {
            this.owner.trackInfoArtist = details.artist;
            this.owner.trackInfoAlbum = details.album;
            this.owner.trackInfoYear = details.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
