/*
 * Receives the details of one Radio244214 track lookup and copies them, with the item's title and
 * description, into the activity's trackInfo fields before opening dialog 2.
 */
package com.jalbetix;

final class Radio244214TrackInfoCallback implements TrackInfoCallback {
    private final Radio244214 outer;
    private final AudioItem item;

    Radio244214TrackInfoCallback(final Radio244214 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final TrackDetails trackDetails) {
        // Dialog 3 is closed first. Dialog 2 is shown only after every trackInfo field is set, so
        // it shows this track.
        outer.removeDialog(3);
        // Clearing the task and the pending item marks the lookup as finished.
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        // Title and description come from the item, never from the details.
        outer.trackInfoTitle = item.title;
        // Null details give empty strings, so no earlier track's artist, album or year remains.
        if (trackDetails != null) {
            outer.trackInfoArtist = trackDetails.artist;
            outer.trackInfoAlbum = trackDetails.album;
            outer.trackInfoYear = trackDetails.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast is always emptied on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
