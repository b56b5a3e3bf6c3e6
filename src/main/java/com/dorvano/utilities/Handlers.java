/*
 * Wraps one Handler bound to the main looper. The post methods always queue the runnable, while
 * the run methods execute it inline when already on the main thread and queue it otherwise. A
 * positive delay always queues, and a zero or negative delay posts with no delay.
 */
package com.dorvano.utilities;

import android.os.Handler;
import android.os.Looper;

import com.dorvano.logs.Logger;

import java.util.concurrent.CountDownLatch;

public abstract class Handlers {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void postAtTimeOnMainHandler(Runnable runnable, long uptimeMillis) {
        // uptimeMillis is measured on the SystemClock.uptimeMillis clock, not on wall-clock time.
        MAIN_HANDLER.postAtTime(runnable, uptimeMillis);
    }

    public static void postOnMainHandler(Runnable runnable) {
        postOnMainHandler(runnable, 0L);
    }

    public static void postOnMainHandler(Runnable runnable, long delayMillis) {
        if (delayMillis > 0) {
            MAIN_HANDLER.postDelayed(runnable, delayMillis);
            return;
        }
        MAIN_HANDLER.post(runnable);
    }

    public static void removeCallbackFromMainHandler(Runnable runnable) {
        // Removes only pending posts of this exact Runnable instance. The wrapper lambda made for
        // waitUntilRun cannot be removed by passing the original runnable.
        MAIN_HANDLER.removeCallbacks(runnable);
    }

    public static void runOnMainHandler(Runnable runnable) {
        runOnMainHandler(runnable, 0L);
    }

    public static void runOnMainHandler(Runnable runnable, long delayMillis) {
        if (delayMillis > 0) {
            postOnMainHandler(runnable, delayMillis);
        } else {
            runOnMainHandler(runnable, false);
        }
    }

    /**
     * When waitUntilRun is true, a caller off the main thread blocks until the runnable has run.
     * Calling this from a thread the main thread is waiting on would block both.
     */
    public static void runOnMainHandler(Runnable runnable, boolean waitUntilRun) {
        // Compares loopers to detect the main thread, so a call from the main thread with a delay
        // of 0 runs the runnable before returning.
        if (Looper.myLooper() == MAIN_HANDLER.getLooper()) {
            runnable.run();
        } else if (!waitUntilRun) {
            postOnMainHandler(runnable);
        } else {
            // Block the calling thread until the runnable has run on the main thread.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            postOnMainHandler(() -> {
                runnable.run();
                countDownLatch.countDown();
            });
            try {
                countDownLatch.await();
            } catch (InterruptedException e) {
                // On interrupt the caller stops waiting and returns while the runnable stays
                // queued.
                Logger.logDebug(Handlers.class, "Thread interrupted while waiting.", e);
            }
        }
    }

    public static void runOnMainHandler(TimeIntervalGetter timeIntervalGetter, Runnable runnable) {
        // The interval is read once, at the time of the call.
        runOnMainHandler(runnable, timeIntervalGetter.get());
    }

    public interface TimeIntervalGetter {
        long get();
    }
}
