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
        // Removes dialog 3, then shows a long toast; 1 equals Toast.LENGTH_LONG.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }

    final Radio244203 radio;
}
