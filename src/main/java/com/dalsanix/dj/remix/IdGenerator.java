package com.dalsanix.dj.remix;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Distinct positive request codes for PendingIntents, so that two pending intents never share one
 * and overwrite each other's extras.
 */
public final class IdGenerator {
    private static final AtomicInteger next = new AtomicInteger(
            (int) (SystemClock.elapsedRealtime() ^ System.currentTimeMillis()) & 0x3FFFFFFF);

    private IdGenerator() {
    }

    public static int nextId() {
        // The seed leaves a gap of about a billion ids before the sign bit is reached.
        return next.incrementAndGet() & 0x7FFFFFFF;
    }
}
