package com.fenvivan.ottplah;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** What the tests share: database work off the main thread, and waiting on the app's background work. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Room refuses the main thread (the test thread), so database work runs on a worker, as in the app. */
    public static <T> T offMain(Callable<T> work) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(work).get();
        } finally {
            worker.shutdown();
        }
    }

    /** Runs the main looper until the condition holds or 20 s pass; the app's threads post their results to it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
