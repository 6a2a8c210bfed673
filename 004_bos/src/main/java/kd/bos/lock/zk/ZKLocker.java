/*
 * Implements the distributed lock and key-value operations directly on a ZooKeeper client. The
 * constructor connects and blocks until SyncConnected, and it closes the client if the session
 * later expires. Each lock call builds a ZKLockMutex. A synchronous call waits on a latch that the
 * mutex's lockAcquired releases; an asynchronous call runs the handler inside lockAcquired itself.
 * All operations go through retryCall, which retries connection losses with a delay. On session
 * expiry it asks the DLockListener for a replacement locker, and getWorkClient then returns that
 * locker's client.
 */
package kd.bos.lock.zk;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.bundle.Resources;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.lock.DLock;
import kd.bos.lock.DLockHandler;
import kd.bos.lock.DLockListener;
import kd.bos.lock.DLockLog;
import kd.bos.lock.DLockRestarting;
import kd.bos.lock.DLockUtil;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class ZKLocker implements DLock, DLockRestarting {

    private long zkSessionId;
    private ZooKeeper client;
    private DLockListener dl;
    /**
     * Clamped session timeout; it also sets the connect wait and the lock wait.
     */
    private int sessionTimeout;
    /**
     * Replacement locker from the DLockListener; getWorkClient delegates to it when it is set.
     */
    private DLockRestarting restartedLocker = null;
    private volatile boolean restarting = false;
    private ReentrantLock restartLock = new ReentrantLock();

    public ZKLocker(String connectString, int sessionTimeout, DLockListener dl) throws KDException {
        try {
            this.dl = dl;
            // Values below 2000 ms are raised to 2000, so the connect wait is at least 4000 ms and
            // the lock wait at least 2 * 2000 * 3 * 10 = 120000 ms.
            if (sessionTimeout < 2000) {
                sessionTimeout = 2000;
            }
            this.sessionTimeout = sessionTimeout;
            final CountDownLatch cd = new CountDownLatch(1);
            // The default watcher counts the latch down on SyncConnected; on Expired it closes
            // this locker's own client and ignores any error.
            client = new ZooKeeper(connectString, sessionTimeout, new Watcher() {
                public void process(WatchedEvent event) {
                    Watcher.Event.KeeperState state = event.getState();
                    if (Watcher.Event.KeeperState.SyncConnected == state) {
                        cd.countDown();
                    }
                    else if (Watcher.Event.KeeperState.Expired == state) {
                        try {
                            close();
                        } catch (Exception ex) {
                        }
                    }
                }
            });
            // Waits up to twice the session timeout for the first connection; on timeout the
            // client is closed and the TimeoutException is wrapped in a KDException below.
            if (!cd.await(sessionTimeout * 2, TimeUnit.MILLISECONDS)) {
                client.close();
                throw new TimeoutException(Resources.getString("bos-id", "ZKLocker_1", null) + (sessionTimeout * 2) + "ms).");
            }
            zkSessionId = client.getSessionId();
            log(Resources.getString("bos-id", "ZKLocker_2", null));
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
        }
    }

    private void log(String msg) {
        DLockLog.debug(msg + " (SessionId " + zkSessionId + ")");
    }

    @Override
    public <T> T lock(String lockName, DLockHandler<T> h) throws KDException {
        return retryLock(lockName, h, false);
    }

    @Override
    public <T> void lockAsync(String lockName, DLockHandler<T> h) throws KDException {
        retryLock(lockName, h, true);
    }

    /**
     * Unwraps connection-loss and session-expired causes from doLock's KDException back into the
     * KeeperException, so retryCall can recognise them and retry or restart; other failures are
     * rethrown and wrapped again by retryCall.
     */
    private <T> T retryLock(String lockName, DLockHandler<T> h, boolean async) throws KDException {
        return retryCall(() -> {
            try {
                return doLock(lockName, h, async);
            } catch (KDException e) {
                if (e.getCause() instanceof KeeperException.ConnectionLossException
                        || e.getCause() instanceof KeeperException.SessionExpiredException) {
                    throw (KeeperException) e.getCause();
                }
                throw e;
            }
        });
    }

    /**
     * Each call builds a fresh mutex on the current work client. In both modes lockReleased closes
     * the mutex, so one mutex serves one acquire-release cycle.
     */
    private <T> T doLock(String lockName, DLockHandler<T> h, boolean async) throws KDException {
        final ZKLockMutex sharedLock;
        final CountDownLatch cd;
        try {
            sharedLock = new ZKLockMutex(getWorkClient(), null);
            // In async mode lock() returns at once. If the lock is free, the handler runs right
            // away on this thread; otherwise it runs later in the watcher callback. Unlock follows
            // in both cases.
            if (async) {
                sharedLock.setLockListener(new ZKLockMutex.ZKLockListener() {
                    @Override
                    public void lockAcquired() {
                        try {
                            h.handle();
                        } catch (Exception e) {
                            // A handler failure is wrapped, but unlock still runs in finally.
                            throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
                        } finally {
                            sharedLock.unlock();
                        }
                    }

                    @Override
                    public void lockReleased() {
                        sharedLock.close();
                    }
                });

                sharedLock.lock(lockName);
                return null;
            } else {
                // The latch is released by lockAcquired, either during lock() itself or later from
                // the watcher.
                cd = new CountDownLatch(1);
                sharedLock.setLockListener(new ZKLockMutex.ZKLockListener() {
                    @Override
                    public void lockAcquired() {
                        cd.countDown();
                    }

                    @Override
                    public void lockReleased() {
                        sharedLock.close();
                    }
                });

                sharedLock.lock(lockName);
                return waitAndHandle(sharedLock, lockName, cd, h);
            }
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
        }
    }

    private <T> T waitAndHandle(ZKLockMutex sharedLock, String lockName, CountDownLatch cd, DLockHandler<T> h) throws InterruptedException {
        try {
            // Waits 2 * sessionTimeout * 3 * 10 ms, which is 60 session timeouts; the long cast
            // keeps the product from overflowing int.
            if (!cd.await(2 * (long) sessionTimeout * 3L * 10L, TimeUnit.MILLISECONDS)) {
                // On timeout, unlock still runs in finally and deletes the queued node.
                throw new RuntimeException("Acquire lock timeout: " + lockName);
            }
            return h.handle();
        } finally {
            sharedLock.unlock();
        }
    }

    @Override
    public String get(String path) throws KDException {
        return retryCall(() -> {
            try {
                // Reads without a watch or Stat; a missing node yields null.
                byte[] bs = getWorkClient().getData(path, null, null);
                return bs == null ? null : new String(bs, "UTF-8");
            } catch (KeeperException.NoNodeException e) {
                return null;
            }
        });
    }

    @Override
    public List<String> getChildren(String path) throws KDException {
        return retryCall(() -> {
            try {
                return getWorkClient().getChildren(path, null);
            } catch (KeeperException.NoNodeException e) {
                // A missing parent yields an empty list instead of a failure.
                return new ArrayList<String>();
            }
        });
    }

    @Override
    public void set(String path, String value) throws KDException {
        set(path, value, false);
    }

    @Override
    public void setEphemeral(String path, String value) throws KDException {
        set(path, value, true);
    }

    /**
     * Tries setData with version -1, meaning any version, and creates the node only if it is
     * missing, using the ACL from ZKUtil.ZKAuth.any(). An existing node keeps its mode, so
     * ephemeral applies only on creation.
     */
    private void set(String path, String value, boolean ephemeral) throws KDException {
        // Bytes are computed once, outside the retry loop; a null value becomes
        // DLockUtil.empty_data.
        byte[] bs = (value == null ? DLockUtil.empty_data : value.getBytes(StandardCharsets.UTF_8));
        retryCall(() -> {
            try {
                getWorkClient().setData(path, bs, -1);
            } catch (KeeperException.NoNodeException e) {
                ZKUtil.create(getWorkClient(), path, bs, ZKUtil.ZKAuth.any(), ephemeral ? CreateMode.EPHEMERAL : CreateMode.PERSISTENT);
            }
            return null;
        });
    }

    @Override
    public void del(String path) throws KDException {
        retryCall(() -> {
            // Removal goes through ZKUtil.deleteRecursive, under the same retry handling.
            ZKUtil.deleteRecursive(getWorkClient(), path);
            return null;
        });
    }

    @Override
    public void close() throws KDException {
        try {
            // Closes only this locker's own client, not a replacement's.
            client.close();
        } catch (InterruptedException e) {
            throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
        }
    }


    /**
     * zk客户端连接丢失重试
     **/
    protected <V> V retryCall(Callable<V> retryCall) throws KDException {
        // Defaults to 10 attempts, with 500 ms passed to ZKUtil.retryDelay as the base delay.
        return retryCall(retryCall, 10, 500L);
    }

    /**
     * Only ConnectionLossException is retried, up to retryCount attempts. SessionExpiredException
     * goes straight to restart handling, and any other exception is wrapped in a KDException at
     * once. When every attempt loses the connection, the last such exception is thrown, wrapped.
     */
    protected <T> T retryCall(Callable<T> retryCall, int retryCount, long retryDelay) throws KDException {
        try {
            Exception exception = null;
            for (int i = 0; i < retryCount; i++) {
                try {
                    return retryCall.call();
                } catch (KeeperException.ConnectionLossException e) {
                    exception = e;
                    ZKUtil.retryDelay(i, retryDelay);
                } catch (KeeperException.SessionExpiredException e) {
                    return handleRetryCallSessionExpiredException(e, retryCall);
                }
            }
            throw exception;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bosId, e.getMessage(), e);
        }
    }

    /**
     * session过期，标识dlock连接丢失，重新初始化dlock
     **/
    private <T> T handleRetryCallSessionExpiredException(KeeperException.SessionExpiredException e, Callable<T> retryCall) throws Exception {
        // Requests a restart only when none is set and none is in progress; with no listener, the
        // expiry is rethrown. The lock and second check stop queued threads from requesting
        // another restart. In every branch the operation runs one more time, with no retry of its
        // own.
        if (restartedLocker == null && !restarting) {
            if (this.dl != null) {
                try {
                    restartLock.lock();
                    if (restartedLocker == null) {
                        // The lambda parameter shadows the field and is cast to DLockRestarting,
                        // so the listener must hand back an object implementing that interface.
                        dl.retryOnDisconnected(restartedLocker -> {
                            this.restartedLocker = (DLockRestarting) restartedLocker;
                            return null;
                        });
                    }
                    return retryCall.call();
                } finally {
                    restartLock.unlock();
                }
            }
            throw e;
        } else {
            return retryCall.call();
        }
    }

    @Override
    public void restarting(boolean restarting) {
        this.restarting = restarting;
    }

    @Override
    public boolean isRestarting() {
        return this.restarting;
    }

    @Override
    public ZooKeeper getWorkClient() {
        // Delegates to the replacement, which may itself delegate further; its client must be a
        // ZooKeeper for the cast to succeed.
        if (restartedLocker != null) {
            return (ZooKeeper) restartedLocker.getWorkClient();
        }

        return this.client;
    }

}
