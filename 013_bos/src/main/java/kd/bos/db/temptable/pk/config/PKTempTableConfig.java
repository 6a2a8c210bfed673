/*
 * Holds the settings for primary-key temp tables and their cleaners. Values read from JVM system
 * properties, such as the registry type, string lengths, pool sizes and MySQL charset, are fixed
 * at class load. The remaining settings start from the field defaults and are registered with
 * ConfigurationUtil observers whose lambdas overwrite the static fields, and the getters return
 * those fields. A few getters clamp or combine values, and two delegate to the config class of the
 * same name in kd.bos.db.pktemptable.config.
 */
package kd.bos.db.temptable.pk.config;

import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.util.ConfigurationUtil;

public final class PKTempTableConfig {
	
	/**
	 * Only the exact property value "zookeeper" selects the ZooKeeper registry; an absent or any
	 * other value selects the database registry, and because it is not observed, changing it needs
	 * a restart.
	 */
	private static final PKTempTableRegistry.RegistryType registryType;
	
	/**
	 * These defaults are also passed to the observers in the static block as the starting values
	 * of the dynamic settings.
	 */
	private static boolean nopool = false;
	private static boolean tempWithIndex = true;
	private static int clearIntervalMinute = 30;
	private static int clearSetartupDelayMiniute = 1;
	private static int timeoutMinute = 120;
	private static boolean mysqlUseMemoryEngine = true;
	private static boolean mysqlUseLoadInfile = true;
	private static boolean sqlServerUseBulk = false;
	private static int heartbeatMinute = 40;
	private static int timeoutCycleInterval = 3;
	private static boolean clearOldDBRegistryInstance = false;
	private static boolean testOnBorrow = false;
	private static boolean clearLeakTable = false;

	/**
	 * Parsed once at class load; a property that is not a valid integer makes Integer.parseInt
	 * throw, which fails initialization of the whole class.
	 */
	private static final int BIG_STRING_LENGTH = Integer
			.parseInt(System.getProperty("db.pktemp.big_string_length", "80"));
	private static final int PK_STRING_LENGTH = Integer
			.parseInt(System.getProperty("db.pktemp.pk_string_length", "40"));
	private static final int RELEASE_THREAD = Integer
			.parseInt(System.getProperty("db.pktemp.release_thread", "3"));

	private static final int MAX_TOTAL = Integer
			.parseInt(System.getProperty("db.pktemp.pool.maxTotal", "200"));
	private static final int MAX_IDLE = Integer.parseInt(System.getProperty("db.pktemp.pool.maxIdle", "20"));
	private static final int MIN_IDLE = Integer.parseInt(System.getProperty("db.pktemp.pool.minIdle", "4"));
	private static final int MAX_WAIT = Integer.parseInt(System.getProperty("db.pktemp.pool.maxWait", "30000"));

	private static final boolean MYSQL_USE_DB_DEFAULT_CHARSET = Boolean
			.parseBoolean(System.getProperty("db.pktemp.mysql_use_db_default_charset", "true"));
	private static final String MYSQL_TABLE_CHARSET = System.getProperty("db.pktemp.mysql_table_charset", "utf8mb4");
	private static final String MYSQL_TABLE_COLLATE = System.getProperty("db.pktemp.mysql_table_collate",
			"utf8mb4_unicode_ci");
	public static final String DLOCK_KEY_CLEAR_SERVICE = "/db/pktemptable/clear_service/";
	/**
	 * Prefix for the leak-cleaning lock; the account id is appended, giving one lock per account.
	 */
	public static final String DLOCK_KEY_LEAK_CLEAR_SERVICE = "/db/pktemptable/leak_clear_service/";
	public static final String DLOCK_KEY_INIT_INSTANCE_SUFFIX = "/db/pktemptable/init_instance_suffix/";

	static {
		registryType = "zookeeper".equals(System.getProperty("db.pktemp.registry")) ? PKTempTableRegistry.RegistryType.zookeeper : PKTempTableRegistry.RegistryType.db;
		
		// Each observe call registers a key, its current default and a lambda that writes the new
		// value into the matching static field.
		ConfigurationUtil.observeBoolean("db.pktemp.nopool", nopool, v -> nopool = v);
		ConfigurationUtil.observeBoolean("db.pktemp.withindex", tempWithIndex, v -> tempWithIndex = v);
		ConfigurationUtil.observeInteger("db.pktemp.clearservice.startup_delay_minute", clearSetartupDelayMiniute,
				v -> clearSetartupDelayMiniute = v);
		ConfigurationUtil.observeInteger("db.pktemp.clearservice.interval_minute", clearIntervalMinute,
				v -> clearIntervalMinute = v);
		ConfigurationUtil.observeInteger("db.pktemp.timeout_minute", timeoutMinute, v -> timeoutMinute = v);
		ConfigurationUtil.observeBoolean("db.pktemp.mysql_use_memory_engine", mysqlUseMemoryEngine,
				v -> mysqlUseMemoryEngine = v);
		ConfigurationUtil.observeBoolean("db.pktemp.mysql_use_load_infile", mysqlUseLoadInfile,
				v -> mysqlUseLoadInfile = v);
		ConfigurationUtil.observeBoolean("db.pktemp.sql_server_use_bulk", sqlServerUseBulk, v -> sqlServerUseBulk = v);
		ConfigurationUtil.observeInteger("db.pktemp.heartbeat_minute", heartbeatMinute, v -> heartbeatMinute = v);
		ConfigurationUtil.observeInteger("db.pktemp.timeout_cycle_interval", timeoutCycleInterval,
				v -> timeoutCycleInterval = v);
		ConfigurationUtil.observeBoolean("db.pktemp.clear_old_db_registry_instance", clearOldDBRegistryInstance,
				v -> clearOldDBRegistryInstance = v);
		ConfigurationUtil.observeBoolean("db.pktemp.test_on_borrow", testOnBorrow, v -> testOnBorrow = v);
		ConfigurationUtil.observeBoolean("db.pktemp.clear_leak_table", clearLeakTable, v -> clearLeakTable = v);
	}
	
	public static PKTempTableRegistry.RegistryType getRegistryType() {
		return registryType;
	}

	public static boolean isNoPool() {
		return nopool;
	}

	public static boolean isTempWithIndex() {
		return tempWithIndex;
	}

	public static int getClearIntervalMinute() {
		// A zero or negative interval is reset to 30 and stored back; for example, a configured 0
		// returns 30 and stays 30 until the observer writes a new value.
		if(clearIntervalMinute <= 0) {
			clearIntervalMinute = 30;
		}
		return clearIntervalMinute;
	}

	public static int getClearStartupDelayMinute() {
		return clearSetartupDelayMiniute;
	}

	public static int getTimeoutMinute() {
		return timeoutMinute;
	}

	public static boolean isMySQLUseMemoryEngine() {
		return mysqlUseMemoryEngine;
	}

	public static boolean isMySQLUseLoadInfile() {
		// Returns true only when the data source URLs allow local infile and the flag is on; if
		// either is false, it is disabled.
		return DataSourceURLs.isAllowLoadLocalInfile() && mysqlUseLoadInfile;
	}

	public static int getBigStringLength() {
		return BIG_STRING_LENGTH;
	}

	public static int getReleaseThread() {
		return RELEASE_THREAD;
	}

	public static int getPoolMaxTotal() {
		return MAX_TOTAL;
	}

	public static int getPoolMaxIdle() {
		return MAX_IDLE;
	}

	public static int getPoolMinIdle() {
		return MIN_IDLE;
	}

	public static int getPoolMaxWait() {
		return MAX_WAIT;
	}

	public static int getHeartbeatMinute() {
		// The heartbeat thread reads this every cycle and multiplies it by 60,000 to get
		// milliseconds.
		return heartbeatMinute;
	}

	public static int getTimeoutCycleInterval() {
		return timeoutCycleInterval;
	}

	public static boolean isClearOldDBRegistryInstance() {
		return clearOldDBRegistryInstance;
	}

	public static int getLogStackThreshold() {
		// Delegates to the other package's config, which holds this value.
		return kd.bos.db.pktemptable.config.PKTempTableConfig.getLogStackThreshold();
	}

	public static boolean isSqlServerUseBulk() {
		return sqlServerUseBulk;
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

	public static boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	public static int getPkStringLength() {
		// 主键长度最小为32
		if (PK_STRING_LENGTH < 32) {
			return 32;
		}
		return PK_STRING_LENGTH;
	}

	public static boolean isDmEnableTableVariable() {
		return kd.bos.db.pktemptable.config.PKTempTableConfig.isDmEnableTableVariable();
	}

	public static boolean isClearLeakTable() {
		// Checked at the start of each leak-clearing pass; when it is false, the pass does
		// nothing.
		return clearLeakTable;
	}

}
