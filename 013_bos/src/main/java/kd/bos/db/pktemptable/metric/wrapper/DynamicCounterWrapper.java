/*
 * Counts events in a LongAdder only while a shared enable flag is on, so metric recording can be
 * switched at run time through start and stop. The flag starts from the metric config and the
 * constructor sets it again; while it is off, updates are dropped and getCount returns 0.
 */
package kd.bos.db.pktemptable.metric.wrapper;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.MetricListener;
import kd.bos.metric.Counter;

public class DynamicCounterWrapper extends Counter implements MetricListener {

    private final AtomicBoolean enable = new AtomicBoolean(PKTempTableConfig.isMetric());

    private final LongAdder counter = new LongAdder();

    public DynamicCounterWrapper() {
        super(null);
        if (PKTempTableConfig.isMetric()) {
            start();
        } else {
            stop();
        }
    }

    @Override
    public void inc() {
        if (enable.get()) {
            counter.increment();
        }
    }

    public void inc(long n) {
        if (enable.get()) {
            counter.add(n);
        }
    }

    @Override
    public void dec() {
        if (enable.get()) {
            counter.decrement();
        }
    }

    public void dec(long n) {
        if (enable.get()) {
            counter.add(-n);
        }
    }

    public long getCount() {
        if (enable.get()) {
            return counter.longValue();
        }
        return 0L;
    }

    @Override
    public final void start() {
        enable.set(true);
    }

    @Override
    public final void stop() {
        enable.set(false);
        // Resetting on stop means a later start counts from zero, not from the value held before
        // the stop.
        counter.reset();
    }

}
