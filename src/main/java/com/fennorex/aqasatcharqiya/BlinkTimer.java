/*
 * Runs a tick on the main looper every 500 ms: loop runs the tick and then reposts itself, so
 * ticks continue until stop removes the pending post.
 */
package com.fennorex.aqasatcharqiya;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
final class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    void start()
    {
        // Removing the pending loop first means repeated starts never queue a second loop or
        // double the rate.
        handler.removeCallbacks(loop);
        handler.post(loop);
    }

    void stop()
    {
        handler.removeCallbacks(loop);
    }
}
