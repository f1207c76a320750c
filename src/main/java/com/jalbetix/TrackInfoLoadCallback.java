package com.jalbetix;

/* Passes loaded track info on to the activity and keeps the html
 * reported with the -3 and -1 error types.
*/
final class TrackInfoLoadCallback implements TrackInfoListener
{
	final Radio244198 radio;
	final AudioItem item;
	
	TrackInfoLoadCallback(Radio244198 _radio, AudioItem _item)
	{
		radio = _radio;
		item = _item;
	}
	
	public final void onTrackInfo(StreamMetadata result)
	{
		radio.showTrackInfo(item, result);
	}

	public final void onError(String html, int errorType)
	{
		// Only error types -3 and -1 keep the html on the activity. Other errors are ignored.
		switch (errorType)
		{
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
