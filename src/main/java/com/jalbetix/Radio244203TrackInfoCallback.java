/*
 * Receives looked-up track details for one audio item, copies them into the activity's track-info
 * fields, then swaps dialog 3 for dialog 2.
 */
package com.jalbetix;

final class Radio244203TrackInfoCallback implements TrackInfoCallback
{

    Radio244203TrackInfoCallback(Radio244203 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackDetails(TrackDetails trackdetails)
    {
        radio.removeDialog(3);
        radio.currentTask = null;
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog: artist, album and year become empty strings, while
        // title and description come from the item.
        if(trackdetails != null)
        {
            radio.trackInfoArtist = trackdetails.artist;
            radio.trackInfoAlbum = trackdetails.album;
            radio.trackInfoYear = trackdetails.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final AudioItem item;
    final Radio244203 radio;
}
