/*
 * Polls a condition until it holds or 400 rounds pass, then fails the test with the label it was
 * given.
 */
package com.obvirio.epaper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper and its clock until a condition holds, while real background threads work. */
public final class Wait {
    private Wait() {
    }

    /** The condition is asked once a round, so it may take what it finds (a started intent). */
    public static void until(String what, BooleanSupplier condition) {
        // 400 rounds give at most about 20 s of real sleep and 20 s of looper clock before the
        // test fails.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }
}
