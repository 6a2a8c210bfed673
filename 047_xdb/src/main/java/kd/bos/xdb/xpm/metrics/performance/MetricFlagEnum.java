package kd.bos.xdb.xpm.metrics.performance;

/**
 * Why a call's performance metric was flagged.
 */
public enum MetricFlagEnum {
	executeError, updateSharingField
}
