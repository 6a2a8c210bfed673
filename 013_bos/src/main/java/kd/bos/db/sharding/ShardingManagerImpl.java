/*
 * Connects the XDB sharding layer to this platform's database, transaction, lock, ID and
 * configuration services, and loads the sharding configs. setupXDB must run first: it creates the
 * provider and SQL cache factory that loadShardingConfigs and reloadShardingConfig later use, and
 * it registers listeners that react to messages from other nodes. loadShardingConfigs lets only
 * one thread at a time replace the full config set of the current runtime. Other callers return at
 * once or wait for that thread on the runtime's lock object. reloadShardingConfig swaps the
 * configs of a single entity when a reload message arrives.
 */
package kd.bos.db.sharding;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.KSqlTransferImpl;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.sharding.configchanged.DBShardingConfigNotifier;
import kd.bos.db.sharding.tablecache.ChangeTableCacheNotifier;
import kd.bos.db.sharding.tablerw.DBAnyRWContext;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockFactory;
import kd.bos.dlock.DLockType;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.sharding.config.MainTableConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.util.Closeable;

final class ShardingManagerImpl implements ShardingManager {

    /**
     * Single shared instance; the private constructor means no other instances can be made.
     */
    protected static final ShardingManagerImpl INSTANCE = new ShardingManagerImpl();

    private static final Log log = LogFactory.getLog(ShardingManagerImpl.class);

    /**
     * Stays null until setupXDB runs, so config loading before setup would fail on this field.
     */
    private TentantAccountShardingConfigProvider shardingConfigProvider;

    private TentantAccountShardingSQLCacheFactory shardingSQLCacheFactory;

    /**
     * Mirrors the xdb.devmode.runAlone property; when true, reload messages are logged and ignored
     * instead of touching the database.
     */
    private boolean xdb_devmode_run_alone = false;

    private ShardingManagerImpl() {
    }

    @Override
    public void setupXDB(int queryFetchSize) {
        XDBConfig xconfig = XDBConfig.get();

        // Each observer gets a property name, a default and a callback that copies the value into
        // the shared XDBConfig.
        ConfigurationUtil.observeBoolean("xdb.enable", false, v -> xconfig.setEnableSharding(v));
        ConfigurationUtil.observeBoolean("xdb.shardingSameGroupTable", true, v -> xconfig.setShardingSameGroupTable(v));
        ConfigurationUtil.observeBoolean("xdb.devmode", false, v -> xconfig.setDevMode(v));
        // The default is the field's current value, and the callback keeps the field in step with
        // the property.
        ConfigurationUtil.observeBoolean("xdb.devmode.runAlone", xdb_devmode_run_alone, v -> {
            xdb_devmode_run_alone = v;
        });
        ConfigurationUtil.observeBoolean("xdb.pkseg", false, v -> xconfig.setPkSeg(v));
        ConfigurationUtil.observeInteger("xdb.mod.max", 10_000, v -> xconfig.setModMax(v));
        ConfigurationUtil.observeBoolean("xdb.log.sharding", true, v -> xconfig.setEnableLogShardingSQL(v));
        ConfigurationUtil.observeBoolean("xdb.log.nosharding", false, v -> xconfig.setEnableLogNoShardingSQL(v));
        ConfigurationUtil.observeBoolean("xdb.log.stat", false, v -> xconfig.setEnableLogStat(v));

        // Defaults to four per available processor, for example 8 processors give a parallel size
        // of 32.
        ConfigurationUtil.observeInteger("xdb.executor.parallel_query_size",
                Runtime.getRuntime().availableProcessors() * 4, v -> xconfig.setParallelSize(v));

        xconfig.setUseKSQL(true);
        xconfig.setKSqlTransfer(KSqlTransferImpl.instance);

        xconfig.setQueryFetchSize(queryFetchSize);

        shardingConfigProvider = new TentantAccountShardingConfigProvider();
        shardingSQLCacheFactory = new TentantAccountShardingSQLCacheFactory();

        // The XDBExternal supplier builds a new object on each call, so every instance has its own
        // transaction handle and closeable list.
        XDBConfig.setup(new TentantAccountTableManagerFactory(), shardingSQLCacheFactory, shardingConfigProvider,
                null, () -> new XDBExternal() {

                    private TXHandle h;
                    private List<Closeable> closeables = null;

                    // h is set only by doRequiresNew or doNotSupported, so one of them has to run
                    // before close or markRollback. The handle is closed first, then each
                    // registered Closeable in the order it was added.
                    @Override
                    public void close() {
                        h.close();
                        if (closeables != null) {
                            for (Closeable c : closeables) {
                                c.close();
                            }
                        }
                    }

                    @Override
                    public void markRollback() {
                        h.markRollback();
                    }

                    @Override
                    protected void doRequiresNew(String tag) {
                        h = TX.requiresNew(tag);
                    }

                    @Override
                    protected void doNotSupported(String tag) {
                        h = TX.notSupported(tag);
                    }

                    @Override
                    protected void addCloseableListener(Closeable c) {
                        // The list is created only when the first Closeable is registered, so
                        // close checks it for null.
                        if (closeables == null) {
                            closeables = new ArrayList<>(2);
                        }
                        closeables.add(c);
                    }

                    @Override
                    protected boolean doExecute(String dbRoute, String sql, Object[] params) {
                        return DB.execute(DBRoute.of(dbRoute), sql, params);
                    }

                    @Override
                    protected void doQuery(String dbRoute, String sql, Object[] params, Consumer<ResultSet> rsConsumer) {
                        // Wraps the consumer in a handler that returns null, since DB.query
                        // expects a result-producing handler.
                        DB.query(DBRoute.of(dbRoute), sql, params, rs -> {
                            rsConsumer.accept(rs);
                            return null;
                        });
                    }

                });

        // Picks the lock type by enum name from a system property, defaulting to redis; an unknown
        // name makes valueOf throw IllegalArgumentException.
        DLockType dlockType = DLockType.valueOf(System.getProperty("xdb.dlock.type", DLockType.redis.name()));
        // Each lock request creates a lock for the key, blocks until it is acquired, and returns a
        // closer that unlocks it.
        XDBConfig.setupDLock(key -> {
            DLock lock = DLockFactory.getDLockerManager(dlockType).createLock(key, "xdb-sharding-manager", true);
            lock.lock();
            return () -> lock.unlock();
        });

        XDBConfig.setupIDGenner(new IDGenner() {

            @Override
            public long id() {
                return ID.genLongId();
            }

            @Override
            public Date getCreateTime(long id) {
                return ID.getCreateTime(id);
            }

            @Override
            public Date getCreateTime(String id) {
                return ID.getCreateTime(id);
            }

            @Override
            public String stringId36() {
                // Turns a freshly generated long ID into its base-36 string.
                return ID.longTo36Radix(ID.genLongId());
            }

            @Override
            public String stringId39() {
                return ID.genStringId();
            }

        });

        XDBConfig.setupXDBEnable(() -> DB.isXDBEnable());

        DBShardingConfigNotifier.registReloadShardingConfigListener(si -> {
            log.info("[DBShardingConfigListener] onReceiveReloadShardingConfig " + si);

            // The loader is run with database access and the message's tenant and account as
            // request context, so the reload targets that tenant's configs.
            if (xdb_devmode_run_alone) {
                log.info("[DBShardingConfigListener] skip load sharding config for xdb_devmode_run_alone=true.");
            } else {
                // 此处需要访问数据库，使用DB API
                DBShardingRuntime.getShardingConfigLoader().runWithDBAccessible(() -> reloadShardingConfig(
                        si.getEntityName()), new RequestContextInfo(si.getTenantId(), si.getAccountId()));
            }

        });

        ChangeTableCacheNotifier.registChangeTableCacheListener(ci -> {
            log.info("[ChangeTableCacheListener] onReceiveChangeTableCache " + ci);

            // Messages sent from this same instance are skipped. The try block installs the
            // message's tenant and account as the thread request context while the table is added
            // to the cache, and closes it afterwards.
            if (!ci.getInstanceId().equals(Instance.getInstanceId())) {
                try (AutoCloseable ac = new RequestContextInfo(ci.getTenantId(), ci.getAccountId())
                        .setupThreadRequestContext()) {

                    XDBConfig.getTableManager().add2Cahce(ci.getTableName());
                }
            }
        });
    }

    @Override
    public int loadShardingConfigs(boolean forceReload) {

        // An open skip context on this thread turns the call into a no-op; -1 always means nothing
        // was loaded, and any other result is the number of configs loaded.
        if (ShardingManagerThreadSkipLoadShardingConfigContext.get() != null) {
            return -1;
        }

        DBShardingRuntime runtime = DBShardingRuntime.get();

        AtomicBoolean configLoaded = runtime.getConfigLoaded();

        // Without forceReload, an already loaded runtime is not loaded again.
        if (!forceReload && configLoaded.get()) {
            return -1;
        }

        Object lock = runtime.getConfigLoadLock();
        // The lock is held only to check and claim the loader slot; the load itself runs outside
        // it.
        synchronized (lock) {
            AtomicReference<Thread> configLoadThread = runtime.getConfigLoadThread();
            if (configLoadThread.get() != null) {
                // A nested call from the thread already loading returns -1 rather than waiting on
                // itself.
                if (configLoadThread.get() == Thread.currentThread()) {
                    return -1;
                }

                if (!configLoaded.get()) {
                    try {
                        // Waits up to 60 seconds for the notifyAll in the loading thread's finally
                        // block. If still not loaded, it throws. An interrupt ends the wait and
                        // the call returns -1.
                        lock.wait(60 * 1000);
                        if (!configLoaded.get()) {
                            throw new RuntimeException(
                                    "loadShardingConfigs wait another thread done timeout(60s): " + configLoadThread
                                            .get());
                        }
                    } catch (InterruptedException e) {
                    }
                }
                return -1;
            }
            // Claims the slot, so later callers wait or return until the finally block clears it.
            configLoadThread.set(Thread.currentThread());
        }

        // The DBAnyRWContext stays open on this thread for the whole load.
        try (DBAnyRWContext ctx = runtime.setupThreadDBAnyRWContext()) {

            runtime.clearTableRW();
            // Table read/write flags are set to false while loading and back to true in the
            // finally block.
            runtime.setAllTableRWAtCurrentNode(false, false);
            log.info(
                    "LoadShardingConfigs loadAll tentantAccountKey: " + runtime.getTentantAccountKey() + ",threadName:"
                            + Thread.currentThread().getName());
            Set<ShardingConfig> configs = DBShardingRuntime.getShardingConfigLoader().loadAll();

            // The provider is cleared and refilled, so configs that no longer come from the loader
            // are dropped.
            shardingConfigProvider.clearConfig();
            for (ShardingConfig sc : configs) {
                shardingConfigProvider.addConfig(sc);
            }
            configLoaded.set(true);
            return configs.size();
        } catch (Exception e) {
            // On failure the configs are cleared and the flag reset, so a later call tries again
            // instead of returning -1.
            shardingConfigProvider.clearConfig();
            configLoaded.set(false);
            throw ExceptionUtil.wrap(e);
        } finally {
            // Runs on success and on failure. A waiter woken after a failed load still sees
            // configLoaded false and throws.
            runtime.setAllTableRWAtCurrentNode(true, true);
            synchronized (lock) {
                runtime.getConfigLoadThread().set(null);
                lock.notifyAll();
            }
        }
    }

    @Override
    public void notifyReloadShardingConfig(String entityName) {
        DBShardingConfigNotifier.fireReloadShardingConfig(entityName);
    }

    @Override
    public String notifyLimitTableRW(String tableName, boolean rw) {
        return DBShardingRuntime.get().fireLimitTableRW(tableName, rw);
    }

    @Override
    public void notifyLimitTaskPaused(boolean paused, String tableName) {
        ShardTaskRuntime.get().fireLimitTaskPaused(paused, tableName);
    }

    /**
     * Replaces the configs of one entity. If the loader returns none, all configs of the entity's
     * main table are removed. Otherwise the first MainTableConfig names the table to replace, and
     * the SQL cache is cleared when that config is enabled. Without a MainTableConfig, the table
     * name passed on stays null.
     */
    private void reloadShardingConfig(String entityName) {
        Set<ShardingConfig> configs = DBShardingRuntime.getShardingConfigLoader().load(entityName);

        if (configs == null || configs.isEmpty()) {
            shardingConfigProvider.removeConfigs(DBShardingRuntime.getShardingConfigLoader().getEntityMainTable(
                    entityName));
            return;
        }

        String mainTableName = null;
        for (ShardingConfig sc : configs) {
            if (sc instanceof MainTableConfig) {
                mainTableName = sc.getTable();
                if (sc.isEnabled()) {
                    shardingSQLCacheFactory.getShardingSQLCache().clear();
                }
                break;
            }
        }

        shardingConfigProvider.replaceConfigs(mainTableName, configs.toArray(new ShardingConfig[configs.size()]));
    }

    @Override
    public ShardingManagerThreadSkipLoadShardingConfigContext __setupShardingManagerThreadSkipLoadShardingConfigContext() {
        return ShardingManagerThreadSkipLoadShardingConfigContext.create();
    }

}
