package kd.bos.dlock;

/**
 * The store DLocks are kept in, chosen by the DLock.type setting.
 */
public enum DLockType {
    zookeeper, redis
}
