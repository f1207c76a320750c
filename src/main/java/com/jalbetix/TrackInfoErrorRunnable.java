/*
 * Closes dialog 3 on the activity and shows the unable_to_get_track_info string as a long toast.
 */
package com.jalbetix;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Radio244198 radio;
	
	TrackInfoErrorRunnable(Radio244198 _radio)
	{
		radio = _radio;
	}
	
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
