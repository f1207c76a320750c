/*
 * Runs a callback on the main looper every 500 ms. start posts a runnable that reposts itself, and
 * stop clears the flag and removes the pending post.
 */
package com.jalbetix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class BlinkRunner {

    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting from inside run keeps the chain going, so only the removeCallbacks in stop
            // ends it.
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkRunner(Runnable tick) {
        this.tick = tick;
    }

    /**
     * A second start while running keeps the one chain of ticks.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
