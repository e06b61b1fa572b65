/*
 * Calls the given runnable on the main thread every 500 ms. start posts a runnable that reposts
 * itself after each tick, and stop clears the flag and removes the pending post.
 */
package com.mivorio.dev628627.app956934;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread until stopped.
 */
class BlinkTimer {
    private static final long PERIOD_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes one period after start, not at once. The running flag keeps a
            // second start from posting a second repeating chain.
            handler.postDelayed(repeat, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(repeat);
    }
}
