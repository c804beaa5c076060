package com.ralvivo.pad.android.player;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The next tick is posted after onRepeat returns, so the listener's own run time adds to each
 * period.
 */
public class PeriodicRepeater {

    protected boolean useThread;
    protected volatile boolean running = false;
    protected HandlerThread thread;
    protected Handler handler;
    protected RepeatListener listener;

    /**
     * Interval in Milliseconds
     */
    protected int intervalMs = 1000 / 30; // 30hz

    /**
     * Repeater will update on the calling thread (typically Main-Thread/UI Thread)
     */
    public PeriodicRepeater() {
        this(true);
    }

    /**
     * Based on value of `mainThread`, the repeater will update on the Main-Thread or a custom HandlerThread
     */
    public PeriodicRepeater(boolean mainThread) {
        if (mainThread) {
            // Binds to the looper of the constructing thread, which must have one.
            handler = new Handler();
        } else {
            useThread = true;
        }
    }

    public void setListener(RepeatListener listener) {
        this.listener = listener;
    }

    public void setIntervalMs(int intervalMs) {
        this.intervalMs = intervalMs;
    }

    public void start() {
        if (!running) {
            running = true;
            if (useThread) {
                thread = new HandlerThread("ExoMedia_Repeater_HandlerThread");
                // A new HandlerThread is started on each start call; stop quits it, which drops
                // any pending tick.
                thread.start();
                handler = new Handler(thread.getLooper());
            }
            task.scheduleNext();
        }
    }

    public void stop() {
        if (handler != null) handler.removeCallbacks(task);
        if (thread != null) thread.quit();
        running = false;
    }

    protected RepeatRunnable task = new RepeatRunnable();

    protected class RepeatRunnable implements Runnable {

        public void scheduleNext() {
            // intervalMs is read at each post, so setIntervalMs applies from the next tick. The
            // default 1000 / 30 gives 33 ms after integer division.
            handler.postDelayed(task, intervalMs);
        }

        public void run() {
            if (listener != null) listener.onRepeat();
            // stop removes the posted task, but a tick already inside onRepeat still completes;
            // the running flag then ends rescheduling.
            if (running) scheduleNext();
        }
    }

    public interface RepeatListener {
        void onRepeat();
    }

}
