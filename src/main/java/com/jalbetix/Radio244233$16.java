package com.jalbetix;

final class Radio244233$16 implements CueCallback {
	final Radio244233 owner;
	final AudioItem item;
	Radio244233$16(Radio244233 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. Dialog 2 is shown only after every field below is filled.
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateShowsDialog();
		owner.showingTrackInfo = true;
		owner.refreshAlbumView();
		owner.showDialog(2);
	}
}
