/*
 * Converts codahale registry readings into line-protocol strings and hands them to a Sender.
 * report builds one line per metric that is not skipped. isIdle records each counting metric's
 * count in previousCounts and decides whether to skip it. rates and snapshot fill the fields, and
 * line and fieldValue format them. The builder fixes the category, tags, units, filter and sender,
 * and the reporter copies them at construction.
 */
package kd.bos.metric.reporter.common;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import kd.bos.metric.reporter.cloudmetric.measurements.Sender;
import kd.bos.metric.reporter.cloudmetric.misc.Miscellaneous;
import kd.bos.metric.reporter.cloudmetric.serialization.line.InfluxDBSortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports every metric as one InfluxDB line-protocol measurement to a Sender: the measurement is
 * the category, the tags are the reporter's tags plus metric=&lt;name&gt; (sorted), the fields the
 * metric's values (rates and durations in the builder's units) and the time the report's, in
 * nanoseconds. With skipIdleMetrics a counting metric whose count did not change since the last
 * report is left out. A failed send is logged; the next report tries again.
 */
public class CommonMetricsRepoter extends ScheduledReporter {
    private static final Logger logger = LoggerFactory.getLogger(CommonMetricsRepoter.class);

    private final String category;
    private final Map<String, String> tags;
    private final Sender sender;
    private final boolean skipIdleMetrics;
    /**
     * Last seen count for each metric name, across every counting kind. It is updated while lines
     * are built, before the send, so it holds the counts of the last report built, whether or not
     * that report was delivered.
     */
    private final Map<String, Long> previousCounts = new HashMap<>();

    protected CommonMetricsRepoter(AbstractBuilder<?> builder, String name) {
        super(builder.registry, name, builder.filter, builder.rateUnit, builder.durationUnit);
        this.category = builder.category;
        // Copied, so tags added to the builder after build do not reach this reporter.
        this.tags = new HashMap<>(builder.tags);
        this.sender = builder.sender;
        this.skipIdleMetrics = builder.skipIdleMetrics;
    }

    public static Builder forRegistry(MetricRegistry registry) {
        return new Builder(registry);
    }

    @Override
    public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
            SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
        // Milliseconds are converted to nanoseconds: 1,000 ms becomes 1,000,000,000.
        long time = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        List<String> lines = new ArrayList<>();
        gauges.forEach((name, gauge) -> {
            Object value = gauge.getValue();
            // A gauge reading null produces no line.
            if (value != null) {
                Map<String, Object> fields = new HashMap<>();
                fields.put("value", value);
                lines.add(line(name, fields, time));
            }
        });
        counters.forEach((name, counter) -> {
            if (!isIdle(name, counter)) {
                Map<String, Object> fields = new HashMap<>();
                fields.put("count", counter.getCount());
                lines.add(line(name, fields, time));
            }
        });
        histograms.forEach((name, histogram) -> {
            if (!isIdle(name, histogram)) {
                Map<String, Object> fields = new HashMap<>();
                fields.put("count", histogram.getCount());
                // A factor of 1.0 keeps histogram values in their own units.
                snapshot(fields, histogram.getSnapshot(), 1.0);
                lines.add(line(name, fields, time));
            }
        });
        meters.forEach((name, meter) -> {
            if (!isIdle(name, meter)) {
                Map<String, Object> fields = new HashMap<>();
                rates(fields, meter);
                lines.add(line(name, fields, time));
            }
        });
        timers.forEach((name, timer) -> {
            if (!isIdle(name, timer)) {
                Map<String, Object> fields = new HashMap<>();
                rates(fields, timer);
                // Timer snapshots are in nanoseconds. convertDuration(1) is 1 / durationUnit in
                // ns, which is 1e-6 for milliseconds, so 2,500,000 ns is reported as 2.5.
                snapshot(fields, timer.getSnapshot(), convertDuration(1));
                lines.add(line(name, fields, time));
            }
        });
        // No request is sent when every metric was skipped or there were none.
        if (lines.isEmpty()) {
            return;
        }
        try {
            sender.send(lines);
        } catch (Exception e) {
            // The exception is logged and swallowed, so a failing sender does not stop the
            // scheduled reports.
            logger.warn("metrics report to " + category + " failed", e);
        }
    }

    private boolean isIdle(String name, Counting counting) {
        long count = counting.getCount();
        // The count is stored even when skipIdleMetrics is off, and the first report of a name is
        // not skipped. With skipping on, counts 5 then 5 skip the second report, while 5 then 6
        // report it.
        Long previous = previousCounts.put(name, count);
        return skipIdleMetrics && previous != null && previous == count;
    }

    private void rates(Map<String, Object> fields, Metered metered) {
        fields.put("count", metered.getCount());
        // convertRate multiplies by the rate unit in seconds: with MINUTES, 0.5 per second becomes
        // 30.
        fields.put("m1_rate", convertRate(metered.getOneMinuteRate()));
        fields.put("m5_rate", convertRate(metered.getFiveMinuteRate()));
        fields.put("m15_rate", convertRate(metered.getFifteenMinuteRate()));
        fields.put("mean_rate", convertRate(metered.getMeanRate()));
    }

    private static void snapshot(Map<String, Object> fields, Snapshot s, double factor) {
        // A long multiplied by a double gives a double, so min and max go out as decimals, for
        // example 7 becomes 7.0, not 7i.
        fields.put("min", s.getMin() * factor);
        fields.put("max", s.getMax() * factor);
        fields.put("mean", s.getMean() * factor);
        fields.put("stddev", s.getStdDev() * factor);
        fields.put("p50", s.getMedian() * factor);
        fields.put("p75", s.get75thPercentile() * factor);
        fields.put("p95", s.get95thPercentile() * factor);
        fields.put("p99", s.get99thPercentile() * factor);
    }

    private String line(String name, Map<String, Object> fields, long time) {
        // The reporter tags go in first and metric=name after them; both sets pass through escape
        // when the line is written.
        InfluxDBSortedMap lineTags = new InfluxDBSortedMap();
        lineTags.putAll(tags);
        lineTags.put("metric", name);
        InfluxDBSortedMap lineFields = new InfluxDBSortedMap();
        fields.forEach((k, v) -> lineFields.put(k, fieldValue(v)));
        StringBuilder sb = new StringBuilder(escape(category));
        lineTags.forEach((k, v) -> sb.append(',').append(escape(k)).append('=').append(escape(v)));
        // The first field follows a space and later fields follow commas, giving "cat,k=v
        // f1=1i,f2=2.0 123".
        char separator = ' ';
        for (Map.Entry<String, String> field : lineFields.entrySet()) {
            sb.append(separator).append(escape(field.getKey())).append('=').append(field.getValue());
            separator = ',';
        }
        return sb.append(' ').append(time).toString();
    }

    private static String fieldValue(Object value) {
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            // NaN and infinite values are written as 0.
            return Double.isNaN(d) || Double.isInfinite(d) ? "0" : String.valueOf(d);
        }
        if (value instanceof Number) {
            // Other numbers take the integer suffix, so 42L becomes 42i.
            return value + "i";
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        // Strings are quoted, with backslashes and quotes escaped: a"b becomes "a\"b".
        return '"' + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String escape(String s) {
        // Commas, spaces and equals signs are escaped, so the tag value "a b" becomes a\ b.
        return s.replace(",", "\\,").replace(" ", "\\ ").replace("=", "\\=");
    }

    /**
     * The settings every reporter of measurements takes; B is the builder's own type.
     */
    public abstract static class AbstractBuilder<B extends AbstractBuilder<B>> {
        /**
         * Defaults: category kdmetrics, rates per second, durations in milliseconds, every metric,
         * idle skipping off.
         */
        private final MetricRegistry registry;
        private String category = "kdmetrics";
        private TimeUnit rateUnit = TimeUnit.SECONDS;
        private TimeUnit durationUnit = TimeUnit.MILLISECONDS;
        private MetricFilter filter = MetricFilter.ALL;
        private boolean skipIdleMetrics;
        private final Map<String, String> tags = new HashMap<>();
        protected Sender sender;

        protected AbstractBuilder(MetricRegistry registry) {
            this.registry = registry;
        }

        @SuppressWarnings("unchecked")
        private B self() {
            // The unchecked cast holds because each subclass passes itself as B.
            return (B) this;
        }

        public B category(String category) {
            this.category = Miscellaneous.requireNotEmptyParameter(category, "category");
            return self();
        }

        public B convertRatesTo(TimeUnit rateUnit) {
            this.rateUnit = rateUnit;
            return self();
        }

        public B convertDurationsTo(TimeUnit durationUnit) {
            this.durationUnit = durationUnit;
            return self();
        }

        public B filter(MetricFilter filter) {
            this.filter = filter;
            return self();
        }

        public B skipIdleMetrics(boolean skipIdleMetrics) {
            this.skipIdleMetrics = skipIdleMetrics;
            return self();
        }

        public B tag(String key, String value) {
            // An empty key or value throws, and a repeated key replaces its earlier value.
            Miscellaneous.requireNotEmptyParameter(key, "tag");
            Miscellaneous.requireNotEmptyParameter(value, "value");
            tags.put(key, value);
            return self();
        }

        public ScheduledReporter build() {
            if (sender == null) {
                throw new IllegalStateException("no sender");
            }
            // Both Builder classes are nested classes named Builder, so the reporter's name is
            // "Builder".
            return new CommonMetricsRepoter(this, getClass().getSimpleName());
        }
    }

    public static class Builder extends AbstractBuilder<Builder> {
        Builder(MetricRegistry registry) {
            super(registry);
        }

        public Builder withSender(Sender sender) {
            this.sender = sender;
            return this;
        }
    }
}
