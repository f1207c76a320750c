/*
 * Closes Radio244233's dialog 3 and shows a long toast saying track info was unavailable.
 */
package com.jalbetix;

import android.widget.Toast;

final class Radio244233ToastRunnable implements Runnable {
	final Radio244233 owner;
	Radio244233ToastRunnable(Radio244233 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
