/*
 * One process-wide set of metrics. Four histograms time the create, get, truncate and drop
 * operations, and four counters track queue lengths. Each is registered as a gauge under
 * kd.metrics.pktemptable. during construction and kept in a listener list, so enableMetric starts
 * or stops all of them together. A cost metric captures its start time when it is handed out and
 * records the elapsed milliseconds into its histogram on close, so callers wrap the timed work in
 * try-with-resources.
 */
package kd.bos.db.pktemptable.metric;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.pktemptable.metric.wrapper.DynamicCounterWrapper;
import kd.bos.db.pktemptable.metric.wrapper.DynamicHistogramWrapper;
import kd.bos.metric.Counter;
import kd.bos.metric.MetricSystem;

/**
 * The PK temp table metrics of this process, shown as gauges kd.metrics.pktemptable.*; they
 * record only while db.temptable.metric is on.
 */
public final class PKTempTableMetrics implements PKTempTableMetric {
    /**
     * Built eagerly when the class loads, so the eight gauges are registered exactly once.
     */
    private static final PKTempTableMetrics DEFAULT = new PKTempTableMetrics();

    /**
     * Declared before the wrapper fields because their initializers call counter and histogram,
     * which append to this list; a later declaration would leave it null at that point.
     */
    private final List<MetricListener> listeners = new ArrayList<>();
    private final DynamicHistogramWrapper createCost = histogram("create.cost");
    private final DynamicHistogramWrapper getCost = histogram("get.cost");
    private final DynamicHistogramWrapper truncateCost = histogram("truncate.cost");
    private final DynamicHistogramWrapper dropCost = histogram("drop.cost");
    private final DynamicCounterWrapper tableQueue = counter("queue.table");
    private final DynamicCounterWrapper reuseQueue = counter("queue.reuse");
    private final DynamicCounterWrapper dropQueue = counter("queue.drop");
    private final DynamicCounterWrapper useTimeCheckQueue = counter("queue.usetimecheck");

    private PKTempTableMetrics() {
    }

    public static PKTempTableMetric getDefault() {
        return DEFAULT;
    }

    private DynamicCounterWrapper counter(String name) {
        DynamicCounterWrapper c = new DynamicCounterWrapper();
        listeners.add(c);
        MetricSystem.registerGauge("kd.metrics.pktemptable." + name, c::getCount);
        return c;
    }

    private DynamicHistogramWrapper histogram(String name) {
        DynamicHistogramWrapper h = new DynamicHistogramWrapper();
        listeners.add(h);
        // Only the histogram's count is exposed, under the name plus ".count", for example
        // kd.metrics.pktemptable.get.cost.count.
        MetricSystem.registerGauge("kd.metrics.pktemptable." + name + ".count", h::getCount);
        return h;
    }

    @Override
    public void enableMetric(boolean enable) {
        for (MetricListener l : listeners) {
            if (enable) {
                l.start();
            } else {
                l.stop();
            }
        }
    }

    private static PKTempTableCostMetric cost(DynamicHistogramWrapper h) {
        long start = System.currentTimeMillis();
        // Records the milliseconds elapsed since cost was called: started at 1000 and closed at
        // 1250, it records 250.
        return () -> h.update((int) (System.currentTimeMillis() - start));
    }

    @Override
    public PKTempTableCostMetric createTable() {
        return cost(createCost);
    }

    @Override
    public PKTempTableCostMetric getTable() {
        return cost(getCost);
    }

    @Override
    public PKTempTableCostMetric truncateTable() {
        return cost(truncateCost);
    }

    @Override
    public PKTempTableCostMetric dropTable() {
        return cost(dropCost);
    }

    @Override
    public Counter tableQueueCounter() {
        return tableQueue;
    }

    @Override
    public Counter asyncReuseQueueCounter() {
        return reuseQueue;
    }

    @Override
    public Counter asyncDropQueueCounter() {
        return dropQueue;
    }

    @Override
    public Counter useTimeCheckQueueCounter() {
        return useTimeCheckQueue;
    }
}
