package kd.bos.orm.datasync;

/**
 * Marks the current thread's database work as not to be captured by data sync, from create()
 * until close() (nested ones count).
 */
public class DtsExcludeSyncContext implements AutoCloseable {
	private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

	private DtsExcludeSyncContext() {
	}

	public static DtsExcludeSyncContext create() {
		depth.get()[0]++;
		return new DtsExcludeSyncContext();
	}

	@Override
	public void close() {
		int[] d = depth.get();
		if (d[0] > 0) {
			d[0]--;
		}
	}
}
