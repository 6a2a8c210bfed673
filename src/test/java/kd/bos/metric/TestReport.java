/*
 * Records each report call as the type plus the names of its counters, in a list that
 * MetricReportersTest polls; gauges, histograms, meters and timers are ignored.
 */
package kd.bos.metric;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;

import java.util.List;
import java.util.SortedMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.metric.reporter.Report;

/**
 * A reporter plugged in under the name "testreport" (META-INF/kd-extensions in test resources).
 */
public class TestReport implements Report {
    /**
     * Static so the test reads it without a reference to the reporter instance, and copy-on-write
     * because reports arrive on another thread.
     */
    static final List<String> reports = new CopyOnWriteArrayList<>();

    @Override
    public void report(String type, SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
            SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
        reports.add(type + " " + counters.keySet());
    }
}
