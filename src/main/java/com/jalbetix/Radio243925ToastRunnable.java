/*
 * Closes the radio's dialog 3 and shows a long toast that track info could not be got, using the
 * radio as context.
 */
package com.jalbetix;

import android.widget.Toast;

final class Radio243925ToastRunnable implements Runnable {
    final Radio243925 radio;

    Radio243925ToastRunnable(Radio243925 radio) {
        this.radio = radio;

    }

    @Override
    public final void run() {
    	this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
