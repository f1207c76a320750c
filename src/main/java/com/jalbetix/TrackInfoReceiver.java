package com.jalbetix;

/**
 * Fills the owner's track-info fields from a lookup result and then shows dialog 2.
 */
final class TrackInfoReceiver implements CueCallback {
    private final Radio244207 owner;
    private final AudioItem item;

    TrackInfoReceiver(Radio244207 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo aTIresult) {
        owner.removeDialog(3);
        this.owner.clearTrackInfoRequest();
        this.owner.trackInfoTitle = item.title;
        // A null result clears artist, album and year, so values from an earlier item are not
        // shown.
        if (aTIresult != null) {
            this.owner.trackInfoArtist = aTIresult.artist;
            this.owner.trackInfoAlbum = aTIresult.album;
            this.owner.trackInfoYear = aTIresult.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Called only after every field is assigned.
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showTrackInfoButton();
        this.owner.showDialog(2);
    }
}
