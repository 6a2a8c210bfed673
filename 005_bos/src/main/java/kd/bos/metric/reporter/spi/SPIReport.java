/*
 * Adapts a plugged-in Report to the Dropwizard scheduled-reporter cycle. On each tick the base
 * class reads the registry, applies the filter and calls report, which passes the five sorted
 * metric maps on with this reporter's type.
 */
package kd.bos.metric.reporter.spi;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Timer;

import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import kd.bos.metric.reporter.Report;

/**
 * Runs a plugged-in Report on the reporter schedule.
 */
public class SPIReport extends ScheduledReporter {
    private final Report report;
    private final String type;

    public SPIReport(Report report, MetricRegistry registry, String type, MetricFilter filter, TimeUnit rateUnit,
            TimeUnit durationUnit) {
        // Names the base reporter from the type, for example "es" gives "spi-es".
        super(registry, "spi-" + type, filter, rateUnit, durationUnit);
        this.report = report;
        this.type = type;
    }

    @Override
    public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters,
            SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
        // The type goes first so one Report can serve several reporters and tell them apart.
        report.report(type, gauges, counters, histograms, meters, timers);
    }
}
