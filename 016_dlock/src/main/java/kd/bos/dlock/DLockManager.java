package kd.bos.dlock;

import java.util.Map;

/**
 * A lock store: makes DLocks on store keys and shows and clears the locks it holds.
 */
public interface DLockManager {

    DLock createLock(String lockPath, String lockDesc, boolean reentrant);

    /**
     * The held locks of the current account, by store key relative to the account's root.
     */
    Map<String, DLockInfo> getAllLockInfo();

    /**
     * The lock on this store key, or null when nobody holds it.
     */
    DLockInfo getLockInfo(String key);

    /**
     * Takes the lock from whoever holds it; its waiters stay.
     */
    void forceUnlock(String... keys);

    /**
     * Removes the lock with everything under it.
     */
    void forceClear(String... keys);
}
