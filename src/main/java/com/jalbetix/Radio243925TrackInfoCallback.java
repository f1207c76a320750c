/*
 * Receives the looked-up details for one item, fills the radio's trackInfo fields from the item
 * and, when present, the details, then shows dialog 2. The pending lookup state is cleared first,
 * so the radio treats the lookup as finished.
 */
package com.jalbetix;

final class Radio243925TrackInfoCallback implements TrackInfoCallback {
    final Radio243925 radio;
    final AudioItem item;

    Radio243925TrackInfoCallback(Radio243925 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void onTrackDetails(TrackDetails trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.radio.removeDialog(3);
        // Clearing the task and the pending item marks the lookup as done.
        this.radio.trackInfoTask = null;
        this.radio.gettingTrackItem = null;
        // Title and description always come from item, never from trackinfo.
        this.radio.trackInfoTitle = this.item.title;
        if (trackinfo != null) {
            this.radio.trackInfoArtist = trackinfo.artist;
            this.radio.trackInfoAlbum = trackinfo.album;
            this.radio.trackInfoYear = trackinfo.year;
        } else {
            // Null details give empty strings, not nulls, so no earlier track's artist, album or
            // year stays shown.
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // This path always clears the shoutcast field.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
