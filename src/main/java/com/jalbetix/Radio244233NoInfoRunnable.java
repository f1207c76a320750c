/*
 * Closes Radio244233's dialog 3, clears trackInfoTaskRef and pendingTrackItem, and shows dialog 2
 * with only the item's title and description.
 */
package com.jalbetix;

final class Radio244233NoInfoRunnable implements Runnable {
	final Radio244233 owner;
	final AudioItem item;
	Radio244233NoInfoRunnable(Radio244233 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.trackInfoTaskRef = null;
		owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// Blanking these keeps an earlier track's details out of the dialog.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
