/*
 * Gives every test class one shared, fully set-up FoxActivity_Core, and a way to wait for work
 * that other threads post to the main looper.
 */
package com.fenrovio.fox;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** The real start, made once per test JVM as the launcher makes it: SafeInit may run only once. */
final class Started {
    private static ActivityController<FoxActivity_Core> controller;

    static ActivityController<FoxActivity_Core> controller() {
        if (controller == null) {
            // setup() runs create, start and resume, so the first call performs the launcher's
            // whole start, including SafeInit; later calls reuse the same activity.
            controller = Robolectric.buildActivity(FoxActivity_Core.class).setup();
        }
        return controller;
    }

    static FoxActivity_Core activity() {
        return controller().get();
    }

    /** Runs the UI thread's queue, while other threads post to it, until done holds and all posted before has run. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                // A second idle runs messages posted after the first idle but before done became
                // true, so the caller also sees their effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            // The sleep gives other threads time to post; after 10000 ms the wait fails with an
            // AssertionError.
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }
}
