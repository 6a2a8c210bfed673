/*
 * Holds process-wide settings for the sharding database layer in two tiers: static collaborators
 * installed through the setup methods, and per-instance tuning values on one shared object reached
 * through get(). Some static setup calls store their argument here, while others hand it straight
 * on to another static holder such as ShardingEngineFactory, ConnectionProvider, DLockImpl or
 * IDUtil. Loading the class subscribes a handler for data-move commit events and mirrors one
 * configuration flag through a callback. Instance defaults come from literals or from JVM system
 * properties, and each property is read once when the single instance is built.
 */
package kd.bos.xdb;

import java.util.function.Supplier;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.cache.global.ShardingSQLCache;
import kd.bos.xdb.cache.global.ShardingSQLCacheFactory;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.dlock.DLockImpl;
import kd.bos.xdb.engine.ShardingEngineFactory;
import kd.bos.xdb.eventbus.EventBus;
import kd.bos.xdb.ext.KSQLTransfer;
import kd.bos.xdb.id.IDGenner;
import kd.bos.xdb.id.IDUtil;
import kd.bos.xdb.sharding.config.ShardingConfigProvider;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEvent;
import kd.bos.xdb.sharding.sql.dml.update.ShardingDataMoveCommittedEventHandler;
import kd.bos.xdb.sharding.strategy.cache.ShardingStrategyCacheCleaner;
import kd.bos.xdb.tablemanager.DefaultTableManagerFactory;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableManagerFactory;

/**
 * xdb config.
 *
 */
public class XDBConfig {

    /**
     * The only instance, built during class initialization, so its system-property-based fields
     * are fixed at that moment and later property changes are not seen.
     */
    private static final XDBConfig instance = new XDBConfig();
    /**
     * Starts as a default factory so getTableManager works even if setup is never called; setup
     * replaces it only with a non-null argument.
     */
    private static TableManagerFactory tmf = new DefaultTableManagerFactory();//分表规则配置
    private static Supplier<XDBExternal> xdbExternalSupplier;

    /**
     * This initializer runs before the static block below because static initializers execute in
     * textual order, so the observer callback's writes are not overwritten by this reset to false.
     */
    private static boolean paramWithKSQLTimePattern = false;  //统一金蝶SQL 和 伪共享表的值转换参数

    static {
        // Boolean.getBoolean is true only when the system property holds "true" ignoring case, so
        // event wiring is skipped just in that case.
        if (!Boolean.getBoolean("xdb.env.unittest")) {
            String channel = "sharding-data-move"; //频道名称
            // The handler is subscribed before the channel is started so that no event on the
            // channel arrives without a registered handler.
            EventBus.subscribe(channel, ShardingDataMoveCommittedEvent.class, new ShardingDataMoveCommittedEventHandler()); //subscribe
            EventBus.startService(channel);//调用开启方法
            ShardingStrategyCacheCleaner.initEventBus();
        }
        boolean paramWithKSQLTimePattern_default = false;
        // The callback assigns each delivered value to the static field, which
        // isParamWithKSQLTimePattern then returns without reading configuration again.
        ConfigurationUtil.observeBoolean(XDBConstant.XDB_PARAM_WITH_KSQL_TIME_PATTERN, paramWithKSQLTimePattern_default,
                value -> paramWithKSQLTimePattern = value);
    }

    /**
     * Each caller receives the same object, so a setter called anywhere changes the value for all
     * callers.
     */
    public static XDBConfig get() {
        return instance;
    }

    /**
     * setup for xdb.
     *
     * @param tmf           TableManagerFactory
     * @param ssf           ShardingSQLCacheFactory
     * @param scp           分表配置 ShardingConfigProvider
     * @param dsp           ConnectionProvider
     * @param xdbExternalSupplier 外部依赖
     */
    public static void setup(TableManagerFactory tmf, ShardingSQLCacheFactory ssf,
            ShardingConfigProvider scp, ConnectionProvider dsp,
            Supplier<XDBExternal> xdbExternalSupplier) {
        // Null arguments for the table manager factory, the external supplier and the connection
        // provider keep whatever was installed before. The sharding cache factory and config
        // provider are always passed on, whatever their value.
        if (tmf != null) {
            XDBConfig.tmf = tmf;
        }
        if (xdbExternalSupplier != null) {
            XDBConfig.xdbExternalSupplier = xdbExternalSupplier;
        }
        ShardingEngineFactory.setup(ssf, scp);
        if (dsp != null) {
            ConnectionProvider.set(dsp);
        }
    }

    public static void setupDLock(final DLock dlock) {
        DLockImpl.setupDLock(dlock);
    }

    public static void setupIDGenner(IDGenner genner) {
        IDUtil.setIDGenner(genner);
    }

    private static Supplier<Boolean> xdbEnableSupplier;

    public static void setupXDBEnable(Supplier<Boolean> xdbEnableSupplier) {
        XDBConfig.xdbEnableSupplier = xdbEnableSupplier;
    }

    public static TableManager getTableManager() {
        return tmf.getTableManager();
    }

    public static ShardingSQLCache getShardingSQLCache() {
        return ShardingEngineFactory.getShardingSQLCache();
    }

    public static ShardingConfigProvider getShardingConfigProvider() {
        return ShardingEngineFactory.getShardingConfigProvider();
    }

    public static ConnectionProvider getConnectionProvider() throws Exception {
        return ConnectionProvider.get();
    }

    static Supplier<XDBExternal> getXDBExternalSupplier() {
        return xdbExternalSupplier;
    }

    /**
     * check whether xdb is enabled at current environment.
     *
     * @return true if it is enabled, false otherwise
     */
    public static boolean isXDBEnabled() {
        // Returns false until setupXDBEnable installs a supplier; after that the supplier is asked
        // on every call, so the answer can change at runtime.
        return xdbEnableSupplier != null && xdbEnableSupplier.get();
    }

    private int queryTimeoutSeconds = 300;
    private int queryFetchSize = 1000;
    /**
     * Four threads per processor, kept between 8 and 64: 1 core gives 4, raised to 8; 4 cores give
     * 16; 32 cores give 128, capped at 64.
     */
    private int parallelSize = Math.min(64, Math.max(8, Runtime.getRuntime().availableProcessors() * 4));
    private boolean enableParallelExecute = true;
    private boolean ignoreUnsupportedStatement = true;
    private boolean useKSQL = false;
    // rs fetchsize
    private int fetchSize = -1;
    // KSQL 转换器
    private KSQLTransfer KSqlTransfer;

    private boolean devMode = false;
    private boolean pkSeg = false;
    private int modMax = 10000;

    private boolean enableSharding = false; //是否启用SHARDING
    private boolean shardingSameGroupTable = true;
    private boolean enableLogShardingSQL = true; //是否记录分表SQL
    private boolean enableLogNoShardingSQL = true; //是否记录不分表SQL
    private boolean enableLogStat = true; //是否记录统计日志
    private boolean spaceAsEmptyString = false;//空格字符是否当空串处理
    private boolean mixSharding = Boolean.parseBoolean(System.getProperty(XDBConstant.XDB_MIXSHARDING, "true"));//允许混合查询伪共享、组共享、单表

    /**
     * Integer.parseInt throws on a non-numeric property value, which would make construction of
     * the shared instance fail during class initialization; the same holds for the other size
     * fields below.
     */
    private int cacheDefaultSize = Integer.parseInt(System.getProperty(XDBConstant.XDB_CACHE_DEFAULT_SIZE, String.valueOf(10240)));
    private int cacheShardingFieldValueSize = Integer.parseInt(System.getProperty(XDBConstant.XDB_CACHE_SHARDINGFIELDVALUE_SIZE, String.valueOf(10240)));
    private int cachePKSize = Integer.parseInt(System.getProperty(XDBConstant.XDB_CACHE_PK_SIZE, String.valueOf(10240)));
    /**
     * The default is 1024 * 1024 = 1048576.
     */
    private int cacheSqlMaxLength = Integer.parseInt(System.getProperty(XDBConstant.XDB_CACHE_SQL_MAX_LENGTH, String.valueOf(1024 * 1024)));
    private int cacheSqlSize = Integer.parseInt(System.getProperty(XDBConstant.XDB_CACHE_SQL_SIZE, String.valueOf(10240)));

    private int queryIndexBatchSize = Integer.parseInt(System.getProperty(XDBConstant.XDB_QUERY_INDEX_BATCHSIZE, String.valueOf(2000)));

    public int getQueryTimeoutSeconds() {
        return queryTimeoutSeconds;
    }

    public void setQueryTimeoutSeconds(int queryTimeoutSeconds) {
        this.queryTimeoutSeconds = queryTimeoutSeconds;
    }

    public int getQueryFetchSize() {
        return queryFetchSize;
    }

    public void setQueryFetchSize(int queryFetchSize) {
        this.queryFetchSize = queryFetchSize;
    }

    public boolean isEnableParallelExecute() {
        return enableParallelExecute;
    }

    public void setEnableParallelExecute(boolean enableParallelExecute) {
        this.enableParallelExecute = enableParallelExecute;
    }

    public KSQLTransfer getKSqlTransfer() {
        return KSqlTransfer;
    }

    public void setKSqlTransfer(KSQLTransfer KSqlTransfer) {
        this.KSqlTransfer = KSqlTransfer;
    }

    public boolean isUseKSQL() {
        return useKSQL;
    }

    public void setUseKSQL(boolean useKSQL) {
        this.useKSQL = useKSQL;
    }

    /**
     * Kept only for callers: always reports false, and the matching setter ignores its argument.
     */
    @Deprecated
    public boolean isEnableLogOriginalSQL() {
        return false;
    }

    @Deprecated
    public void setEnableLogOriginalSQL(boolean enableLogOriginalSQL) {
    }

    public boolean isEnableLogShardingSQL() {
        return enableLogShardingSQL;
    }

    public void setEnableLogShardingSQL(boolean enableLogShardingSQL) {
        this.enableLogShardingSQL = enableLogShardingSQL;
    }

    public boolean isEnableLogNoShardingSQL() {
        return enableLogNoShardingSQL;
    }

    public void setEnableLogNoShardingSQL(boolean enableLogNoShardingSQL) {
        this.enableLogNoShardingSQL = enableLogNoShardingSQL;
    }

    public boolean isIgnoreUnsupportedStatement() {
        return ignoreUnsupportedStatement;
    }

    public void setIgnoreUnsupportedStatement(boolean ignoreUnsupportedStatement) {
        this.ignoreUnsupportedStatement = ignoreUnsupportedStatement;
    }

    public boolean isEnableSharding() {
        return enableSharding;
    }

    public void setEnableSharding(boolean enableSharding) {
        this.enableSharding = enableSharding;
    }

    public boolean isEnableLogStat() {
        return enableLogStat;
    }

    public void setEnableLogStat(boolean enableLogStat) {
        this.enableLogStat = enableLogStat;
    }

    public int getParallelSize() {
        return parallelSize;
    }

    public void setParallelSize(int parallelSize) {
        this.parallelSize = parallelSize;
    }

    public int getFetchSize() {
        return fetchSize;
    }

    public void setFetchSize(int fetchSize) {
        this.fetchSize = fetchSize;
    }

    public boolean isSpaceAsEmptyString() {
        return spaceAsEmptyString;
    }

    public void setSpaceAsEmptyString(boolean spaceAsEmptyString) {
        this.spaceAsEmptyString = spaceAsEmptyString;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public int getModMax() {
        return modMax;
    }

    public void setModMax(int modMax) {
        this.modMax = modMax;
    }

    public boolean isPkSeg() {
        return pkSeg;
    }

    public void setPkSeg(boolean pkSeg) {
        this.pkSeg = pkSeg;
    }

    public int getCacheSqlMaxLength() {
        return cacheSqlMaxLength;
    }

    public int getCacheSqlSize() {
        return cacheSqlSize;
    }

    public int getCacheDefaultSize() {
        return cacheDefaultSize;
    }

    public int getCachePKSize() {
        return cachePKSize;
    }

    public int getCacheShardingFieldValueSize() {
        return cacheShardingFieldValueSize;
    }

    public boolean isShardingSameGroupTable() {
        return shardingSameGroupTable;
    }

    public void setShardingSameGroupTable(boolean shardingSameGroupTable) {
        this.shardingSameGroupTable = shardingSameGroupTable;
    }

    public boolean isMixSharding() {
        return mixSharding;
    }

    public void setMixSharding(boolean mixSharding) {
        this.mixSharding = mixSharding;
    }

    /**
     * Static, unlike the other getters, because the value is the one last delivered by the
     * configuration observer set up when the class loads.
     */
    public static boolean isParamWithKSQLTimePattern() {
        return paramWithKSQLTimePattern;
    }

    public int getQueryIndexBatchSize() {
        return queryIndexBatchSize;
    }
}
