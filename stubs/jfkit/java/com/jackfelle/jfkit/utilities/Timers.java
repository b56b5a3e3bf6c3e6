// Stand-in for the outside library com.jackfelle.jfkit (utilities), written from the app's call sites.
package com.jackfelle.jfkit.utilities;

import android.os.CountDownTimer;

import java.util.Timer;
import java.util.TimerTask;

/** Timers with block callbacks. */
public final class Timers {

    /** Gets the timer when it fires (or finishes). */
    public interface TimerBlock<T> {
        void execute(T timer);
    }

    /** Gets the timer and the milliseconds left at each tick. */
    public interface TickBlock<T> {
        void execute(T timer, long millisUntilFinished);
    }

    private Timers() {
    }

    /**
     * A count-down timer (not started) that runs the block when the duration has passed. Like
     * any CountDownTimer, it must be made on a thread with a looper (its callbacks run there).
     */
    public static CountDownTimer newCountDownTimer(long duration, TimerBlock<CountDownTimer> finishBlock) {
        return newCountDownTimer(duration, finishBlock, duration, null);
    }

    /** Same, also running the tick block every interval until then. */
    public static CountDownTimer newCountDownTimer(long duration, TimerBlock<CountDownTimer> finishBlock, long interval, TickBlock<CountDownTimer> tickBlock) {
        return new CountDownTimer(duration, interval) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (tickBlock != null) {
                    tickBlock.execute(this, millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                if (finishBlock != null) {
                    finishBlock.execute(this);
                }
            }
        };
    }

    /** A timer already scheduled to run the block once, after the delay, on its own thread. */
    public static Timer newScheduledTimer(long delay, TimerBlock<Timer> block) {
        return newScheduledTimer(delay, false, block);
    }

    /** A timer already scheduled to run the block after the interval, and then every interval if it repeats. */
    public static Timer newScheduledTimer(long interval, boolean repeats, TimerBlock<Timer> block) {
        Timer timer = new Timer(true);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (!repeats) {
                    timer.cancel();
                }
                block.execute(timer);
            }
        };
        if (repeats) {
            timer.schedule(task, interval, interval);
        } else {
            timer.schedule(task, interval);
        }
        return timer;
    }
}
