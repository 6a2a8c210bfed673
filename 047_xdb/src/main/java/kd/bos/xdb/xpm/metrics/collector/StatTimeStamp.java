package kd.bos.xdb.xpm.metrics.collector;

import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * Measures one execution from creation to close into the performance metric.
 */
public class StatTimeStamp implements AutoCloseable {
	private final PerformanceMetric pm;
	private final long start = System.currentTimeMillis();

	StatTimeStamp(PerformanceMetric pm) {
		this.pm = pm;
	}

	@Override
	public void close() {
		pm.addExecuteSpent(System.currentTimeMillis() - start);
	}
}
