package cn.galvibex.linxtech;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowToast;

/** Runs the main looper until a background job's result has arrived, for at most 60 s of real time. */
final class Loop {
    private Loop() {}

    static void until(BooleanSupplier done) throws InterruptedException {
        // The deadline is read from the wall clock, which the sandbox's clock does not move.
        Instant deadline = Instant.now().plus(Duration.ofSeconds(60));
        while (!done.getAsBoolean()) {
            if (Instant.now().isAfter(deadline)) throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
