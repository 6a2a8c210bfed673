package kd.bos.xdb.sharding.strategy.map;

import java.util.Date;

/**
 * Turns strict date bounds into inclusive ones: the last instant before, the first after.
 */
public final class DateTimeEdge {
	private DateTimeEdge() {
	}

	public static Date before(Date dt) {
		return new Date(dt.getTime() - 1);
	}

	public static Date after(Date dt) {
		return new Date(dt.getTime() + 1);
	}
}
