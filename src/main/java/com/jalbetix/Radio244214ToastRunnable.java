/*
 * Ends a failed track lookup on Radio244214 with a long toast. It shows no dialog 2 and leaves
 * trackInfoTask as it is.
 */
package com.jalbetix;

import android.widget.Toast;

final class Radio244214ToastRunnable implements Runnable {
    private final Radio244214 outer;

    Radio244214ToastRunnable(final Radio244214 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and tells the user the track info could not be fetched.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
