/*
 * Hands gauge snapshots from a scheduled Metrics reporter to a background thread for delivery.
 * Each report call copies the registry's gauges, adds four gauges that read JMX attributes, and
 * queues the result with no waiting. A daemon thread started by the constructor drains the bounded
 * queue and passes each snapshot to StorageReporterRegister.esReporter. Instances are created
 * through the nested Builder.
 */
package kd.bos.metric.reporter.elasticsearch;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.govern.StorageReporterRegister;
import kd.bos.metric.reporter.cloudmetric.misc.Miscellaneous;
import kd.bos.util.JmxUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElasticSearchReporter extends ScheduledReporter {
    private static final Logger logger = LoggerFactory.getLogger(ElasticSearchReporter.class);
    /**
     * Bounded hand-off between report() and the sender thread; at most 10000 snapshots wait at
     * once.
     */
    private ArrayBlockingQueue<MetricsPoJo> metrics = new ArrayBlockingQueue<>(10000);
    /**
     * Counts interrupted offers in report() and is used to decide when to clear the queue.
     */
    private AtomicInteger count = new AtomicInteger(0);

    protected ElasticSearchReporter(MetricRegistry registry, String name, MetricFilter filter, TimeUnit rateUnit,
        TimeUnit durationUnit) {
        super(registry, name, filter, rateUnit, durationUnit);
        // Every constructed reporter starts its own sender thread, so each instance adds one
        // long-lived thread.
        init();
    }

    private final void init() {
        Thread reportThread = new Thread(() -> {
            while (true) {
                try {
                    // The 9-second timeout lets the loop wake up regularly even when nothing is
                    // queued; a null result just starts the next poll.
                    MetricsPoJo poll = this.metrics.poll(9000L, TimeUnit.MILLISECONDS);
                    if (poll != null) {
                        StorageReporterRegister.esReporter(poll);
                    }
                } catch (Exception e) {
                    // Any failure in polling or sending pauses the loop for 3 seconds instead of
                    // retrying at once, and the loop then carries on.
                    try {
                        TimeUnit.SECONDS.sleep(3L);
                    } catch (Exception el) {
                        logger.error("sleep error");
                    }
                }
            }
        }, "metrics-report");
        // As a daemon, the sender thread does not keep the JVM alive, and snapshots still queued
        // at shutdown are not sent.
        reportThread.setDaemon(true);
        reportThread.start();
    }

    @Override
    public void report(SortedMap<String, Gauge> gauges,
        SortedMap<String, Counter> counters,
        SortedMap<String, Histogram> histograms,
        SortedMap<String, Meter> meters,
        SortedMap<String, Timer> timers){
        try {
            long currentTimeStamp = System.currentTimeMillis();
            // Only gauges are packaged; counters, histograms, meters and timers passed in are not
            // forwarded.
            if (!gauges.isEmpty()) {
                // The sorted map is copied so that the four JMX-backed gauges can be added without
                // changing the caller's map; each one reads its attribute only when getValue is
                // called.
                HashMap<String, Gauge> gaugeInfos = new HashMap<>(gauges);

                //添加定制gauge
                gaugeInfos.put("kd.metrics.sql.execute.mean", (Gauge<Object>) () -> {
                    return JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute", "Mean");
                });
                gaugeInfos.put("kd.metrics.sql.execute.Max", (Gauge<Object>) () -> {
                    return JmxUtils.getAtt("kd.metrics:name=kd.metrics.sql.execute", "Max");
                });
                gaugeInfos.put("kd.metrics.dubbo.thread.queuewait", (Gauge<Object>) () -> {
                    Object mean = JmxUtils.getAtt("kd.metrics:name=kd.metrics.dubbo.thread.queuewait", "Mean");
                    // This gauge and the one below report 0 when the attribute is null, while the
                    // two SQL gauges above return whatever the lookup yields, null included.
                    return mean == null ? 0 : mean;
                });
                gaugeInfos.put("kd.metrics.servletfilter.requestTimer", (Gauge<Object>) () -> {
                    Object mean = JmxUtils.getAtt("kd.metrics:name=kd.metrics.servletfilter.requestTimer", "Mean");
                    return mean == null ? 0 : mean;
                });
                // A zero timeout means no waiting: when the queue already holds 10000 entries,
                // offer returns false and this snapshot is dropped.
                metrics.offer(new MetricsPoJo("gauge", currentTimeStamp, gaugeInfos), 0L, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            logger.warn("queue is full, metrics report busy");
            // Trace: the first three interruptions (count 0, 1, 2) only warn; the fourth sees 3,
            // clears all queued snapshots and resets the count to 0.
            if (count.getAndIncrement() >= 3) {
                metrics.clear();
                count.set(0);
            }
        }
    }

    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    /**
     * Builder
     */
    public static class Builder {
        private final MetricRegistry registry;
        private Map<String, String> tags;
        private TimeUnit rateUnit;
        private TimeUnit durationUnit;
        private MetricFilter metricFilter;
        private boolean fSkipIdleMetrics;

        /**
         * Defaults: rates per second, durations in milliseconds and a filter that accepts every
         * metric.
         */
        private Builder(MetricRegistry registry) {
            this.registry = registry;
            this.rateUnit = TimeUnit.SECONDS;
            this.durationUnit = TimeUnit.MILLISECONDS;
            this.metricFilter = MetricFilter.ALL;
            tags = new HashMap<>();
        }

        public Builder convertRatesTo(TimeUnit rateUnit) {
            this.rateUnit = rateUnit;
            return this;
        }

        public Builder convertDurationsTo(TimeUnit durationUnit) {
            this.durationUnit = durationUnit;
            return this;
        }

        public Builder filter(MetricFilter filter) {
            this.metricFilter = filter;
            return this;
        }

        public Builder skipIdleMetrics(boolean skipIdleMetrics) {
            this.fSkipIdleMetrics = skipIdleMetrics;
            return this;
        }

        public boolean isSkipIdleMetrics() {
            return this.fSkipIdleMetrics;
        }

        /**
         * The reporter name is fixed as "elasticsearch-report"; the registry, filter and both time
         * units are taken from the builder.
         */
        public ScheduledReporter build() {
            return new ElasticSearchReporter(this.registry, "elasticsearch-report",
                this.metricFilter, this.rateUnit, this.durationUnit);
        }

        /**
         * Key and value are each checked through Miscellaneous.requireNotEmptyParameter before the
         * pair is stored; a repeated key replaces the earlier value.
         */
        public Builder tag(String tagKey, String tagValue) {
            Miscellaneous.requireNotEmptyParameter(tagKey, "tag");
            Miscellaneous.requireNotEmptyParameter(tagValue, "value");
            this.tags.put(tagKey, tagValue);
            return this;
        }
    }
}
