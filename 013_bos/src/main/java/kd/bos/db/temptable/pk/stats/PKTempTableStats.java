/*
 * Process-wide counters held in static AtomicLongs, so any thread can update them without a lock.
 * borrowed, released and timeout only grow; unReleased and uncheck go up and down, each inc
 * expected to be matched by a later dec. dump renders all five on one line for logging.
 */
package kd.bos.db.temptable.pk.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of the PK temp tables of this process: borrowed, released, not yet released, timed
 * out, and under timeout check.
 */
public final class PKTempTableStats {
    private static final AtomicLong borrowed = new AtomicLong();
    private static final AtomicLong released = new AtomicLong();
    private static final AtomicLong unReleased = new AtomicLong();
    private static final AtomicLong timeout = new AtomicLong();
    private static final AtomicLong uncheck = new AtomicLong();

    private PKTempTableStats() {
    }

    public static void incBorrowed() {
        borrowed.incrementAndGet();
    }

    public static void incReleased() {
        released.incrementAndGet();
    }

    public static void incUnReleased() {
        unReleased.incrementAndGet();
    }

    public static void decUnReleased() {
        unReleased.decrementAndGet();
    }

    public static void incTimeout() {
        timeout.incrementAndGet();
    }

    public static void incUncheck() {
        uncheck.incrementAndGet();
    }

    public static void decUncheck() {
        uncheck.decrementAndGet();
    }

    public static String dump() {
        // Each counter is read on its own, so the values printed together may come from slightly
        // different moments.
        return "borrowed=" + borrowed + ", released=" + released + ", unReleased=" + unReleased + ", timeout=" + timeout
                + ", uncheck=" + uncheck;
    }
}
