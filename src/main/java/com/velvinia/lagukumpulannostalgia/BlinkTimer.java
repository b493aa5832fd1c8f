/*
 * A self-reposting Runnable on the main looper's Handler repeats the task; start() removes any
 * pending tick first, so repeated calls never run two chains, and the first run comes one interval
 * after start().
 */
package com.velvinia.lagukumpulannostalgia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the UI thread every half second between start() and stop().
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task runs means each interval counts from the end of the
            // previous run.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
