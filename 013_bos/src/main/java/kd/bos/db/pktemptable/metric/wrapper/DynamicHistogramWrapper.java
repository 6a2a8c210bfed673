/*
 * Records int samples into a Dropwizard histogram backed by an exponentially decaying reservoir,
 * but only while an enable flag is on; start and stop flip that flag at run time. While it is off,
 * updates are ignored, the count reads 0 and getSnapshot returns one shared snapshot whose every
 * statistic is zero.
 */
package kd.bos.db.pktemptable.metric.wrapper;

import com.codahale.metrics.ExponentiallyDecayingReservoir;

import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.MetricListener;
import kd.bos.metric.Histogram;
import kd.bos.metric.Snapshot;
import kd.bos.metric.core.SnapshotWrapper;

public class DynamicHistogramWrapper extends Histogram implements MetricListener {

    private final AtomicBoolean enable = new AtomicBoolean(PKTempTableConfig.isMetric());

    private com.codahale.metrics.Histogram inner = new com.codahale.metrics.Histogram(new ExponentiallyDecayingReservoir());

    public DynamicHistogramWrapper() {
        super(null);
        if (PKTempTableConfig.isMetric()) {
            start();
        } else {
            stop();
        }
    }

    @Override
    public void update(int value) {
        if (enable.get()) {
            inner.update(value);
        }
    }

    public long getCount() {
        if (enable.get()) {
            return inner.getCount();
        }
        return 0L;
    }

    public Snapshot getSnapshot() {
        if (enable.get()) {
            // Each call builds a fresh SnapshotWrapper over the reservoir's current snapshot.
            return new SnapshotWrapper(inner.getSnapshot());
        }
        return MockSnapshot.INSTANCE;
    }

    @Override
    public final void start() {
        enable.set(true);
    }

    @Override
    public final void stop() {
        // Unlike the counter wrapper, stop keeps the recorded samples, so after a later start the
        // count and snapshot include values from before the stop.
        enable.set(false);
    }

    /**
     * Snapshot returned while disabled: size 0, an empty value array, zero for every statistic and
     * quantile, and dump writes nothing.
     */
    static class MockSnapshot extends Snapshot {

        public static final MockSnapshot INSTANCE = new MockSnapshot();

        public double getValue(double quantile) {
            return 0;
        }

        public long[] getValues() {
            return new long[0];
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public long getMax() {
            return 0;
        }

        @Override
        public double getMean() {
            return 0;
        }

        @Override
        public long getMin() {
            return 0;
        }

        @Override
        public double getStdDev() {
            return 0;
        }

        public void dump(OutputStream outputStream) {

        }

    }
}
