/*
 * Runs a callable under a lock held per key. It uses the installed DLock when one is set;
 * otherwise it uses a ReentrantLock from a static map, one per key, so calls with the same key run
 * one after another within this JVM.
 */
package kd.bos.xdb.dlock;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.xdb.util.Closeable;

/**
 * Holds the installed DLock; without one, keys lock within this JVM only.
 */
public final class DLockImpl {
	private static volatile DLock dlock;
	private static final Map<String, ReentrantLock> localLocks = new ConcurrentHashMap<>();

	private DLockImpl() {
	}

	public static void setupDLock(DLock lock) {
		dlock = lock;
	}

	static <T> T lock(String key, Callable<T> call) throws Exception {
		try (Closeable c = acquire(key)) {
			return call.call();
		}
	}

	private static Closeable acquire(String key) {
		DLock d = dlock;
		if (d != null) {
			return d.lock(key);
		}
		ReentrantLock l = localLocks.computeIfAbsent(key, k -> new ReentrantLock());
		l.lock();
		// The release unlocks the ReentrantLock, which only its owning thread may do; the
		// try-with-resources in lock runs it on that thread after call returns or throws.
		return l::unlock;
	}
}
