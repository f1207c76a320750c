package com.jalbetix;

final class Radio243925$17 implements Runnable {
    final Radio243925 radio;
    final AudioItem item;

    Radio243925$17(Radio243925 radio, AudioItem audioitem) {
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
    	Radio243925.clearTrackInfo(this.radio);
    	Radio243925.updateTrackDialog(this.radio);
    	this.radio.trackInfoTitle = item.title;
    	this.radio.trackInfoArtist = "";
    	this.radio.trackInfoAlbum = "";
    	this.radio.trackInfoYear = "";
    	this.radio.trackInfoShoutcast = "";
    	this.radio.trackInfoDescription = item.description;
    	Radio243925.refreshTrackInfoViews(this.radio);
    	this.radio.showingTrackInfo = true;
    	this.radio.showDialog(2);
    }
}
