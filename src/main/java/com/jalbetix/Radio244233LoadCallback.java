/*
 * Listener for one Radio244233 lookup. A result is handed, with its item, to the owner's
 * showTrackInfo, and certain failures store the HTML in lastHtml.
 */
package com.jalbetix;

/**
 * Load listener for track info tasks
 */
final class Radio244233LoadCallback implements TrackInfoListener {
	final Radio244233 owner;
	final AudioItem item;
	/**
	 * The owner and item never change after construction, so each callback reports for one item.
	 */
	Radio244233LoadCallback(Radio244233 activity, AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	/**
	 * Called after recent track info obtained
	 */
	@Override
	public final void onTrackInfo(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * Called after track info loading fails
	 */
	public final void onError(String htmlDocumentStr, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML in owner.lastHtml. Other errors are dropped.
		if(errorCode == -3 || errorCode == -1) {
			owner.lastHtml = htmlDocumentStr;
		}
	}
}
