package com.dorbeza;

import android.os.Looper;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The main looper's clock for tests: AppTestCase's waits run what is due now, while layout passes and the
 * app's delayed posts (polls, timers) wait for the looper's clock. {@link #tick()} moves it on a little.
 */
public final class LooperClock {

    private LooperClock() {
    }

    /** Runs the main looper through the next 50 ms of its clock; true, to chain in a wait condition. */
    public static boolean tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return true;
    }
}
