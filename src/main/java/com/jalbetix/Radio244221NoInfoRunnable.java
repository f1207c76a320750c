/*
 * Ends a Radio244221 track lookup that has no details, resetting the pending state and opening
 * dialog 2.
 */
package com.jalbetix;

final class Radio244221NoInfoRunnable implements Runnable
{
	final Radio244221 radio;
	final AudioItem item;
	
	Radio244221NoInfoRunnable(Radio244221 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Fallback that opens dialog 2 with only the item's title and description, leaving the
		// other fields blank.
		radio.removeDialog(3);
		// Nulling trackInfoTask and trackInfoItem marks that no lookup is pending.
		radio.trackInfoTask = null;
		radio.trackInfoItem = null;
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The flag is set only after every field is filled.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
