package com.GalviTia.Jim;

import android.os.Handler;

/**
 * Runs a task again and again on the main thread, once every interval, while running is set. The
 * owner starts it by posting runnable on handler and setting running, and stops it by removing
 * runnable and clearing running.
 */
public class BlinkTask {
    public boolean running;
    public final Handler handler = new Handler();
    /**
     * Milliseconds between two runs.
     */
    public final long interval = 500;
    public final Runnable runnable;

    public BlinkTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
