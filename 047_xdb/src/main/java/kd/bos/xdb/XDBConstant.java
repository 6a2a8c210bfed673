/*
 * Names configuration keys for the sharding database layer as string constants, which are
 * implicitly public static final because they are declared in an interface. XDBConfig passes some
 * of them to System.getProperty, for the mixed-sharding switch, cache sizes and index query batch
 * size, and one to ConfigurationUtil.observeBoolean. Most entries are dotted keys under the "xdb."
 * prefix. XDB_PROJECT_NAME is a name value rather than a key.
 */
package kd.bos.xdb;

/**
 * XDB Constant.
 *
 */
public interface XDBConstant {

    String XDB_ENABLE = "xdb.enable";
    /**
     * Read by XDBConfig through System.getProperty with a default of "true", so mixed sharding
     * stays allowed unless this property is set to something else.
     */
    String XDB_MIXSHARDING = "xdb.mixSharding";
    String XDB_SHARDINGSAMEGROUPTABLE = "xdb.shardingSameGroupTable";
    String XDB_ENABLE_ACCOUNTIDS = "xdb.enable.accountids";

    String XDB_DEVMODE = "xdb.devmode";//开发模式
    String XDB_DEVMODE_RUNALONE = "xdb.devmode.runAlone";//开发模式加载轻量级tableManager
    String XDB_PKSEG = "xdb.pkseg";
    String XDB_MOD_MAX = "xdb.mod.max";

    String XDB_LOG_SHARDING = "xdb.log.sharding";
    String XDB_LOG_NOSHARDING = "xdb.log.nosharding";
    @Deprecated
    String XDB_LOG_ORIGINAL = "xdb.log.original";
    String XDB_LOG_STAT = "xdb.log.stat";

    String XDB_EXECUTOR_PARALLEL_QUERY_SIZE = "xdb.executor.parallel_query_size";

    /**
     * 分表迁移任务配置。
     */
    String XDB_MVTASK_RUNNING_APPID = "xdb.mvtask.running.appid";
    /**
     * Keys for moving data between shards: thread counts, parallel switch, interval, backup and
     * item selection.
     */
    String XDB_SHARDINGMOVING_THREADS = "xdb.shardingmoving.threads";
    String XDB_SHARDINGMOVING_PARALLEL_ENABLE = "xdb.shardingmoving.parallel.enable";
    String XDB_SHARDINGMOVING_PARALLEL_THREADS = "xdb.shardingmoving.parallel.threads";
    String XDB_SHARDINGMOVING_ENABLE = "xdb.shardingmoving.enable";
    String XDB_SHARDINGMOVING_INTERVAL = "xdb.shardingmoving.interval";
    String XDB_SHARDINGMOVING_BACKUP_ENABLE = "xdb.shardingmoving.backup.enable";
    String XDB_SHARDINGMOVING_ITEMS = "xdb.shardingmoving.items";
    String XDB_SHARDINGMOVING_DISABLE_QUICK = "xdb.shardingmoving.disable.quick";

    /**
     * Read through System.getProperty when the shared XDBConfig instance is built, so changing
     * these properties afterwards has no effect on it.
     */
    String XDB_CACHE_SQL_MAX_LENGTH = "xdb.cache.sql.maxLength";
    String XDB_CACHE_DEFAULT_SIZE = "xdb.cache.default.size";
    String XDB_CACHE_SQL_SIZE = "xdb.cache.sql.size";
    String XDB_CACHE_SHARDINGFIELDVALUE_SIZE = "xdb.cache.shardingfieldvalue.size";
    String XDB_CACHE_PK_SIZE = "xdb.cache.pk.size";

    String XDB_QUERY_INDEX_BATCHSIZE = "xdb.query.index.batchsize";

    /**
     * 统一金蝶SQL控制开关
     */
    String XDB_PARAM_WITH_KSQL_TIME_PATTERN = "xdb.param.withKSQLTimePattern";

    String XDB_DLOCK_TYPE = "xdb.dlock.type";

    /**
     * 工程名
     */
    String XDB_PROJECT_NAME = "bos-xdb";

    /**
     * 分表管理中间件相关配置参数
     */
    String XDB_MANAGER_CHECK_DUPLICATE="xdb.manager.check.duplicate";

    String XDB_MANAGER_MOVING_LOG="xdb.manager.moving.log";

    String XDB_MANAGER_QUERY_PAGESIZE="xdb.manager.query.pagesize";

    String XDB_MANAGER_INSERT_PAGESIZE="xdb.manager.insert.pagesize";

    String XDB_MANAGER_DELETE_PAGESIZE="xdb.manager.delete.pagesize";
}
