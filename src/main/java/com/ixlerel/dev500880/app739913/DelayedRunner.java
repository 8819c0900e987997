package com.ixlerel.dev500880.app739913;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread again and again, once per interval, from start() until
 * stop(). The player uses it to blink the time while paused.
 */
public class DelayedRunner {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The tick re-posts itself only while running, so the chain ends after stop even if a
            // tick was already under way.
            if (running) {
                runnable.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public DelayedRunner(Runnable runnable) {
        this.runnable = runnable;
    }

    /** Starts the repeats; a second start while running does not add a second chain. */
    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval (500 ms) after start, not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Drops the pending tick so the runnable does not run again after stop.
        handler.removeCallbacks(tick);
    }
}
