/*
 * Health grades for a service, each backed by an integer level that grows with severity, from
 * INITIAL at -1 to ERROR at 10000; from maps a stored level back to its grade.
 */
package kd.bos.mservice.monitor;

/**
 * mservice健康等级
 */
public enum HealthLevel {
	INITIAL(-1), NORMAL(10), BUSY(100), OVERLOAD(1000), ERROR(10000);
	private int level;

	private HealthLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return this.level;
	}

	/**
	 * Accepts only -1, 10, 100 and 1000. Any other value, including 10000, maps to ERROR.
	 */
	public static HealthLevel from(int i) {
		if (i == INITIAL.level) {
			return INITIAL;
		} else if (i == 10) {
			return NORMAL;
		} else if (i == 100) {
			return BUSY;
		} else if (i == 1000) {
			return OVERLOAD;
		}
		return ERROR;
	}

}
