/*
 * Each switch is read from its system property on every call. Boolean.getBoolean is true only for
 * the value true, in any case, so an unset property means off.
 */
package kd.bos.xdb.xpm.config;

/**
 * Switches of XDB's own metrics, read from system properties.
 */
public final class XpmConfig {
	private XpmConfig() {
	}

	public static boolean isActionMetricEnabled() {
		return Boolean.getBoolean("xdb.xpm.action.enable");
	}

	public static boolean isPerformanceMetricEnabled() {
		return Boolean.getBoolean("xdb.xpm.performance.enable");
	}

	public static boolean isAlarmupdateShardingField() {
		return Boolean.getBoolean("xdb.xpm.alarm.updateShardingField");
	}
}
