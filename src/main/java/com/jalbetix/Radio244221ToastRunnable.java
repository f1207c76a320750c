/*
 * Closes Radio244221's dialog 3 and shows a long toast that the track info could not be fetched.
 */
package com.jalbetix;

import android.widget.Toast;

final class Radio244221ToastRunnable
implements Runnable
{
	Radio244221ToastRunnable(Radio244221 radio)
	{
		this.radio = radio;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast
				.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
	
	final Radio244221 radio;
}
