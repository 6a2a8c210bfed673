package kd.bos.xdb.xpm.exporter;

import kd.bos.xdb.XDBLogable;
import kd.bos.xdb.xpm.metrics.collector.MetricsCollector;

/**
 * Exports the metrics of finished XDB calls; here to the XDB log.
 */
public final class ExporterService implements XDBLogable {
	private static volatile boolean started;

	private ExporterService() {
	}

	public static void start() {
		started = true;
	}

	public static void export(MetricsCollector mc) {
		if (started && (mc.isActionMetricEnabled() || mc.isPerformanceMetricEnabled())) {
			log.info("[XDB-Metrics] " + mc);
		}
	}
}
