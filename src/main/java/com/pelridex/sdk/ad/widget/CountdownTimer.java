/*
 * A pausable countdown driven by a main-thread Handler and the elapsed-realtime clock, so time
 * spent in deep sleep still counts. A paused timer keeps its remaining time. A subclass supplies
 * onTick, which also receives the percentage of the total already elapsed.
 */
package com.pelridex.sdk.ad.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * A countdown that can be paused and resumed. Nothing runs until the first resume(). While it
 * runs it ticks every interval; the last tick has millisUntilFinished <= 0.
 */
public abstract class CountdownTimer {

    private final long millisInFuture;
    private final long countDownInterval;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Time still owed; it starts at the full length and changes only in pause().
     */
    private long millisLeft;
    /**
     * Clock time at which the current run ends; it is meaningful only while running.
     */
    private long stopTimeInFuture;
    private boolean running;
    private boolean finished;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Negative when the handler runs late past the end.
            long left = stopTimeInFuture - SystemClock.elapsedRealtime();
            // With 30000 ms in total and 12000 left, min(30000, 18000) * 100 / 30000 gives 60.
            // Once left is negative, the min caps it at 100, and a total of 0 or less always gives
            // 100.
            int percentComplete = millisInFuture <= 0 ? 100
                    : (int) (Math.min(millisInFuture, millisInFuture - left) * 100 / millisInFuture);
            if (left <= 0) {
                running = false;
                finished = true;
            } else {
                // The delay never passes the end: with a 1000 ms interval and 300 ms left, the
                // next tick comes in 300 ms.
                handler.postDelayed(this, Math.min(countDownInterval, left));
            }
            // onTick runs after the next tick is posted, so a pause() or cancel() made inside
            // onTick removes that tick.
            onTick(left, percentComplete);
        }
    };

    public CountdownTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
        this.millisLeft = millisInFuture;
    }

    public abstract void onTick(long millisUntilFinished, int percentComplete);

    public void pause() {
        if (running) {
            running = false;
            handler.removeCallbacks(tick);
            // Saves the remainder so that resume() continues from it.
            millisLeft = stopTimeInFuture - SystemClock.elapsedRealtime();
        }
    }

    /**
     * Starts the countdown, or goes on from where pause() left it. Does nothing while it runs or
     * once it has finished.
     */
    public void resume() {
        if (running || finished) {
            return;
        }
        running = true;
        // The end is recomputed from now, so time spent paused is not counted.
        stopTimeInFuture = SystemClock.elapsedRealtime() + millisLeft;
        // The first tick comes on the next pass of the main loop, not after one interval.
        handler.post(tick);
    }

    public void cancel() {
        running = false;
        // finished blocks any later resume().
        finished = true;
        handler.removeCallbacks(tick);
    }
}
