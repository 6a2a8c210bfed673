package kd.bos.lock;

import kd.bos.exception.KDException;
import kd.bos.lock.curator.CuratorLocker;
import kd.bos.lock.zk.ZKLocker;

/**
 * The lock stores a DLock can be made over: zookeeper, a ZKLocker with its own ZooKeeper session
 * (its ephemeral nodes end with it), or curator, a CuratorLocker on the process's shared Curator
 * client.
 */
public enum DLockProvider {
    zookeeper, curator;

    public static DLock createDLock(DLockProvider provider, String server, int sessionTimeout, DLockListener dl)
            throws KDException {
        if (provider == curator) {
            return new CuratorLocker(server, sessionTimeout, dl);
        }
        return new ZKLocker(server, sessionTimeout, dl);
    }
}
