/*
 * Fills the activity's track info fields for one AudioItem from a TrackDetails result, clears its
 * pending task and track, then shows dialog 2.
 */
package com.jalbetix;

final class TrackDetailsCallback implements TrackInfoCallback
{
	final Radio244198 radio;
	final AudioItem item;
	
	TrackDetailsCallback(Radio244198 _radio, AudioItem _item)
	{
		radio = _radio;
		item = _item;
	}
	
	public final void onTrackDetails(TrackDetails result)
	{
		// Dismiss dialog
		radio.removeDialog(3);
		
		radio.pendingTask = null;
		radio.pendingTrack = null;
		
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty, while the title and description still
		// come from the item.
		if (result != null)
		{
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.showingTrackInfo = true;
		
		// Show dialog
		radio.showDialog(2);
	}
}
