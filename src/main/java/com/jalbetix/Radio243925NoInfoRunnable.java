/*
 * Closes dialog 3, clears the radio's pending lookup state and shows dialog 2 with only the item's
 * title and description.
 */
package com.jalbetix;

final class Radio243925NoInfoRunnable implements Runnable {
    final Radio243925 radio;
    final AudioItem item;

    Radio243925NoInfoRunnable(Radio243925 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;

    }

    /**
     * Shows dialog 2 using only the item's own title and description. Artist, album, year and
     * shoutcast are blanked.
     */
    @Override
    public final void run() {
    	this.radio.removeDialog(3);
    	// Clearing trackInfoTask and gettingTrackItem marks that no lookup is pending any more.
    	this.radio.trackInfoTask = null;
    	this.radio.gettingTrackItem = null;
    	this.radio.trackInfoTitle = item.title;
    	this.radio.trackInfoArtist = "";
    	this.radio.trackInfoAlbum = "";
    	this.radio.trackInfoYear = "";
    	this.radio.trackInfoShoutcast = "";
    	this.radio.trackInfoDescription = item.description;
    	// The flag is already true when showDialog(2) runs, because it is set just before.
    	this.radio.showingTrackInfo = true;
    	this.radio.showDialog(2);
    }
}
