/*
 * Copies one Radio244233 lookup's details, plus the item's title and description, into the owner's
 * trackInfo fields and shows dialog 2.
 */
package com.jalbetix;

final class Radio244233TrackInfoCallback implements TrackInfoCallback {
	final Radio244233 owner;
	final AudioItem item;
	Radio244233TrackInfoCallback(Radio244233 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}
	@Override
	public final void onTrackDetails(TrackDetails trackInfo) {
		// Dialog 3 is removed first. Dialog 2 is shown only after every field below is filled.
		owner.removeDialog(3);
		// Clearing these marks that no lookup is pending.
		owner.trackInfoTaskRef = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		if(trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			// Null details become empty strings, so no earlier track's values remain.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
