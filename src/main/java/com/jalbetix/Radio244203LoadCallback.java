/*
 * Forwards each track-info result for one captured audio item to the Radio244203 activity; errors
 * with codes other than the two handled below are ignored.
 */
package com.jalbetix;

final class Radio244203LoadCallback implements TrackInfoListener
{

    final AudioItem item;
    final Radio244203 radio;

    Radio244203LoadCallback(Radio244203 radio, AudioItem audioitem)
    {
        super();
        this.radio = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(StreamMetadata trackInfo)
    {
 	   // Passes the item captured at construction along with the received metadata.
 	   radio.showTrackInfoFor(item, trackInfo);
    }

    // Keeps the returned HTML in lastBad7Html when the lookup failed with code -3 or -1.
    public final void onError(String html, int code)
    {
        switch(code)
        {
        default:
            return;

        case -3:
        case -1:
        	radio.lastBad7Html = html;
        	break;
        }
    }
}
