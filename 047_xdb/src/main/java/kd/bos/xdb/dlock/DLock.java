package kd.bos.xdb.dlock;

import java.util.concurrent.Callable;

import kd.bos.xdb.util.Closeable;

/**
 * A distributed lock by key: lock blocks until held and returns its release.
 */
@FunctionalInterface
public interface DLock {

	Closeable lock(String key);

	/**
	 * Runs call while holding the lock of key.
	 */
	static <T> T lock(String key, Callable<T> call) throws Exception {
		return DLockImpl.lock(key, call);
	}
}
