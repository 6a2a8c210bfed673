/*
 * Implements the distributed lock and key-value operations on an Apache Curator client to
 * ZooKeeper. Construction gets the client from ZKFactory and records its session id, and a
 * connection listener sets a shared flag when the connection is LOST. Every public operation runs
 * through retryCall. Once that flag is set, retryCall asks the DLockListener for a replacement
 * locker, and getWorkClient then sends work to that locker's client. Locks are Curator semaphore
 * mutexes under a root path built from the connect string and cluster name, and the wait to
 * acquire one is bounded by twice the clamped session timeout.
 */
package kd.bos.lock.curator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bundle.Resources;
import kd.bos.dlock.CrossCluster;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lock.DLock;
import kd.bos.lock.DLockHandler;
import kd.bos.lock.DLockListener;
import kd.bos.lock.DLockLog;
import kd.bos.lock.DLockRestarting;
import kd.bos.lock.DLockUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.trace.tracer.MemSpanTrace;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

public class CuratorLocker implements DLock, DLockRestarting {

    private static final String TRACER_NAME = "ID";
    private static final String AUDIT_NAME = "id_cost";

    private CuratorFramework client;
    private String zkSessionId;
    private String connectString;
    private int connectionTimeoutMs;
    private DLockListener dl;
    /**
     * Set by the connection listener on LOST and never reset in this class; once it is true,
     * retryCall takes the restart path.
     */
    private AtomicBoolean connectLost = new AtomicBoolean(false);
    /**
     * Replacement locker handed back by the DLockListener; when non-null, getWorkClient delegates
     * to it instead of using client.
     */
    private DLockRestarting restartedLocker = null;
    /**
     * Set from outside through restarting(); while true, retryCall runs operations directly
     * without requesting another restart.
     */
    private volatile boolean restarting = false;
    /**
     * Serialises restart requests, so only one thread calls retryOnDisconnected and the others
     * wait, then reuse its result.
     */
    private ReentrantLock restartLock = new ReentrantLock();


    /**
     * Ends in a slash, so lock names are joined to it after any leading slash is stripped.
     */
    private final String zkRootPath;

    public CuratorLocker(String connectString, int sessionTimeout, DLockListener dl) throws KDException {
        this.zkRootPath = ZKFactory.getZkRootPath(connectString) + CrossCluster.getClusterNameForPath() + '/';
        this.connectString = connectString;
        // The timeout is clamped to at least 2000 ms. For example, 500 becomes 2000, which gives a
        // lock wait of 4000 ms.
        if (sessionTimeout < 2000) {
            sessionTimeout = 2000;
        }

        this.connectionTimeoutMs = sessionTimeout * 2;
        this.dl = dl;
        // start() must run after connectString is assigned, because it uses it to obtain the
        // client.
        start();
    }

    private void start() throws KDException {
        client = ZKFactory.getZKClient(this.connectString);
        // Only LOST is recorded; SUSPENDED and RECONNECTED leave the flag unchanged.
        client.getConnectionStateListenable().addListener((c, newState) -> {
            if (newState == ConnectionState.LOST) {
                connectLost.set(true);
            }
        });
        try {
            // Any failure while reading the session id is wrapped in a KDException, so
            // construction fails.
            zkSessionId = String.valueOf(client.getZookeeperClient().getZooKeeper().getSessionId());
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
        }
        log(Resources.getString("bos-id", "CuratorLocker_1", null));
    }

    private void log(String msg) {
        DLockLog.debug(msg + " (SessionId " + zkSessionId + ")");
    }

    @Override
    public void close() throws KDException {
    }

    @Override
    public <T> T lock(String lockName, DLockHandler<T> h) throws KDException {
        // A new mutex is built on each call against the current work client, so a restart that
        // happened between calls is picked up.
        return retryCall(() -> {
            // A leading slash is dropped before joining: with root prefix P/, the name "/order"
            // becomes P/order rather than P//order.
            InterProcessSemaphoreMutex sharedLock = new InterProcessSemaphoreMutex(getWorkClient(), zkRootPath + (lockName.startsWith("/") ? lockName.substring(1) : lockName));
            boolean acquired = false;
            // The trace, memory span and audit scopes cover only the acquire wait, not the handler
            // run.
            try (TraceSpan ts = Tracer.create(TRACER_NAME, "lock");
                 MemSpanTrace mst = MemSpanTrace.create(TRACER_NAME, "lock");
                 Auditable audit = Audit.audit(AUDIT_NAME, new Object[]{lockName})) {
                mst.addTag("path", lockName);
                ts.addTag("path", lockName);
                // Waits up to connectionTimeoutMs and returns false on timeout instead of
                // throwing.
                acquired = sharedLock.acquire(connectionTimeoutMs, TimeUnit.MILLISECONDS);
            }
            if (acquired) {
                // Release runs in finally, so a failing handler still frees the lock; its
                // exception then leaves through retryCall wrapped in a KDException.
                try {
                    return h.handle();
                } finally {
                    sharedLock.release();
                }
            }

            // Reached only when acquire timed out; the message begins with the timeout in
            // milliseconds and ends with the lock name.
            throw new KDException(BosErrorCode.bosId, new Object[]{connectionTimeoutMs + Resources.getString("bos-id", "CuratorLocker_2", null) + lockName});
        });
    }

    @Override
    public <T> void lockAsync(String lockName, DLockHandler<T> h) throws KDException {
        // Runs the synchronous lock on a new daemon thread, so the caller returns at once and gets
        // no result; a failure is rethrown as a runtime exception inside that thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    lock(lockName, h);
                } catch (Exception e) {
                    throw DLockUtil.asRuntimeException(e);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    @Override
    public String get(String path) throws KDException {
        return retryCall(() -> {
            try {
                byte[] bs = getWorkClient().getData().forPath(path);
                // A missing node yields null, and so does a node whose data is null.
                return bs == null ? null : new String(bs, StandardCharsets.UTF_8);
            } catch (KeeperException.NoNodeException e) {
                return null;
            }
        });
    }

    @Override
    public List<String> getChildren(String path) throws KDException {
        return retryCall(() -> {
            try {
                return getWorkClient().getChildren().forPath(path);
            } catch (KeeperException.NoNodeException e) {
                // A missing parent yields an empty list instead of a failure.
                return new ArrayList<>();
            }
        });
    }

    @Override
    public void set(String path, String value) throws KDException {
        retryCall(() -> {
            // A null value is stored as DLockUtil.empty_data.
            byte[] bs = value == null ? DLockUtil.empty_data : value.getBytes(StandardCharsets.UTF_8);
            try {
                // Tries to create the node first, adding any missing parents as containers; if it
                // already exists, its data is overwritten regardless of version.
                getWorkClient().create().creatingParentContainersIfNeeded().forPath(path, bs);
            } catch (KeeperException.NodeExistsException e) {
                getWorkClient().setData().forPath(path, bs);
            }
            return null;
        });
    }

    @Override
    public void setEphemeral(String path, String value) throws KDException {
        retryCall(() -> {
            byte[] bs = value == null ? DLockUtil.empty_data : value.getBytes(StandardCharsets.UTF_8);
            try {
                // Only a newly created node is ephemeral; an existing node keeps its mode and only
                // its data changes.
                getWorkClient().create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, bs);
            } catch (KeeperException.NodeExistsException e) {
                getWorkClient().setData().forPath(path, bs);
            }
            return null;
        });
    }

    @Override
    public void del(String path) throws KDException {
        retryCall(() -> {
            // Deletes only this node; a missing node raises NoNodeException, which retryCall wraps
            // in a KDException.
            return getWorkClient().delete().forPath(path);
        });
    }

    /**
     * Runs the operation once and does not retry in a loop. Only after the connection was marked
     * lost does it first make sure a replacement locker exists: if one is already set or a restart
     * is in progress, it runs directly; otherwise it takes restartLock, checks again and asks dl
     * to restart. Any exception, including one from opt, is wrapped in a KDException.
     */
    private <T> T retryCall(Callable<T> opt) throws KDException {
        try {
            boolean connLost = connectLost.get();
            if (!connLost) {
                return opt.call();
            } else {
                if (restartedLocker != null || restarting) {
                    return opt.call();
                }
                // Without a listener there is no way to recover, so the call fails with
                // IllegalStateException, which is wrapped below.
                if (dl == null) {
                    throw new IllegalStateException(Resources.getString("bos-id", "CuratorLocker_3", null));
                }
                try {
                    restartLock.lock();
                    // Checked again under the lock, so threads queued behind the first restart do
                    // not trigger another one.
                    if (restartedLocker == null) {
                        // The lambda parameter shadows the field, and it is cast to
                        // DLockRestarting, so the listener must hand back an object implementing
                        // that interface.
                        dl.retryOnDisconnected(restartedLocker -> {
                            this.restartedLocker = (DLockRestarting) restartedLocker;
                            return null;
                        });
                    }
                    // Runs after the restart, so getWorkClient now routes to the new locker's
                    // client.
                    return opt.call();
                } finally {
                    restartLock.unlock();
                }
            }
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
        }
    }


    @Override
    public void restarting(boolean restarting) {
        this.restarting = restarting;
    }

    @Override
    public boolean isRestarting() {
        return restarting;
    }

    @Override
    public CuratorFramework getWorkClient() {
        // Delegates to the replacement, which may itself delegate further if it was replaced in
        // turn.
        if (restartedLocker != null) {
            return restartedLocker.getWorkClient();
        }

        return client;
    }
}
