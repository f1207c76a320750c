/*
 * Runnable that removes the owner's dialog 3 and shows a long toast reporting that track info
 * could not be obtained.
 */
package com.jalbetix;

import android.widget.Toast;

final class TrackInfoErrorHandler implements Runnable {
    private final Radio244207 owner;

    TrackInfoErrorHandler(Radio244207 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
