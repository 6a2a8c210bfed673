/*
 * Holds settings for primary-key temporary tables as static state read through static getters.
 * Values come from two sources. System properties are parsed once at class load into final fields
 * such as thread counts, string lengths, table counts, timeouts and MySQL charset. Configuration
 * keys observed in the static initializer have callbacks that overwrite mutable static fields at
 * runtime. A few getters adjust or combine raw values, flooring lengths, replacing non-positive
 * timeouts, or requiring another setting, so callers should use getters rather than assume the
 * property values.
 */
package kd.bos.db.pktemptable.config;

import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.pktemptable.metric.PKTempTableMetrics;
import kd.bos.util.ConfigurationUtil;

/**
 * 封装分表主键存储的相关配置.
 * 
 *
 */
public final class PKTempTableConfig {

    /**
     * The constructor is private, so this is the only instance; all getters are static and do not
     * need it.
     */
    public static final PKTempTableConfig INSTANCE = new PKTempTableConfig();
    /**
     * 单库存储主键的生产者线程数量.
     */
    private static final int PRODUCE_THREAD_COUNT
        = Integer.parseInt(System.getProperty("db.temptable.produce_thread_count", "4"));
    /**
     * 单库存储主键的消费者线程数量.
     */
    private static final int REUSE_THREAD_COUNT
        = Integer.parseInt(System.getProperty("db.temptable.reuse_thread_count", "3"));

    /**
     * 数据库中分表通用的主键字符字段大小. 默认80
     */
    private static final int BIG_STRING_LENGTH
        = Integer.parseInt(System.getProperty("db.temptable.big_string_length", "80"));

    /**
     * 数据库中分表通用的主键字符串字段大小. 默认40
     * 
     * 这个参数，要保证大于等于主键最长的字符串的长度.
     */
    private static final int PK_STRING_LENGTH
        = Integer.parseInt(System.getProperty("db.temptable.pk_string_length", "40"));
    /**
     * 每个临时表，一次使用的超时时间. 默认60分钟
     */
    private static final int TABLE_USE_TIMEOUT_MINUTE
        = Integer.parseInt(System.getProperty("db.temptable.table_use_timeout_minute", "60"));
    /**
     * 通用(保证在<80）主键string临时表，每次使用时的创建数量. 默认5
     */
    private static final int TABLE_SIZE = Integer.parseInt(System.getProperty("db.temptable.table_size", "5"));
    /**
     * 大字段（超过80）的主键string临时表，每次使用时的创建数量. 默认1
     */
    private static final int BIG_STRING_TABLE_SIZE
        = Integer.parseInt(System.getProperty("db.temptable.big_string_table_size", "1"));
    /**
     * 每次使用临时表，最多创建的数量. 默认30
     */
    private static final int MAX_TABLE_SIZE = Integer.parseInt(System.getProperty("db.temptable.max_table_size", "30"));
    /**
     * 使用中的临时表超时时间. 默认240min.
     */
    private static final int TABLE_CLEAR_TIMEOUT_MINUTE
        = Integer.parseInt(System.getProperty("db.temptable.table_clear_timeout_minute", "240"));
    /**
     * 是否进行临时表的复用，默认为不复用
     */
    private static final boolean REUSE = Boolean.getBoolean("db.temptable.reuse");
    /**
     * 是否创建表的时候就添加主键.默认是没有主键，然后插入时候进行数据去重.
     * 这个设置到true的时候，要确保写过去的id是不重复的数组.
     */
    private static final boolean TABLE_CREATE_WITH_PK = Boolean.getBoolean("db.temptable.table_create_with_pk");

    /**
     * 是否开启指标统计.
     */
    private static boolean metric = false;
    /**
     * 是否创建索引.
     */
    private static boolean tempWithIndex = true;
    /**
     * These defaults hold until the observers in the static block deliver values; most observe
     * calls pass the same default.
     */
    private static boolean mysqlUseLoadInfile = true;
    private static boolean mysqlUseMemoryEngine = true;
    private static boolean sqlServerUseBulk = true;
    private static boolean alwaysValid = true;
    private static boolean newVersion = false;
    private static boolean logRunTimeException = false;
    private static boolean txTempTableReuse = false;
    /**
     * Also gates reuse: isTxTempTableReuse is false when this is 0 or less.
     */
    private static int txTempTableMaxSize = 10;
    /**
     * 事务级主键，清理表的阈值.
     */
    private static int txTempTableCleanThreshold = 100000;
    /**
     * Drop and truncate timeouts default to 20 and can be changed at runtime through their
     * observed keys.
     */
    private static int dropTimeoutSecond = 20;
    private static int truncateTimeoutSecond = 20;
    /**
     * 删除临时表的重试超时时间（分钟）.
     */
    private static final int DROP_RETRY_TIMEOUT_MINUTE
        = Integer.parseInt(System.getProperty("db.temptable.drop_retry_timeout_minute", "5"));
    /**
     * mysql中，临时表创建时是否使用数据库默认字符集.
     */
    private static final boolean MYSQL_USE_DB_DEFAULT_CHARSET
        = Boolean.parseBoolean(System.getProperty("db.temptable.mysql_use_db_default_charset", "true"));
    /**
     * mysql中，临时表的默认字符集.
     */
    private static final String MYSQL_TABLE_CHARSET
        = System.getProperty("db.temptable.mysql_table_charset", "utf8mb4");
    /**
     * mysql中，临时表创建时使用的字符集的默认排序.
     */
    private static final String MYSQL_TABLE_COLLATE
        = System.getProperty("db.temptable.mysql_table_collate", "utf8mb4_unicode_ci");
    /**
     * 是否启用达梦表级别变量传参的方式.
     */
    private static boolean dmEnableTableVariable = false;

    static {
        // Each observe call takes a key, a default and a callback; the callback only writes the
        // matching field.
        ConfigurationUtil.observeBoolean("db.temptable.mysql_use_memory_engine", true, (value) -> {
            mysqlUseMemoryEngine = value;
        });
        ConfigurationUtil.observeBoolean("db.temptable.mysql_use_load_infile", true, (value) -> {
            mysqlUseLoadInfile = value;
        });
        ConfigurationUtil.observeBoolean("db.temptable.sql_server_use_bulk", true, (value) -> {
            sqlServerUseBulk = value;
        });
        ConfigurationUtil.observeBoolean("db.temptable.with_index", true, (value) -> {
            tempWithIndex = value;
        });
        ConfigurationUtil.observeBoolean("db.temptable.always_valid", true, (value) -> {
            alwaysValid = value;
        });
        ConfigurationUtil.observeBoolean("db.temptable.new_version", false, (value) -> {
            newVersion = value;
        });
        ConfigurationUtil.observeBoolean("db.temptable.log_runtime_exception", false, (value) -> {
            logRunTimeException = value;
        });
        // Besides storing the flag, the callback switches the default PKTempTableMetrics
        // collector, keeping isMetric and collection in step.
        ConfigurationUtil.observeBoolean("db.temptable.metric", false, (value) -> {
            metric = value;
            PKTempTableMetrics.getDefault().enableMetric(metric);
        });
        ConfigurationUtil.observeBoolean("db.temptable.dm_enable_table_variable", false, (value) -> {
            dmEnableTableVariable = value;
        });
        // Integer observers receive the field's current value as their default, so the initial
        // value is defined once in the field.
        ConfigurationUtil.observeInteger("db.temptable.tx_temptable_maxsize", txTempTableMaxSize, (value) -> {
            txTempTableMaxSize = value;
        });
        ConfigurationUtil.observeInteger("db.temptable.tx_temptable_clean_threshold", txTempTableCleanThreshold,
            (value) -> {
                txTempTableCleanThreshold = value;
            });
        ConfigurationUtil.observeBoolean("db.temptable.tx_temptable_reuse", txTempTableReuse, (value) -> {
            txTempTableReuse = value;
        });
        ConfigurationUtil.observeInteger("db.temptable.drop_timeout_second", dropTimeoutSecond, (value) -> {
            dropTimeoutSecond = value;
        });
        ConfigurationUtil.observeInteger("db.temptable.truncate_timeout_second", truncateTimeoutSecond, (value) -> {
            truncateTimeoutSecond = value;
        });
    }

    /**
     * Private so no instances beyond INSTANCE are created.
     */
    private PKTempTableConfig() {}

    public static int getReuseThreadCount() {
        return REUSE_THREAD_COUNT;
    }

    public static int getProduceThreadCount() {
        return PRODUCE_THREAD_COUNT;
    }

    public static boolean isMysqlUseMemoryEngine() {
        return mysqlUseMemoryEngine;
    }

    public static boolean isMysqlUseLoadInfile() {
        // True only when DataSourceURLs allows local infile and the flag is set; setting the flag
        // alone has no effect otherwise.
        return DataSourceURLs.isAllowLoadLocalInfile() && mysqlUseLoadInfile;
    }

    public static boolean isTempWithIndex() {
        return tempWithIndex;
    }

    public static int getTableSize() {
        return TABLE_SIZE;
    }

    public static int getBigStringLength() {
        return BIG_STRING_LENGTH;
    }

    public static boolean isAlwaysValid() {
        return alwaysValid;
    }

    public static int getTableUseTimeoutMinute() {
        // A non-positive property falls back to 60, e.g. -5 returns 60.
        if (TABLE_USE_TIMEOUT_MINUTE <= 0) {
            return 60;
        }
        return TABLE_USE_TIMEOUT_MINUTE;
    }

    public static boolean isNewVersion() {
        return newVersion;
    }

    public static boolean isLogRunTimeException() {
        return logRunTimeException;
    }

    public static int getTableClearTimeoutMinute() {
        // Unlike the use timeout, this value is returned as parsed with no fallback for zero or
        // negative values.
        return TABLE_CLEAR_TIMEOUT_MINUTE;
    }

    public static boolean isReuse() {
        return REUSE;
    }

    public static int getMaxTableSize() {
        return MAX_TABLE_SIZE;
    }

    public static boolean isMetric() {
        return metric;
    }

    public static int getBigStringTableSize() {
        return BIG_STRING_TABLE_SIZE;
    }

    public static int getLogStackThreshold() {
        // Read from system properties on every call rather than at class load; default 0, and a
        // non-numeric value throws NumberFormatException here.
        return Integer.parseInt(System.getProperty("db.temptable.log_stack_threshold", "0"));
    }

    public static boolean isTableCreateWithPk() {
        return TABLE_CREATE_WITH_PK;
    }

    public static int getTxTempTableMaxSize() {
        return txTempTableMaxSize;
    }

    public static int getTxTempTableCleanThreshold() {
        return txTempTableCleanThreshold;
    }

    public static boolean isSqlServerUseBulk() {
        return sqlServerUseBulk;
    }

    public static boolean isTxTempTableReuse() {
        // Both conditions are required, e.g. reuse enabled with max size 0 returns false.
        return txTempTableReuse && getTxTempTableMaxSize() > 0;
    }

    /**
     * This setter and the next write the same fields as the observers, so a later configuration
     * change overwrites a value set here.
     */
    public static void setMysqlUseLoadInfile(boolean mysqlUseLoadInfile) {
        PKTempTableConfig.mysqlUseLoadInfile = mysqlUseLoadInfile;
    }

    public static void setSqlServerUseBulk(boolean sqlServerUseBulk) {
        PKTempTableConfig.sqlServerUseBulk = sqlServerUseBulk;
    }

    public static int getDropTimeoutSecond() {
        return dropTimeoutSecond;
    }

    public static int getTruncateTimeoutSecond() {
        return truncateTimeoutSecond;
    }

    public static int getDropRetryTimeoutMinute() {
        return DROP_RETRY_TIMEOUT_MINUTE;
    }

    public static boolean isMysqlUseDbDefaultCharset() {
        return MYSQL_USE_DB_DEFAULT_CHARSET;
    }

    public static String getMysqlTableCharset() {
        return MYSQL_TABLE_CHARSET;
    }

    public static String getMysqlTableCollate() {
        return MYSQL_TABLE_COLLATE;
    }

    public static int getPkStringLength() {
        // 主键字符串长度至少为32
        if (PK_STRING_LENGTH < 32) {
            return 32;
        }
        return PK_STRING_LENGTH;
    }

    public static boolean isDmEnableTableVariable() {
        return dmEnableTableVariable;
    }
}
