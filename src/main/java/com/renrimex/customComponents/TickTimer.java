/*
 * Countdown timer driven by a Handler. start() records an end time and posts the first message.
 * Each message either reports the time left through onTick and schedules the next tick, or waits
 * out the remainder and calls onFinish. cancel() removes pending messages and sets a flag that
 * stops a tick already in progress from rescheduling.
 */
package com.renrimex.customComponents;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class TickTimer {
    private final long millisInFuture;
    private final long countdownInterval;
    private long finishTime;
    private boolean cancelled = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the timer, so the
     * timer must be created on a thread with a Looper, and the callbacks run there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            synchronized (TickTimer.this) {
                long millisLeft = finishTime - SystemClock.elapsedRealtime();
                if (millisLeft <= 0) {
                    onFinish();
                }  else if (millisLeft < countdownInterval) {
                    // With less than one interval left, no further onTick is sent; the last wait
                    // is the exact remainder before onFinish.
                    sendMessageDelayed(obtainMessage(1), millisLeft);
                } else {
                    // Timed from before onTick so its run time is subtracted. Example: interval
                    // 1000 and an onTick taking 2300 ms give a delay of -1300, then -300, then
                    // 700.
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);

                    // Skips ticks that were missed while onTick was running
                    long delay = lastTickStart + countdownInterval - SystemClock.elapsedRealtime();
                    while (delay < 0) delay += countdownInterval;

                    if (!cancelled) {
                        sendMessageDelayed(obtainMessage(1), delay);
                    }
                }
            }
        }
    };

    public TickTimer(long millisInFuture, long countDownInterval) {
        this.millisInFuture = millisInFuture;
        this.countdownInterval = countDownInterval;
    }

    public final void cancel() {
        handler.removeMessages(1);
        cancelled = true;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public final synchronized TickTimer start() {
        // A zero or negative duration finishes at once on the caller's thread, without any tick.
        if (this.millisInFuture <= 0) {
            onFinish();
        } else {
            // elapsedRealtime is unaffected by wall-clock changes, so finishTime stays valid if
            // the user changes the clock.
            this.finishTime = SystemClock.elapsedRealtime() + this.millisInFuture;
            handler.sendMessage(handler.obtainMessage(1));
            cancelled = false;
        }
        return this;
    }
}
