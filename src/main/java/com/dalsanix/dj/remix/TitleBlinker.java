package com.dalsanix.dj.remix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(); the screens use it to
 * blink the elapsed time while paused.
 */
public class TitleBlinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            tick.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    /** A second start() while running changes nothing, so the pace never doubles. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
