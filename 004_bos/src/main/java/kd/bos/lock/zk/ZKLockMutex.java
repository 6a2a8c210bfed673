/*
 * Implements a ZooKeeper lock on the raw client, using ephemeral sequential nodes in a directory.
 * lock() creates or reuses this session's node and sorts all children. If the node has no lower
 * sibling and is the recorded owner, lock() fires lockAcquired and returns true. Otherwise it
 * watches the next-lower node and returns false, and LockWatcher calls lock() again when that node
 * changes. unlock() deletes the node and fires lockReleased. The fields id, ownerId and
 * lastChildId carry state between these calls, and the synchronized methods guard them with the
 * instance monitor.
 */
package kd.bos.lock.zk;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import kd.bos.lock.DLockUtil;
import kd.bos.util.DisCardUtil;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;

class ZKLockMutex extends ZKLockMutexBase {

    /**
     * Lock directory; lock(String) must set it before the no-argument lock runs, including the
     * later watcher retries.
     */
    private String dir;
    /**
     * Full path of this session's node, or null when no node is held or queued.
     */
    private String id;
    private ZKNodeName idName;
    /**
     * Path of the lowest child seen at the last check.
     */
    private String ownerId;
    /**
     * Path of the next-lower node currently watched.
     */
    private String lastChildId;
    private ZKLockListener callback;
    private LockZooKeeperOperation zop;

    public ZKLockMutex(ZooKeeper zookeeper, List<ACL> acl) throws KeeperException, InterruptedException {
        super(zookeeper);
        // A null ACL list leaves the base class's ACL in place.
        if (acl != null) {
            setAcl(acl);
        }
        this.zop = new LockZooKeeperOperation();
    }

    public ZKLockMutex(ZooKeeper zookeeper, List<ACL> acl, ZKLockListener callback) throws KeeperException, InterruptedException {
        this(zookeeper, acl);
        this.callback = callback;

    }

    public boolean lock(String dir) throws KeeperException, InterruptedException {

        this.dir = dir;
        return lock();
    }

    /**
     * Synchronized with unlock, so watcher retries and callers do not interleave changes to id. If
     * the directory is missing, it is created and the operation is tried once more.
     */
    private synchronized boolean lock() throws KeeperException, InterruptedException {
        if (isClosed()) {
            // A closed mutex is reported as a connection loss, so the callers' retry handling
            // treats it that way.
            throw new KeeperException.ConnectionLossException();
        }
        try {
            return retryOperation(zop);
        } catch (KeeperException.NoNodeException e) {
            ensurePathExists(dir);
            return retryOperation(zop);
        }
    }

    /**
     * Deletes this mutex's node regardless of version. A node that is already gone is ignored, an
     * interrupt restores the thread's flag, and other ZooKeeper errors are rethrown as runtime
     * exceptions. In each case lockReleased runs and id is cleared.
     */
    public synchronized void unlock() throws RuntimeException {
        // Returns silently when closed, without firing lockReleased.
        if (isClosed()) return;
        if (id != null) {
            try {
                ZKOperation<Boolean> zopdel = new ZKOperation<Boolean>() {
                    public Boolean execute() throws KeeperException, InterruptedException {
                        zk.delete(id, -1);
                        return Boolean.TRUE;
                    }
                };
                zopdel.execute();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (KeeperException.NoNodeException e) {
                DisCardUtil.discard();
            } catch (KeeperException e) {
                throw DLockUtil.asRuntimeException(e);
            } finally {
                if (callback != null) {
                    callback.lockReleased();
                }
                id = null;
            }
        }
    }

    /**
     * True only when this node was the lowest child at the last check; the answer is not refreshed
     * against the server.
     */
    public boolean isOwner() {
        return id != null && this.ownerId != null && id.equals(ownerId);
    }


    public ZKLockListener getLockListener() {
        return this.callback;
    }

    public void setLockListener(ZKLockListener callback) {
        this.callback = callback;
    }

    public String getDir() {
        return dir;
    }

    public String getId() {
        return id;
    }

    /**
     * Fires on an event on the watched next-lower node, such as its deletion, and calls lock()
     * again so the waiter can become owner.
     */
    private class LockWatcher implements Watcher {

        public void process(WatchedEvent event) {

            try {
                lock();
            } catch (Exception e) {
                throw DLockUtil.asRuntimeException(e);
            }
        }
    }

    private class LockZooKeeperOperation implements ZKOperation<Boolean> {

        /**
         * Reuses a child whose name starts with this session's prefix, so a retried lock after a
         * connection loss does not create a second node; otherwise it creates an ephemeral
         * sequential node holding DLockUtil.getIpBytes().
         */
        private String findPrefixInChildren(String prefix, ZooKeeper zookeeper, String dir)
                throws KeeperException, InterruptedException {

            String id = null;
            List<String> names = zookeeper.getChildren(dir, false);
            for (String name : names) {
                if (name.startsWith(prefix)) {
                    id = dir + "/" + name;
                    break;
                }
            }
            if (id == null) {
                id = ZKUtil.create(zookeeper, dir + "/" + prefix, DLockUtil.getIpBytes(), getAcl(), CreateMode.EPHEMERAL_SEQUENTIAL);
            }
            return id;
        }

        /**
         * Loops until it either settles ownership or places a watch on a predecessor that still
         * exists.
         */
        public Boolean execute() throws KeeperException, InterruptedException {

            boolean retry;

            do {
                retry = false;

                if (id == null) {

                    long sessionId = zk.getSessionId();
                    // The prefix embeds the session id; for example, session 42 gives x-42-, which
                    // findPrefixInChildren matches on later calls.
                    String prefix = "x-" + sessionId + "-";

                    id = findPrefixInChildren(prefix, zk, dir);
                    idName = new ZKNodeName(id);
                }

                if (id != null) {
                    List<String> names = zk.getChildren(dir, false);
                    // An empty directory means this node vanished, so id is reset and the next
                    // pass creates a new one.
                    if (names.isEmpty()) {
                        id = null;
                    }
                    else {
                        SortedSet<ZKNodeName> sortedNames = new TreeSet<ZKNodeName>();
                        for (String name : names) {
                            sortedNames.add(new ZKNodeName(dir + "/" + name));
                        }
                        ownerId = sortedNames.first().getName();
                        // headSet returns the nodes strictly below this one in ZKNodeName's
                        // ordering.
                        SortedSet<ZKNodeName> lessThanMe = sortedNames.headSet(idName);

                        if (!lessThanMe.isEmpty()) {
                            ZKNodeName lastChildName = lessThanMe.last();
                            lastChildId = lastChildName.getName();

                            // Checking existence with a watcher registers LockWatcher in the same
                            // call; if the predecessor is already gone, the loop retries instead
                            // of waiting on a watch that will never fire.
                            Stat stat = zk.exists(lastChildId, new LockWatcher());

                            if (stat != null) {
                                // 上一个DLock加锁时异常退出，没有调用unlock()或者close()时，超过2小时的锁节点直接删除
                                Stat ownerStat = zk.exists(ownerId, false);
                                // Age is measured from the owner node's mtime, its last
                                // modification, against this host's clock.
                                if (ownerStat != null && System.currentTimeMillis() - ownerStat.getMtime() > 7200000L) {
                                    zk.delete(ownerId, -1);
                                }
                                // False means queued; the watch will call lock() again later.
                                return Boolean.FALSE;
                            }
                            else {
                                // retry
                                retry = true;
                            }
                        }
                        else if (isOwner()) {

                            // Runs inside the synchronized lock(), so the listener executes under
                            // this mutex's monitor.
                            if (callback != null) {
                                callback.lockAcquired();
                            }

                            return Boolean.TRUE;
                        }
                    }
                }
            }
            while (id == null || retry);

            return Boolean.FALSE;
        }
    }

    /**
     * Callbacks for acquisition and release; lockAcquired runs on whichever thread called lock(),
     * which includes the ZooKeeper event thread through LockWatcher.
     */
    interface ZKLockListener {

        public void lockAcquired();

        public void lockReleased();
    }

}
