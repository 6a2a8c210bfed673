/*
 * Counts events by delegating to a wrapped codahale Meter: mark adds one or n, and getCount reads
 * its running total.
 */
package kd.bos.metric;

/**
 * The rate of events: marks counted over time.
 */
public class Meter implements Metric, Counting {
    private final com.codahale.metrics.Meter inner;

    public Meter(com.codahale.metrics.Meter inner) {
        this.inner = inner;
    }

    public void mark() {
        inner.mark();
    }

    public void mark(long n) {
        inner.mark(n);
    }

    @Override
    public long getCount() {
        return inner.getCount();
    }
}
