package kd.bos.xdb.temptable.pk;

import kd.bos.util.ThreadLocals;

/**
 * The size from which an IN list goes through a PK temp table, in force on the thread until closed.
 */
public final class PKTempTableHint implements AutoCloseable {
	private static final ThreadLocal<PKTempTableHint> th = ThreadLocals.create();
	private final int threshold;
	private final PKTempTableHint parent;

	private PKTempTableHint(int threshold) {
		this.threshold = threshold;
		this.parent = th.get();
		th.set(this);
	}

	public static PKTempTableHint get() {
		return th.get();
	}

	public static PKTempTableHint threshold(int threshold) {
		return new PKTempTableHint(threshold);
	}

	/**
	 * No temp table at all while open.
	 */
	public static PKTempTableHint skip() {
		return new PKTempTableHint(Integer.MAX_VALUE);
	}

	public int getThreshold() {
		return threshold;
	}

	@Override
	public void close() {
		if (parent != null) {
			th.set(parent);
		} else {
			th.remove();
		}
	}
}
