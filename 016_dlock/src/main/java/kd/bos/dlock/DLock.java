package kd.bos.dlock;

import java.util.Map;

import kd.bos.exception.KDException;

/**
 * The distlock unify the zookeeper lock and redis lock.
 * 
 */
public interface DLock extends AutoCloseable {

	/**
	 * Acquires the lock.
	 */
	void lock();

	/**
	 * Acquires the lock only if it is not held by another instance at the time
	 * of invocation.
	 *
	 */
	boolean tryLock();

	/**
	 * Acquires the lock if not held by another instance within the given
	 * waiting time.
	 *
	 */
	boolean tryLock(long time);

	/**
	 * Releases the lock.
	 */
	void unlock();

	/**
	 * Close the lock.
	 */
	@Override
	void close();

	/**
	 * Switch the lock to fast mode.
	 *
	 */
	DLock fastMode();

	/**
	 * Switch the lock to stable mode.
	 *
	 */
	DLock stableMode();
	
	/**
	 * Create a DLock.
	 * 
	 * @param key The lock key, checked before the lock is created.
	 * 
	 */
	static DLock create(String key) {
		return create(key, null);
	}

	/**
	 * Create a DLock.
	 * 
	 * @param key The lock key, checked before the lock is created.
	 * @param desc The description of the lock; May be null.
	 */
	static DLock create(String key, String desc) {
		// The key is validated, then masked into a store key. The backend is chosen from
		// DLock.type at this call, so locks created before a type change keep their old backend.
		return DLockFactory.createDLock(key, desc, false);
	}
	
	/**
	 * Create a reentrant DLock. Make sure {@code unlock()}/{@code close()} is
	 * correctly used, otherwise cause dead lock.
	 * 
	 * @param key The lock key, checked before the lock is created.
	 * 
	 * @see DLock#createReentrant(String, String) 
	 */
	static DLock createReentrant(String key) {
		return createReentrant(key, null);
	}

	/**
	 * Create a reentrant DLock.Make sure {@code unlock()}/{@code close()} is
	 * correctly used, otherwise cause dead lock.
	 * 
	 * @param key The lock key, checked before the lock is created.
	 * @param desc The description of the lock; May be null.
	 * @see DLock#createReentrant(String) 
	 */
	static DLock createReentrant(String key, String desc) {
		// Same path as create, with the reentrant flag set. Every acquisition needs a matching
		// unlock() or close().
		return DLockFactory.createDLock(key, desc, true);
	}
	
	/**
	 * Get all locks.
	 * 
	 */
	static Map<String, DLockInfo> getAllLockInfo() {
		return DLockFactory.getAllLockInfo();
	}

	/**
	 * Get a lock.
	 * 
	 */
	static DLockInfo getLockInfo(String key) {
		// Returns null when the manager has no lock for the key.
		return DLockFactory.getLockInfo(key);
	}

	/**
	 * Force unlock the inputing lock.
	 * 
	 */
	static void forceUnlock(String... keys) {
		// The factory overwrites each element of keys with its masked store form, so an array
		// passed in directly holds store keys after this call.
		DLockFactory.forceUnlock(keys);
	}

	/**
	 * Force clear the inputing lock.
	 * 
	 */
	static void forceClear(String... keys) {
		// Keys are masked in place here as well.
		DLockFactory.forceClear(keys);
	}
	
	/**
	 * Is the instance alive?
	 * 
	 */
	public static boolean isInstanceAlive(String instance) throws KDException {
		return DLockUtil.isInstanceAlive(instance);
	}
}
