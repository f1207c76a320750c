/*
 * Fills Radio244221's trackInfo fields from the item and the received details, then opens dialog
 * 2.
 */
package com.jalbetix;

final class Radio244221TrackInfoCallback implements TrackInfoCallback
{
	final Radio244221 radio;
	final AudioItem item;
	
	Radio244221TrackInfoCallback(Radio244221 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackDetails(TrackDetails trackInfo)
	{
		// Dialog 3 is closed and old fields are reset before anything else. With a null trackInfo,
		// only the item's title and description are shown.
		radio.removeDialog(3);
		// Clearing the task and the pending item marks the lookup as finished.
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		// Title and description come from the item, never from trackInfo.
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// showingTrackInfo is set after all the fields, right before dialog 2 opens.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
