/*
 * Repeats a task on the main thread. start posts tick after half a second, and each tick runs the
 * task and then posts itself again. The chain lasts until stop removes the pending tick.
 */
package com.E.L.I.lab.dev3939.andapps016;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second until stopped. */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next tick is posted only after the task returns, so a slow task delays the next
            // run rather than stacking runs.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    /** Starting a running blinker changes nothing. */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Clearing the flag lets a later start post a fresh chain; without it, start would stay a
        // no-op forever.
        handler.removeCallbacks(tick);
    }
}
