package kd.bos.metric.reporter;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;

import java.util.SortedMap;

/**
 * A metrics reporter plugged in by name (metrics.reporter.types names it; the extension point
 * META-INF/kd-extensions/kd.bos.metric.reporter.Report maps the name to the class). It gets every
 * reading of the registries it is started for.
 */
public interface Report {
    void report(String type, SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
            SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers);
}
