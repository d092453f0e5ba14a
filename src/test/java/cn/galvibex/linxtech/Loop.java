package cn.galvibex.linxtech;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

/** Runs the main looper until a background job's result has arrived, for at most 20 s of real time. */
final class Loop {
    private Loop() {}

    static void until(BooleanSupplier done) {
        // Sleeps are not real in the sandbox, so the deadline is read from the wall clock.
        Instant deadline = Instant.now().plus(Duration.ofSeconds(20));
        while (!done.getAsBoolean()) {
            if (Instant.now().isAfter(deadline)) throw new AssertionError("timed out");
            Thread.yield();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
