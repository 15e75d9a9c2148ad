/*
 * STAND-IN: the host's passing time under Robolectric, whose main looper is paused: it runs what is
 * posted to the main looper, moving its clock on, while real threads (GATT task queue, timers) run.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Host {

    private Host() {
    }

    /**
     * Lets time pass until done holds, for at most timeoutMs; true when done holds. The main
     * looper's clock moves on at least as fast as real time, which the threads go by.
     */
    public static boolean runUntil(BooleanSupplier done, long timeoutMs) {
        long last = System.nanoTime();
        long end = last + timeoutMs * 1000000;
        while (System.nanoTime() < end) {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(10, (now - last) / 1000000)));
            last = now;
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }
}
