/*
 * Collects the facts of one call into mutable fields: its error state and flag, the sharding and
 * index choices, the parallelism, the merge and execute times, and optional call stacks. toString
 * renders them as one log line. Execute time is the only accumulated value, and addExecuteSpent is
 * the only synchronized mutator, so several timers closing on different threads can add into one
 * total. Every other setter simply overwrites its field.
 */
package kd.bos.xdb.xpm.metrics.performance;

import java.util.ArrayList;
import java.util.List;

/**
 * Timings and routing facts of one XDB call.
 */
public class PerformanceMetric {
	private boolean executeError;
	private MetricFlagEnum metricFlag;
	/**
	 * Each entry is a message followed by the full stack of the thread that logged it. toString
	 * appends the list only when it holds at least one entry, so plain metrics stay on one line.
	 */
	private final List<String> callStacks = new ArrayList<>(1);
	private int parallelQuery;
	private boolean fullShardingCondition;
	private boolean partShardingCondition;
	private boolean usePK;
	private boolean useIndex;
	private boolean updateShardingField;
	private long mergeSpent;
	private long executeSpent;

	public void setExecuteError(boolean executeError) {
		this.executeError = executeError;
	}

	public void setMetricFlag(MetricFlagEnum metricFlag) {
		this.metricFlag = metricFlag;
	}

	public MetricFlagEnum getMetricFlag() {
		return metricFlag;
	}

	public void logCallStack(String message) {
		StringBuilder sb = new StringBuilder(message);
		// Every frame becomes its own "\n\tat" line, giving the same shape as a printed exception
		// trace.
		for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
			sb.append("\n\tat ").append(e);
		}
		callStacks.add(sb.toString());
	}

	public int getParallelQuery() {
		return parallelQuery;
	}

	public void setParallelQuery(int parallelQuery) {
		this.parallelQuery = parallelQuery;
	}

	public void setFullShardingCondition(boolean fullShardingCondition) {
		this.fullShardingCondition = fullShardingCondition;
	}

	public void setPartShardingCondition(boolean partShardingCondition) {
		this.partShardingCondition = partShardingCondition;
	}

	public void setUsePK(boolean usePK) {
		this.usePK = usePK;
	}

	public void setUseIndex(boolean useIndex) {
		this.useIndex = useIndex;
	}

	public void setUpdateShardingField(boolean updateShardingField) {
		this.updateShardingField = updateShardingField;
	}

	public void setMergeSpent(long mergeSpent) {
		this.mergeSpent = mergeSpent;
	}

	/**
	 * Adds rather than sets, so timings of the same call sum up. For example, closes after 30 ms
	 * and then 12 ms leave execute=42ms in toString.
	 */
	public synchronized void addExecuteSpent(long ms) {
		executeSpent += ms;
	}

	@Override
	public String toString() {
		return "error=" + executeError + ", flag=" + metricFlag + ", parallel=" + parallelQuery + ", fullCondition="
				+ fullShardingCondition + ", partCondition=" + partShardingCondition + ", usePK=" + usePK
				+ ", useIndex=" + useIndex + ", updateShardingField=" + updateShardingField + ", execute="
				+ executeSpent + "ms, merge=" + mergeSpent + "ms" + (callStacks.isEmpty() ? "" : "\n" + callStacks);
	}
}
