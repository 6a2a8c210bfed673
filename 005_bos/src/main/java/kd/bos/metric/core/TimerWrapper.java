/*
 * Adapts a codahale Timer to the platform Timer. time starts an inner context, and count and
 * snapshot are read from the inner timer.
 */
package kd.bos.metric.core;

import java.util.concurrent.TimeUnit;

import kd.bos.metric.Snapshot;
import kd.bos.metric.Timer;

/**
 * Timer over a codahale timer.
 */
public class TimerWrapper implements Timer {
    private final com.codahale.metrics.Timer inner;

    public TimerWrapper(com.codahale.metrics.Timer inner) {
        this.inner = inner;
    }

    @Override
    public Context time() {
        com.codahale.metrics.Timer.Context context = inner.time();
        // codahale's stop returns elapsed nanoseconds, and toMicros truncates them: 1,500,999 ns
        // becomes 1500.
        return () -> TimeUnit.NANOSECONDS.toMicros(context.stop());
    }

    @Override
    public long getCount() {
        return inner.getCount();
    }

    @Override
    public Snapshot getSnapshot() {
        return new SnapshotWrapper(inner.getSnapshot());
    }
}
