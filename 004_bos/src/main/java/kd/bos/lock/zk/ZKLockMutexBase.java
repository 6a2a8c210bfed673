package kd.bos.lock.zk;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.lock.DLockUtil;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;

/**
 * What a lock mutex works with: the ZooKeeper handle, the ACL of the nodes it makes, the retry of
 * operations whose connection was lost, and a closed flag.
 */
class ZKLockMutexBase {

    protected final ZooKeeper zk;
    private List<ACL> acl = ZooDefs.Ids.OPEN_ACL_UNSAFE;
    private final AtomicBoolean closed = new AtomicBoolean(false);

    ZKLockMutexBase(ZooKeeper zk) {
        this.zk = zk;
    }

    public List<ACL> getAcl() {
        return acl;
    }

    public void setAcl(List<ACL> acl) {
        this.acl = acl;
    }

    /**
     * Marks this mutex closed; the session and its nodes are left to the owner of the handle.
     */
    public void close() {
        closed.set(true);
    }

    protected boolean isClosed() {
        return closed.get();
    }

    /**
     * Runs the operation, again after a lost connection (up to ZKUtil.OPT_RETRY_COUNT times);
     * other failures, an expired session among them, are thrown at once.
     */
    protected <T> T retryOperation(ZKOperation<T> operation) throws KeeperException, InterruptedException {
        KeeperException exception = null;
        for (int i = 0; i < ZKUtil.OPT_RETRY_COUNT; i++) {
            try {
                return operation.execute();
            } catch (KeeperException.ConnectionLossException e) {
                exception = e;
                ZKUtil.retryDelay(i, ZKUtil.OPT_RETRY_DELAY);
            }
        }
        throw exception;
    }

    /**
     * Creates the persistent node and its parents where missing.
     */
    protected void ensurePathExists(String path) throws KeeperException, InterruptedException {
        retryOperation(() -> {
            if (zk.exists(path, false) == null) {
                ZKUtil.create(zk, path, DLockUtil.empty_data, acl, CreateMode.PERSISTENT);
            }
            return Boolean.TRUE;
        });
    }
}
