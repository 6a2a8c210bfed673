package kd.bos.dlock;

/**
 * How a ZooKeeper DLock holds its lock: performance takes a one-lease semaphore only; stability
 * also marks the holding instance in an "acquired" node, so a lock left behind can be traced to
 * its owner.
 */
public enum DLockMode {
    performance, stability
}
