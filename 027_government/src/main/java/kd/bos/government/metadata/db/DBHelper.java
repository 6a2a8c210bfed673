/*
 * Finds the monitor database settings and turns them into JDBC connections and dialect SQL.
 * getDbConfig looks first in a ZooKeeper node under this cluster's root, then asks the MC data
 * service, decoding the password and test-connecting each candidate. A working ZooKeeper config is
 * cached in dbConfigMap after the monitor tables are initialised, and a working MC config is
 * written back to ZooKeeper. Each test records its result in the isDBConfigured system property,
 * which dbIsConfigured reads before falling back to getDbConfig.
 */
package kd.bos.government.metadata.db;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.DBType;
import kd.bos.dc.utils.MCApiUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.government.Constant;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

/**
 * t_monitor_api_metadata配置获取 和 DBType判断
 */
public class DBHelper {

    private static final Log logger = LogFactory.getLog(DBHelper.class);
    private static final int TIMEOUT_DEFAULT = 3000;
    //dbConfig缓存的key
    private static final String DB_CONFIG = "dbConfig";
    /**
     * Holds at most the one DB_CONFIG entry, and only the ZooKeeper branch of getDbConfig fills
     * it.
     */
    private static Map<String, DBConfig> dbConfigMap = new ConcurrentHashMap<>(1);

    public static boolean dbIsConfigured() {
        try {
            String isConfigured = System.getProperty(Constant.MONITOR_DB_IS_CONFIGURED);
            // When the property is unset, getDbConfig runs and its connection test sets the
            // property. A returned config that failed the test leaves "false", which the second
            // check catches.
            if (isConfigured == null) {
                if (getDbConfig() == null || "false".equals(System.getProperty(Constant.MONITOR_DB_IS_CONFIGURED))) {
                    return false;
                } else {
                    System.setProperty(Constant.MONITOR_DB_IS_CONFIGURED, "true");
                    return true;
                }
            } else {
                // Boolean.getBoolean is true only for the value "true", ignoring case. Any other
                // set value gives false without trying the lookup again.
                return Boolean.getBoolean(Constant.MONITOR_DB_IS_CONFIGURED);
            }
        } catch (Exception e) {
            // Any exception from the lookup, such as a ZooKeeper or MC failure, counts as not
            // configured.
            return false;
        }
    }

    public static DBConfig getDbConfig() throws Exception {
        // A cached config skips both ZooKeeper and MC.
        DBConfig dbConfigInfo = dbConfigMap.get(DB_CONFIG);
        if (dbConfigInfo != null) {
            return dbConfigInfo;
        }
        String jsonDbConfig = null;
        String hosts = System.getProperty("configUrl");
        String path = getRootPath();
        CuratorFramework client = ZKFactory.getZKClient(hosts);

        try {
            Stat exists = client.checkExists().forPath(path);
            if (exists != null) {
                //zookeeper 存在 dbConfig
                jsonDbConfig = new String(client.getData().forPath(path), StandardCharsets.UTF_8);
                dbConfigInfo = JSONUtils.cast(jsonDbConfig, DBConfig.class, true);
                dbConfigInfo.setPassword(Encrypters.decode(dbConfigInfo.getPassword()));
                // A config that fails the test is returned uncached and without table setup, so
                // each later call reads ZooKeeper and tests again. The MC fallback is also skipped
                // here, because dbConfigInfo is not null.
                if (!testConnection(dbConfigInfo)) {
                    //zookeeper 存在的dbConfig配置不可用，直接返回，不缓存
                    return dbConfigInfo;
                }
                // the monitor tables before the config's first use
                TableInit.initMonitorTable(dbConfigInfo);
                dbConfigMap.put(DB_CONFIG, dbConfigInfo);
            }
        } catch (Exception e) {
            // Any ZooKeeper, parse or decode error falls through to the MC lookup below.
            dbConfigInfo = null;
            logger.warn("MonitorDbManager getDbConfig from zk exception", e);
        }

        //zookeeper 不存在dbConfig配置，就去MC配置获取
        if (dbConfigInfo == null) {
            Map<String, Object> map = new HashMap<>(3);
            // The MC lookup uses the cluster name and, as its key, the same path that names the
            // ZooKeeper node.
            map.put("DCID", Instance.getClusterName());
            map.put("key", Constant.MONITOR_DB_CONFIG_ZK_PATH);
            try {
                jsonDbConfig = (String) MCApiUtil.getMCAPIInfo(Constant.MC_API_GET_MC_DATA, true, null, map);
                if (jsonDbConfig != null) {
                    dbConfigInfo = JSONUtils.cast(jsonDbConfig, DBConfig.class, true);
                    dbConfigInfo.setPassword(Encrypters.decode(dbConfigInfo.getPassword()));
                    // An MC config that fails its test is returned without being written to
                    // ZooKeeper.
                    if (!testConnection(dbConfigInfo)) {
                        //MC 存在的dbConfig配置不可用，直接返回
                        return dbConfigInfo;
                    }
                }
            } catch (Exception e) {
                dbConfigInfo = null;
                if (e instanceof KDException) {
                    // Error code "626" is not logged; any other KDException is logged with its
                    // args.
                    if (!"626".equals(((KDException) e).getErrorCode().getCode())) {
                        logger.error("The MonitorDbManager.getDbConfig query db error,errorMessage:" + ((KDException) e).getArgs(), e);
                    }

                } else {
                    logger.error("The MCReporter.saveMonitorDbConfig query db error,errorMessage:" + e.getMessage(), e);
                }
            }
            //如果dbConfigInfo不为空，说明dbConfig是可使用的，需要把jsonDbConfig放到zk
            if (dbConfigInfo != null) {
                // Exceptions here are not caught and reach the caller. An existing node is
                // overwritten. The MC result is stored in ZooKeeper but not in dbConfigMap, so the
                // next call reads it back from ZooKeeper, tests it again and caches it there.
                Stat exists = client.checkExists().forPath(path);
                if (exists == null) {
                    // Parent nodes are created as needed, and the node persists beyond this
                    // session with an open ACL.
                    client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE).forPath(path, jsonDbConfig.getBytes(StandardCharsets.UTF_8));
                } else {
                    client.setData().forPath(path, jsonDbConfig.getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        // Null here means neither source gave a config.
        return dbConfigInfo;
    }

    /**
     * Returns dialect SQL listing the table's primary-key columns. Oracle, DM and SQLServer
     * upper-case the name, PostgreSQL and MySQL (whose tables KSQL makes in lower case) lower-case it;
     * other types throw.
     */
    public static String getPrimaryKeysQuerySql(DBType dbType, String tableName) {
        String queryPrimaryKeysSql = null;
        if (DBType.Oracle == dbType || DBType.DM == dbType) {
            // tableName goes between single quotes as it is, so it must be a plain table name.
            // Oracle and DM rows come back in key position order, while the SQL Server query below
            // has no order by.
            queryPrimaryKeysSql = "/*dialect*/select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='P' and col.table_name = '" + tableName.toUpperCase() + "' order by position";
        } else if (DBType.MySQL == dbType) {
            queryPrimaryKeysSql = "/*dialect*/select column_name from information_schema.key_column_usage where table_name = '" + tableName.toLowerCase() + "' and TABLE_SCHEMA = schema() and constraint_name= 'PRIMARY'";
        } else if (DBType.PostgreSQL == dbType) {
            queryPrimaryKeysSql = "/*dialect*/select kcu.column_name as key_column from information_schema.table_constraints tco join information_schema.key_column_usage kcu on kcu.constraint_name = tco.constraint_name and kcu.constraint_schema = tco.constraint_schema and kcu.constraint_name = tco.constraint_name where tco.constraint_type = 'PRIMARY KEY' and kcu.table_name = '" + tableName.toLowerCase() + "' order by kcu.ordinal_position";
        } else if (DBType.SQLServer == dbType) {
            queryPrimaryKeysSql = "/*dialect*/select c.name from sysindexes i join sysindexkeys k on i.id = k.id and i.indid = k.indid join sysobjects o on i.id = o.id join syscolumns c on i.id=c.id and k.colid = c.colid where o.xtype = 'U' and exists(select 1 from sysobjects where xtype = 'PK' and name = i.name) and o.name= '" + tableName.toUpperCase() + "'";
        } else {
            throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
        }
        return queryPrimaryKeysSql;
    }


    private static boolean testConnection(DBConfig dbConfigInfo) {
        // Opening the connection is the whole test; try-with-resources closes it at once.
        try (Connection connection = getDBConnection(dbConfigInfo)) {
            // 仅测试连接是否可用
        } catch (Exception e) {
            // As a side effect the outcome is written to isDBConfigured, which dbIsConfigured
            // reads later, so a failed test after a success sets it back to false.
            System.setProperty(Constant.MONITOR_DB_IS_CONFIGURED, "false");
            return false;
        }
        System.setProperty(Constant.MONITOR_DB_IS_CONFIGURED, "true");
        return true;
    }

    private static String getRootPath() {
        String hosts = System.getProperty("configUrl");
        String root = ZKFactory.getZkRootPath(hosts);
        // No separator is added between the parts: root + cluster name +
        // "/runtime/monitor/config/dbConfig".
        return root + Instance.getClusterName() + Constant.MONITOR_DB_CONFIG_ZK_PATH;
    }

    public static Connection getDBConnection(DBConfig dbConfig) throws Exception {
        Properties prop = getDBProperties(dbConfig);
        // All three timeout keys get TIMEOUT_DEFAULT (3000) and reach the driver in the same
        // Properties object as the URL and credentials.
        prop.setProperty("connectTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("socketTimeout", String.valueOf(TIMEOUT_DEFAULT));
        prop.setProperty("initialTimeout", String.valueOf(TIMEOUT_DEFAULT));

        // The driver class is loaded and instantiated by reflection and called directly, so it
        // must be on the classpath but need not be registered with DriverManager.
        Driver driver = ((Driver) Class.forName(prop.getProperty("driverClassName")).newInstance());
        return driver.connect(prop.getProperty("url"), prop);
    }

    private static Properties getDBProperties(DBConfig dbConfig) {
        Properties prop = new Properties();
        prop.setProperty("driverClassName", getDriver(dbConfig.getEnumDbType()));
        prop.setProperty("url", getURL(dbConfig.getEnumDbType(), dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDbName()));
        prop.setProperty("user", dbConfig.getUserName());
        prop.setProperty("password", dbConfig.getPassword());
        // Every type except Oracle also gets the database name as a separate property.
        if (DBType.Oracle != dbConfig.getEnumDbType()) {
            prop.setProperty("database", dbConfig.getDbName());
        }
        return prop;
    }

    private static String getDriver(DBType dbType) {
        String driver;
        switch (dbType) {
            case MySQL:
                driver = "com.mysql.cj.jdbc.Driver";
                break;
            case Oracle:
                driver = "oracle.jdbc.driver.OracleDriver";
                break;
            case SQLServer:
                driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
                break;
            case PostgreSQL:
                driver = "org.postgresql.Driver";
                break;
            case DM:
                driver = "dm.jdbc.driver.DmDriver";
                break;
            // Types not listed fall back to the MySQL driver, matching the default in getURL.
            default:
                driver = "com.mysql.cj.jdbc.Driver";
                break;
        }
        return driver;
    }

    private static String getURL(DBType dbType, String ip, int port, String instance) {
        if (StringUtils.isEmpty(instance)) {
            instance = "";
        }
        String url;
        switch (dbType) {
            case MySQL:
                url = "jdbc:mysql://" + ip + ":" + port + "/" + instance;
                break;
            case Oracle:
                url = "jdbc:oracle:thin:@" + ip + ":" + port + "/" + instance;
                break;
            case SQLServer:
                url = "jdbc:sqlserver://" + ip + ":" + port + ";DatabaseName=" + instance;
                break;
            case PostgreSQL:
                url = "jdbc:postgresql://" + ip + ":" + port + "/" + instance;
                break;
            case DM:
                url = "jdbc:dm://" + ip + ":" + port + "/" + instance;
                break;
            default:
                url = "jdbc:mysql://" + ip + ":" + port + "/" + instance;
                break;
        }
        return url;
    }

    public static void clearCache() {
        // Only the cached config is dropped. The isDBConfigured property keeps its value, so
        // dbIsConfigured does not look again until that property is cleared.
        dbConfigMap.clear();
    }


}
