/*
 * Removes dialog 3 and shows a long toast saying track info is unavailable; no other activity
 * state changes.
 */
package com.jalbetix;

import android.widget.Toast;

final class Radio244203ToastRunnable
    implements Runnable
{
    Radio244203ToastRunnable(Radio244203 radio)
    {
        super();
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio244203 radio;
}
