/*
 * Listener for one Radio244221 lookup. Success passes the item and metadata to showTrackInfo, and
 * a failure may store the response text.
 */
package com.jalbetix;

final class Radio244221LoadCallback implements TrackInfoListener
{
	final Radio244221 radio;
	final AudioItem item;
	
	/**
	 * Fixed at construction, so each callback reports for the item it was built with.
	 */
	Radio244221LoadCallback(Radio244221 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(StreamMetadata trackInfo) {
		radio.showTrackInfo(item, trackInfo);
	}
	
	public final void onError(String responseText, int code)
	{
		// Only codes -3 and -1 keep the response text in lastBadHtml. Every other error code is
		// ignored.
		switch (code)
		{
			case -3:
			case -1:
				this.radio.lastBadHtml = responseText;
				break;
		}
	}
}
