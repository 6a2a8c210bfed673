/*
 * Each call reads the volatile IDGenner once and uses it; until one is set, a local counter stands
 * in.
 */
package kd.bos.xdb.id;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids from the installed IDGenner; until one is set, a local time-based sequence.
 */
public final class IDUtil {
	private static volatile IDGenner genner;
	/**
	 * Starts at the current millis shifted 12 bits, leaving 4096 ids per millisecond;
	 * getCreateTime shifts back, e.g. id 8192 gives 2 ms.
	 */
	private static final AtomicLong local = new AtomicLong(System.currentTimeMillis() << 12);

	private IDUtil() {
	}

	public static void setIDGenner(IDGenner g) {
		genner = g;
	}

	public static long id() {
		IDGenner g = genner;
		return g != null ? g.id() : local.incrementAndGet();
	}

	public static String stringId() {
		IDGenner g = genner;
		return g != null ? g.stringId36() : Long.toString(id(), 36) + UUID.randomUUID().toString().substring(0, 4);
	}

	public static Date getCreateTime(long id) {
		IDGenner g = genner;
		return g != null ? g.getCreateTime(id) : new Date(id >> 12);
	}
}
