package com.jalbetix;

// shows the track info dialog with only the item's own title and description
final class TrackInfoFallback implements Runnable
{
	final Radio244198 radio;
	final AudioItem item;
	
	TrackInfoFallback(Radio244198 _radio, AudioItem _item)
	{
		radio = _radio;
		item = _item;
	}
	
	public final void run()
	{
		// Dismiss dialog
		radio.removeDialog(3);
		
		radio.pendingTask = null;
		radio.pendingTrack = null;
		
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		radio.showingTrackInfo = true;					
		
		// Show dialog
		radio.showDialog(2);
	}
}
