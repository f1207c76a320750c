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
        // Dismisses dialog 3 and shows a long toast, since 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
