/*
 * Holds one runtime per tenantId#accountId key, created on demand both by get, from the current
 * request context, and by the notifier listener, so a limit can arrive before any local use. Table
 * limits live in two sets of lowercased names plus two global flags. All of them change under
 * rwLock with notifyAll, so waitFor can block on the same monitor until a table is allowed or the
 * deadline passes. The config-loaded flag, lock and loading thread are only held here for package
 * code.
 */
package kd.bos.db.sharding;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.sharding.tablerw.DBTableRWNotifier;
import kd.bos.db.sharding.tablerw.ZKWatichConfirmNotifier;
import kd.bos.extension.ExtensionFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * The sharding state of one tenant's account on this node: whether its configs are loaded (and
 * who loads them), and which tables may not be read or written for now (while configs are
 * replaced or rows moved); SQL on such a table waits (db.sharding.table.rw.wait.seconds, 60) for
 * the limit to be lifted, unless its thread works under a DBAnyRWContext. Limits reach every node
 * through DBTableRWNotifier.
 */
public final class DBShardingRuntime implements TentantAccountAble {
    private static final Map<String, DBShardingRuntime> runtimes = new ConcurrentHashMap<>();
    private static volatile ShardConfigLoader loader;
    /**
     * Seconds that one waitFor call may block; the observed configuration value replaces it at
     * runtime.
     */
    private static int waitSeconds = 60;

    static {
        ConfigurationUtil.observeInteger("db.sharding.table.rw.wait.seconds", waitSeconds, v -> waitSeconds = v);
        DBTableRWNotifier.registTableRWListener(info -> {
            // The key has the same format as in get, so a notice for tenant t1 and account a1
            // updates the runtime used by that account's requests.
            DBShardingRuntime rt = runtimes.computeIfAbsent(info.getTenantId() + '#' + info.getAccountId(), DBShardingRuntime::new);
            // A notice may name several tables separated by commas, such as "t_a, t_b";
            // setTableRWAtCurrentNode trims and lowercases each one.
            for (String t : info.getTableName().split(",")) {
                rt.setTableRWAtCurrentNode(info.isReadable(), info.isWriteable(), t);
            }
        });
    }

    private final String tentantAccountKey;
    private final AtomicBoolean configLoaded = new AtomicBoolean();
    private final Object configLoadLock = new Object();
    private final AtomicReference<Thread> configLoadThread = new AtomicReference<>();
    private final Object rwLock = new Object();
    private final Set<String> unreadable = ConcurrentHashMap.newKeySet();
    private final Set<String> unwriteable = ConcurrentHashMap.newKeySet();
    private volatile boolean allReadable = true;
    private volatile boolean allWriteable = true;

    private DBShardingRuntime(String tentantAccountKey) {
        this.tentantAccountKey = tentantAccountKey;
    }

    public static DBShardingRuntime get() {
        RequestContextInfo rc = RequestContextInfo.get();
        return runtimes.computeIfAbsent(rc.getTenantId() + '#' + rc.getAccountId(), DBShardingRuntime::new);
    }

    /**
     * The loader named "default" in META-INF/kd-extensions/kd.bos.db.sharding.ShardConfigLoader.
     */
    public static ShardConfigLoader getShardingConfigLoader() {
        // Double-checked locking on the volatile field keeps the extension lookup to one
        // successful run. A missing default loader throws and leaves the field null, so the next
        // call tries again.
        if (loader == null) {
            synchronized (DBShardingRuntime.class) {
                if (loader == null) {
                    loader = ExtensionFactory.getExtensionFacotry(ShardConfigLoader.class).getExtension("default");
                    if (loader == null) {
                        throw ExceptionUtil.wrap("No sharding config loader: META-INF/kd-extensions/" + ShardConfigLoader.class.getName()
                                + " names no default.");
                    }
                }
            }
        }
        return loader;
    }

    @Override
    public String getTentantAccountKey() {
        return tentantAccountKey;
    }

    AtomicBoolean getConfigLoaded() {
        return configLoaded;
    }

    Object getConfigLoadLock() {
        return configLoadLock;
    }

    AtomicReference<Thread> getConfigLoadThread() {
        return configLoadThread;
    }

    public DBAnyRWContext setupThreadDBAnyRWContext() {
        return DBAnyRWContext.create();
    }

    public void clearTableRW() {
        synchronized (rwLock) {
            unreadable.clear();
            unwriteable.clear();
            // notifyAll wakes the waiters so they recheck now that both table sets are empty.
            rwLock.notifyAll();
        }
    }

    public void setAllTableRWAtCurrentNode(boolean r, boolean w) {
        synchronized (rwLock) {
            allReadable = r;
            allWriteable = w;
            rwLock.notifyAll();
        }
    }

    public void setTableRWAtCurrentNode(boolean r, boolean w, String tableName) {
        // Stored trimmed and lowercased to match the lowercased lookups in isReadable and
        // isWriteable.
        String t = tableName.trim().toLowerCase();
        synchronized (rwLock) {
            if (r) {
                unreadable.remove(t);
            } else {
                unreadable.add(t);
            }
            if (w) {
                unwriteable.remove(t);
            } else {
                unwriteable.add(t);
            }
            rwLock.notifyAll();
        }
    }

    public boolean isReadable(String tableName) {
        // While allReadable is false, no table is readable, whatever the set holds.
        return allReadable && !unreadable.contains(tableName.toLowerCase());
    }

    public boolean isWriteable(String tableName) {
        return allWriteable && !unwriteable.contains(tableName.toLowerCase());
    }

    /**
     * Limits reading and writing of the table on every node and waits for their confirmation; the
     * mark that was sent.
     */
    public String fireLimitTableRW(String tableName, boolean rw) {
        // The same rw value is sent as both the readable and the writeable flag, so one call
        // limits or lifts both.
        String value = DBTableRWNotifier.doFireLimitTableRW(tableName, rw, rw);
        ZKWatichConfirmNotifier confirm = DBTableRWNotifier.confirmNotifierTableRW(tableName, value);
        // Fails if any node has not confirmed; the message lists the nodes still to be notified.
        if (!confirm.isConfirmAll()) {
            throw ExceptionUtil.wrap("Table rw limit " + value + " not confirmed by nodes: " + confirm.getTobeNotifier());
        }
        return value;
    }

    public void waitForReadable(String... tableNames) {
        waitFor(tableNames, true);
    }

    public void waitForWriteable(String... tableNames) {
        waitFor(tableNames, false);
    }

    private void waitFor(String[] tableNames, boolean read) {
        if (DBAnyRWContext.isAnyRW() || tableNames == null || tableNames.length == 0) {
            return;
        }
        // One deadline covers all the tables: with 60 seconds, if the first table takes 50 to be
        // freed, the next gets at most 10.
        long deadline = System.currentTimeMillis() + waitSeconds * 1000L;
        synchronized (rwLock) {
            for (String t : tableNames) {
                while (!(read ? isReadable(t) : isWriteable(t))) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw ExceptionUtil.wrap("Table " + t + " is not " + (read ? "readable" : "writeable")
                                + " now (sharding config or data being changed), waited " + waitSeconds + "s.");
                    }
                    try {
                        // wait releases rwLock so the setters can take it; after any wakeup the
                        // loop rechecks the table and recomputes the time left.
                        rwLock.wait(left);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before throwing, so callers further up still
                        // see it.
                        Thread.currentThread().interrupt();
                        throw ExceptionUtil.wrap(e);
                    }
                }
            }
        }
    }
}
