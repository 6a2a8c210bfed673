/*
 * Keeps a per-thread stack of collectors linked through previous. createCollector and subCollector
 * push onto it, and close exports the collector through ExporterService and then restores the one
 * below. A sub-collector has its own SQL list and SQLFeature but shares its parent's action and
 * performance metrics, so spans recorded anywhere in a nested call end up in one place. Action
 * spans exist only when switched on. The performance metric object always exists, but timestamps
 * are handed out only when performance metrics are on.
 */
package kd.bos.xdb.xpm.metrics.collector;

import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.xpm.config.XpmConfig;
import kd.bos.xdb.xpm.exporter.ExporterService;
import kd.bos.xdb.xpm.metrics.action.ActionMetric;
import kd.bos.xdb.xpm.metrics.performance.PerformanceMetric;

/**
 * The metrics of the XDB call running on this thread: its SQL, the routing facts (SQLFeature), the
 * action spans and the performance figures. Action and performance metrics are kept only when
 * switched on (XpmConfig).
 */
public class MetricsCollector implements AutoCloseable {
	private static final ThreadLocal<MetricsCollector> current = new ThreadLocal<>();

	private final MetricsCollector previous;
	/**
	 * Both switches are read once at construction, so a collector keeps its settings even if the
	 * property changes during the call.
	 */
	private final boolean actionEnabled = XpmConfig.isActionMetricEnabled();
	private final boolean performanceEnabled = XpmConfig.isPerformanceMetricEnabled();
	private final ActionMetric actionMetric;
	private final PerformanceMetric performanceMetric;
	private final SQLFeature sqlFeature = new SQLFeature();
	private final List<String> sqls = new ArrayList<>(2);

	private MetricsCollector(MetricsCollector previous, ActionMetric am, PerformanceMetric pm) {
		this.previous = previous;
		// A shared ActionMetric is reused when given. Otherwise one is created only when actions
		// are on, and the field stays null when they are off, which toString allows for.
		this.actionMetric = am != null ? am : (actionEnabled ? new ActionMetric() : null);
		this.performanceMetric = pm != null ? pm : new PerformanceMetric();
	}

	/**
	 * The thread's collector; a thread without one gets a new one.
	 */
	public static MetricsCollector getCurrent() {
		MetricsCollector mc = current.get();
		// A collector created here has no previous, so closing it clears the thread's slot rather
		// than restoring another collector.
		if (mc == null) {
			mc = new MetricsCollector(null, null, null);
			current.set(mc);
		}
		return mc;
	}

	public static void setCurrent(MetricsCollector mc) {
		if (mc == null) {
			current.remove();
		} else {
			current.set(mc);
		}
	}

	/**
	 * A new collector, current until closed.
	 */
	public static MetricsCollector createCollector() {
		// The collector current at creation becomes previous and comes back on close, so
		// collectors must be closed in the reverse order of their creation.
		MetricsCollector mc = new MetricsCollector(current.get(), null, null);
		current.set(mc);
		return mc;
	}

	/**
	 * A collector with its own SQL features sharing this one's spans and figures; it becomes
	 * current.
	 */
	public MetricsCollector subCollector() {
		// previous is this collector, not whatever happens to be current, so closing the sub
		// restores this one. If this collector has actions off and the sub reads them as on, the
		// sub creates its own ActionMetric.
		MetricsCollector mc = new MetricsCollector(this, actionMetric, performanceMetric);
		current.set(mc);
		return mc;
	}

	@Override
	public void close() {
		// Export runs before the previous collector is restored, while this collector's data is
		// complete. ExporterService logs it only if it has been started and a metric is on.
		ExporterService.export(this);
		setCurrent(previous);
	}

	public SQLFeature sqlFeature() {
		return sqlFeature;
	}

	public boolean isActionMetricEnabled() {
		return actionEnabled;
	}

	public ActionMetric actionMetric() {
		return actionMetric;
	}

	public boolean isPerformanceMetricEnabled() {
		return performanceEnabled;
	}

	public PerformanceMetric performanceMetric() {
		return performanceMetric;
	}

	public StatTimeStamp collectExecuteSpent() {
		// Returns null when performance metrics are off, so callers must check before using the
		// timestamp.
		return performanceEnabled ? new StatTimeStamp(performanceMetric) : null;
	}

	public StatTimeStamp collectExecuteSpentSync() {
		return collectExecuteSpent();
	}

	/**
	 * Synchronized together with toString, so SQL added from several threads is not lost and
	 * printing sees a consistent list.
	 */
	public synchronized void collectSQL(String sql) {
		sqls.add(sql);
	}

	@Override
	public synchronized String toString() {
		return "sql=" + sqls + ", " + sqlFeature + (actionMetric == null ? "" : ", actions=" + actionMetric)
				+ (performanceEnabled ? ", " + performanceMetric : "");
	}

	/**
	 * What the engine found out about the SQL while routing and running it.
	 */
	public static class SQLFeature {
		private boolean managerSQL;
		private boolean sharding;
		private SelectFeature selectFeature;
		private boolean withUpdateIndexField;
		private boolean doUpdateIndexField;
		private boolean withUpdateShardingField;
		private boolean doUpdateShardingField;
		private boolean doUpdateShardingFieldMoveData;

		public boolean isManagerSQL() {
			return managerSQL;
		}

		public void setManagerSQL(boolean managerSQL) {
			this.managerSQL = managerSQL;
		}

		public boolean isSharding() {
			return sharding;
		}

		public void setSharding(boolean sharding) {
			this.sharding = sharding;
		}

		public SelectFeature getSelectFeature() {
			return selectFeature;
		}

		public void setSelectFeature(SelectFeature selectFeature) {
			this.selectFeature = selectFeature;
		}

		public boolean isWithUpdateIndexField() {
			return withUpdateIndexField;
		}

		public void setWithUpdateIndexField(boolean b) {
			this.withUpdateIndexField = b;
		}

		public boolean isDoUpdateIndexField() {
			return doUpdateIndexField;
		}

		public void setDoUpdateIndexField(boolean b) {
			this.doUpdateIndexField = b;
		}

		public boolean isWithUpdateShardingField() {
			return withUpdateShardingField;
		}

		public void setWithUpdateShardingField(boolean b) {
			this.withUpdateShardingField = b;
		}

		public boolean isDoUpdateShardingField() {
			return doUpdateShardingField;
		}

		public void setDoUpdateShardingField(boolean b) {
			this.doUpdateShardingField = b;
		}

		public boolean isDoUpdateShardingFieldMoveData() {
			return doUpdateShardingFieldMoveData;
		}

		public void setDoUpdateShardingFieldMoveData(boolean b) {
			this.doUpdateShardingFieldMoveData = b;
		}

		@Override
		public String toString() {
			// Prints only the manager flag, the sharding flag and the two update-sharding-field
			// flags; the select feature and the index-field flags are left out.
			return "manager=" + managerSQL + ", sharding=" + sharding + ", updateShardingField=" + doUpdateShardingField
					+ ", moved=" + doUpdateShardingFieldMoveData;
		}
	}
}
