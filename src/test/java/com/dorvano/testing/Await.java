/*
 * Polls on the test thread: each round runs the Robolectric main looper forward by the real time
 * elapsed since the previous round, then sleeps 20 ms. until fails the test at its deadline,
 * started is built on until, and idleFor just runs rounds for a fixed time.
 */
package com.dorvano.testing;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the main looper, as the device would, until a condition holds or the time is up. */
public final class Await {
    private Await() {
    }

    public static void until(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // A one-element array, so idleMainLooper can move the last-run time forward between
        // rounds.
        long[] last = { System.currentTimeMillis() };
        while (true) {
            idleMainLooper(last);
            // The condition is checked before the deadline, so one that holds on the final round
            // still passes.
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing.
                Thread.currentThread().interrupt();
                fail("Interrupted waiting for " + what);
            }
        }
    }

    /** Waits until the activity has started an activity of the wanted class, and returns the intent it started. */
    public static Intent started(Activity activity, Class<?> wanted, long timeoutMillis) {
        Intent[] started = new Intent[1];
        until(wanted.getSimpleName() + " started", timeoutMillis, () -> {
            // Each poll takes the next started intent from the shadow, so intents for other
            // classes are passed over and not seen again.
            Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null && wanted.getName().equals(next.getComponent().getClassName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Lets the main looper and the app's background work run for a while. */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        long[] last = { System.currentTimeMillis() };
        while (System.currentTimeMillis() < end) {
            idleMainLooper(last);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Unlike until, an interrupt ends the wait early without failing.
                return;
            }
        }
    }

    /** Runs what is due, moving the looper's clock on by the time that really passed, so delayed posts run too. */
    private static void idleMainLooper(long[] last) {
        long now = System.currentTimeMillis();
        // For example, rounds at 0, 25 and 47 ms move the looper clock by 25 ms and then 22 ms, so
        // a post delayed by 5 s runs after about 5 s of real waiting.
        ShadowLooper.idleMainLooper(now - last[0], TimeUnit.MILLISECONDS);
        last[0] = now;
    }
}
