/*
 * Loads archive configs into an ArchiveConfigProvider and keeps them current. loadArchiveConfigs
 * does a full load guarded by a per-account runtime flag, lock and owner thread, so only one
 * thread loads while others wait for it. setup registers a listener for reload notices fired
 * through notifyReloadArchiveConfig. Each notice runs reloadArchiveConfig under the notice's
 * tenant and account, replacing or removing just that entity's config groups.
 */
package kd.bos.db.archive;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.db.archive.configchanged.DBArchiveConfigNotifier;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class DBArchiveManagerImpl implements DBArchiveManager {
    static final DBArchiveManagerImpl INSTANCE = new DBArchiveManagerImpl();
    private final static Log log = LogFactory.getLog(DBArchiveManagerImpl.class);

    /**
     * Set by setup to the provider of the context it ran in; the singleton keeps whichever
     * provider the latest setup call saw.
     */
    private ArchiveConfigProvider archiveConfigProvider;

    @Override
    public void setup() {
        archiveConfigProvider = ArchiveConfigProvider.get();
        DBArchiveConfigNotifier.registerReloadArchiveConfigListener(ai -> {
            log.info("[DBArchiveConfigNotifier] onReceiveReloadArchiveConfig " + ai);
            // The listener runs apart from the original request, so the loader rebuilds a request
            // context from the notice before the reload touches the database.
            DBArchiveRuntime.getArchiveConfigLoader().runWithDBAccessible(() -> reloadArchiveConfig(ai.getEntityName()), new RequestContextInfo(ai.getTenantId(), ai.getAccountId()));
        });
    }

    @Override
    public int loadArchiveConfigs(boolean forceReload) {
        DBArchiveRuntime runtime = DBArchiveRuntime.get();
        AtomicBoolean configLoaded = runtime.getConfigLoaded();
        // -1 means this call loaded nothing; otherwise the result is the count of configs loaded.
        if (!forceReload && configLoaded.get()) return -1;
        Object lock = runtime.getConfigLoadLock();
        synchronized (lock) {
            AtomicReference<Thread> configLoadThread = runtime.getConfigLoadThread();
            // Another thread, or this one, owns the load; a re-entrant call from the owner returns
            // at once instead of waiting on itself.
            if (configLoadThread.get() != null) {
                if (configLoadThread.get() == Thread.currentThread()) return -1;
                if (!configLoaded.get()) {
                    try {
                        // A single timed wait; the owner calls notifyAll in its finally block. If
                        // the owner failed, configLoaded stays false and this waiter fails too.
                        lock.wait(60000);
                        if (!configLoaded.get()) throw new RuntimeException("loadArchiveConfigs wait another thread done timeout(60s): " + configLoadThread.get());
                    } catch (InterruptedException ignored) {
                        // 等待被中断时恢复中断标记并抛出异常
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("loadArchiveConfigs wait another thread done interrupted: " + configLoadThread.get());
                    }
                }
                // Also reached without waiting when configs are already loaded, as with a forced
                // reload while another thread is loading.
                return -1;
            }
            // Ownership is claimed under the lock, but the load itself runs outside it so waiters
            // can be woken.
            configLoadThread.set(Thread.currentThread());
        }
        try {
            Set<ArchiveConfig> configs = DBArchiveRuntime.getArchiveConfigLoader().loadAll();
            // The provider is cleared, then refilled one config at a time, and each add rebuilds
            // its snapshot.
            archiveConfigProvider.clearConfig();
            for (ArchiveConfig ac : configs) {
                archiveConfigProvider.addConfig(ac);
            }
            configLoaded.set(true);
            return configs.size();
        } catch (Exception e) {
            // On any failure the provider is emptied and the flag reset, so the next call retries
            // the full load.
            archiveConfigProvider.clearConfig();
            configLoaded.set(false);
            throw new KDException(new ErrorCode("loadArchiveConfigError","loadArchiveConfigError"), new Object[]{e});
        } finally {
            // Ownership is released and waiters are woken whether the load succeeded or failed.
            synchronized (lock) {
                runtime.getConfigLoadThread().set(null);
                lock.notifyAll();
            }
        }
    }

    @Override
    public void notifyReloadArchiveConfig(String entityName) {
        DBArchiveConfigNotifier.fireReloadArchiveConfig(entityName);
    }

    @Override
    public ArchiveConfigProvider getArchiveConfigProvider() {
        return archiveConfigProvider;
    }

    private void reloadArchiveConfig(String entityName) {
        // Uses the provider of the context set up by runWithDBAccessible, not the field set in
        // setup.
        ArchiveConfigProvider archiveConfigProvider = ArchiveConfigProvider.get();
        Set<ArchiveConfig> configs = DBArchiveRuntime.getArchiveConfigLoader().load(entityName);
        if (configs == null || configs.isEmpty()) {
            // With no configs left for the entity, its main table's whole group is removed.
            archiveConfigProvider.removeConfigs(DBArchiveRuntime.getArchiveConfigLoader().getEntityMainTable(entityName));
        } else {
            Map<String, ArchiveConfig> tableNameArchiveMap = new HashMap<>(configs.size());
            for (ArchiveConfig sc : configs) {
                // Only main configs start a group; a child whose chain does not reach a main
                // config in this set is not stored.
                if (sc instanceof MainArchiveConfig) {
                    tableNameArchiveMap.put(sc.getLogicTable(), sc);
                }
            }
            if (!tableNameArchiveMap.isEmpty()) {
                tableNameArchiveMap.forEach((k, v) -> {
                    Set<ArchiveConfig> curAcs = new HashSet<>(configs.size());
                    curAcs.add(v);
                    //2.寻找直接子表
                    Set<ArchiveConfig> parent = new HashSet<>(curAcs);
                    //3.多轮查找子表
                    while (!parent.isEmpty()) {
                        Set<ArchiveConfig> nextRoundParent = new HashSet<>();
                        for (ArchiveConfig config : configs) {
                            if (config instanceof ChildrenArchiveConfig && parent.contains(((ChildrenArchiveConfig) config).getParent())) {
                                curAcs.add(config);
                                parent.add(config);
                                nextRoundParent.add(config);
                            }
                        }
                        parent = nextRoundParent;
                    }
                    // Replacing by the main's logic table drops its previous group in the provider
                    // before the new one is put.
                    archiveConfigProvider.replaceConfigs(k, curAcs.toArray(new ArchiveConfig[0]));
                });
            }
        }
    }
}
