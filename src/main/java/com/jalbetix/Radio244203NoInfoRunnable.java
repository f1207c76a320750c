/*
 * Shows the item's own title and description as track info, with artist, album, year and Shoutcast
 * fields left empty.
 */
package com.jalbetix;

final class Radio244203NoInfoRunnable
    implements Runnable
{

    final AudioItem item;
    final Radio244203 radio;

    Radio244203NoInfoRunnable(Radio244203 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
    	radio.removeDialog(3);
    	// Clears the pending lookup state before dialog 2 is shown in place of dialog 3.
    	radio.currentTask = null;
    	radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
