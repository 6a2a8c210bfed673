/*
 * Creates six monitoring tables in the database described by a DBConfig: API metadata, RPC config,
 * governance config, armor rule, user and role. A distributed lock ensures only one caller does
 * this work at a time. For each table the code runs a KSQL "IF NOT EXISTS ... CREATE TABLE" and
 * then asks DBHelper for a primary-key lookup query. An empty result means the table has no key
 * yet, so the code adds one through P_ALTERPK, plus an index for the first four tables. The method
 * returns false when the lock is held elsewhere and true once all tables are handled; driver or
 * SQL failures surface as KDException.
 */
package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.context.RequestContext;
import kd.bos.db.DBType;
import kd.bos.db.datasource.DataSourceURLs;
import kd.bos.dlock.DLock;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsExcludeSyncContext;

public class TableInit {

    private static final Log LOGGER = LogFactory.getLog(TableInit.class);

    /**
     * Precondition: dbConfig must supply the database type, host, port, database name and
     * credentials used to build the connection. A false return means another holder has the lock
     * and this call ran no SQL; it does not mean the tables are missing.
     */
    public static boolean initMonitorTable(DBConfig dbConfig) {

        // Every call builds the lock from the same fixed path, so concurrent initialisations on
        // any node contend for one lock.
        DLock dLock = DLock.create(getPath());

        try {
            // If the lock cannot be taken the method returns at once and opens no connection. The
            // finally block below still runs on this path.
            if (!dLock.tryLock()) {
                return false;
            }
            // Loading this driver class by name lets DriverManager find a driver for the KSQL URL
            // built below. If the class is absent, the ClassNotFoundException is caught below and
            // rethrown as a KDException.
            Class.forName("kd.bos.ksql.shell.Driver");
            DtsExcludeSyncContext.create();
            RequestContext.create(true);
            DBType dbType = dbConfig.getEnumDbType();
            // The URL comes from the type, IP, port and database name only; the user name and
            // password are passed separately to getConnection.
            String url = DataSourceURLs.genURL(dbConfig.getEnumDbType(), dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDbName());
            // One connection and one statement serve every DDL and key query below.
            // Try-with-resources closes both on return and on exception.
            try (Connection con = DriverManager.getConnection(url, dbConfig.getUserName(), dbConfig.getPassword());
                 Statement statement = con.createStatement()) {

                //T_MONITOR_API_METADATA
                String creatTableApiMetadata = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_API_METADATA') \n" +
                        "CREATE TABLE T_MONITOR_API_METADATA (\n" +
                        "FID         BIGINT NOT NULL,\n" +
                        "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT '',\n" +
                        "FAPPID       VARCHAR(50) NOT NULL DEFAULT '',\n" +
                        "FAPINAME        VARCHAR(300) NOT NULL DEFAULT '',\n" +
                        "FTYPE      VARCHAR(10) NOT NULL DEFAULT '',\n" +
                        "FUPDATETIME DATETIME NOT NULL\n" +
                        ")" +
                        ";";
                // The guard checks KSQL_USERTABLES, so a rerun leaves an existing table and its
                // data untouched instead of failing.
                statement.execute(creatTableApiMetadata);
                // The query text depends on dbType. Only whether the query returns any row matters
                // here, not the columns it returns.
                String primaryKeysQuerySql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_API_METADATA");
                try (ResultSet resultSet = statement.executeQuery(primaryKeysQuerySql)) {
                    //初始化主键和索引
                    if (!resultSet.next()) {
                        // The key and the index are created together, and only when the lookup
                        // found no key. A table that already has its key but lacks the index is
                        // not given the index.
                        String PK = "EXEC P_ALTERPK 'PK_MONITOR_API_METADATA', 'T_MONITOR_API_METADATA', 'FID', '1'";
                        statement.execute(PK);

                        String indexSql =
                                "CREATE INDEX IDX_MONITOR_METADATA_NAME ON T_MONITOR_API_METADATA ( FAPINAME )";

                        // The index is on FAPINAME, the column this table's name-based lookups
                        // would filter on.
                        statement.execute(indexSql);
                    }
                }

                //T_MONITOR_RPC_CONFIG
                String creatTableRpcConfig = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_RPC_CONFIG') \n" +
                        "CREATE TABLE T_MONITOR_RPC_CONFIG (\n" +
                        "FID         BIGINT NOT NULL,\n" +
                        "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT '',\n" +
                        "FAPPID       VARCHAR(50) NOT NULL DEFAULT '',\n" +
                        "FAPINAME        VARCHAR(300) NOT NULL DEFAULT '',\n" +
                        "FTIMEOUT      INT NOT NULL DEFAULT 0,\n" +
                        "FUPDATETIME DATETIME NOT NULL\n" +
                        ")" +
                        ";";
                // The schema matches the metadata table except FTIMEOUT, which defaults to 0 when
                // an insert omits it.
                statement.execute(creatTableRpcConfig);
                // The variable is reused; each table gets its own lookup so the key check is per
                // table.
                primaryKeysQuerySql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_RPC_CONFIG");
                try (ResultSet resultSet = statement.executeQuery(primaryKeysQuerySql)) {
                    //初始化主键和索引
                    if (!resultSet.next()) {
                        String PK = "EXEC P_ALTERPK 'PK_MONITOR_RPC_CONFIG', 'T_MONITOR_RPC_CONFIG', 'FID', '1'";
                        statement.execute(PK);

                        String indexSql =
                                "CREATE INDEX IDX_MONITOR_RPC_NAME ON T_MONITOR_RPC_CONFIG ( FAPINAME )";

                        statement.execute(indexSql);
                    }
                }

                //T_MONITOR_GOVERN_CONFIG
                String creatTableGovConfig = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_GOVERN_CONFIG') \n" +
                        "CREATE TABLE T_MONITOR_GOVERN_CONFIG (\n" +
                        "FID         BIGINT NOT NULL,\n" +
                        "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT '',\n" +
                        "FGOVKEY       VARCHAR(50) NOT NULL DEFAULT '',\n" +
                        "FGOVVALUE        VARCHAR(300) NOT NULL DEFAULT '',\n" +
                        "FUPDATETIME DATETIME NOT NULL\n" +
                        ")" +
                        ";";
                // Rows hold a key and value per cluster. The index created below is on FGOVKEY
                // rather than FID.
                statement.execute(creatTableGovConfig);
                primaryKeysQuerySql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_GOVERN_CONFIG");
                try (ResultSet resultSet = statement.executeQuery(primaryKeysQuerySql)) {
                    //初始化主键和索引
                    if (!resultSet.next()) {
                        String PK = "EXEC P_ALTERPK 'PK_MONITOR_GOVERN_CONFIG', 'T_MONITOR_GOVERN_CONFIG', 'FID', '1'";
                        statement.execute(PK);

                        String indexSql =
                                "CREATE INDEX IDX_MONITOR_GOVERN_CONFIG ON T_MONITOR_GOVERN_CONFIG ( FGOVKEY )";

                        // The index name IDX_MONITOR_GOVERN_CONFIG is distinct from the key name
                        // PK_MONITOR_GOVERN_CONFIG, so the two do not clash.
                        statement.execute(indexSql);
                    }
                }

                //T_MONITOR_ARMOR_RULE
                String creatTableArmorRule = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ARMOR_RULE') \n" +
                        "CREATE TABLE T_MONITOR_ARMOR_RULE (\n" +
                        "FID         BIGINT NOT NULL,\n" +
                        "FCLUSTERNAME       VARCHAR(100) NOT NULL DEFAULT '',\n" +
                        "FTYPE       VARCHAR(20) NOT NULL DEFAULT '',\n" +
                        "Fkey       VARCHAR(200) NOT NULL DEFAULT '',\n" +
                        "FVALUE        VARCHAR(500) NOT NULL DEFAULT '',\n" +
                        "FUPDATETIME DATETIME NOT NULL\n" +
                        ")" +
                        ";";
                // The armor table widens FVALUE to 500 characters and indexes the mixed-case
                // column Fkey below.
                statement.execute(creatTableArmorRule);
                primaryKeysQuerySql = DBHelper.getPrimaryKeysQuerySql(dbType,"T_MONITOR_ARMOR_RULE");
                try (ResultSet resultSet = statement.executeQuery(primaryKeysQuerySql)) {
                    //初始化主键和索引
                    if (!resultSet.next()) {
                        String PK = "EXEC P_ALTERPK 'PK_MONITOR_ARMOR_RULE', 'T_MONITOR_ARMOR_RULE', 'FID', '1'";
                        statement.execute(PK);

                        String indexSql =
                                "CREATE INDEX IDX_MONITOR_ARMOR_RULE ON T_MONITOR_ARMOR_RULE ( Fkey )";

                        statement.execute(indexSql);
                    }
                }

                //T_MONITOR_USER
                String createTableUser = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_USER') \n" +
                        "CREATE TABLE T_MONITOR_USER (\n" +
                        "FID              VARCHAR(100) NOT NULL,\n" +
                        "FUSERNAME        VARCHAR(100) NOT NULL DEFAULT '',\n" +
                        "FUSERPASSWORD    VARCHAR(256)  NOT NULL DEFAULT '',\n" +
                        "FUSERSOURCE      VARCHAR(100) NOT NULL DEFAULT '',\n" +
                        "FUSERROLE        VARCHAR(100) NOT NULL DEFAULT '',\n" +
                        "FUSERDESCRIPTION NCLOB        DEFAULT '',\n" +
                        "FEXPIREDATE      VARCHAR(100) DEFAULT ''\n" +
                        ")" +
                        ";";
                // Unlike the first four tables, FID here is VARCHAR(100). FUSERDESCRIPTION and
                // FEXPIREDATE lack NOT NULL, so they may be null.
                statement.execute(createTableUser);
                primaryKeysQuerySql = DBHelper.getPrimaryKeysQuerySql(dbType, "T_MONITOR_USER");
                try (ResultSet resultSet = statement.executeQuery(primaryKeysQuerySql)) {
                    //初始化主键
                    if (!resultSet.next()) {
                        // User and role tables get only a primary key, with no secondary index.
                        String PK = "EXEC P_ALTERPK 'PK_MONITOR_USER', 'T_MONITOR_USER', 'FID', '1'";
                        statement.execute(PK);
                    }
                }
                //T_MONITOR_ROLE
                String createTableRole = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_MONITOR_ROLE') \n" +
                        "CREATE TABLE T_MONITOR_ROLE (\n" +
                        "FID              VARCHAR(100) NOT NULL,\n" +
                        "FROLENAME        VARCHAR(100) NOT NULL DEFAULT '',\n" +
                        "FROLERESOURCE    NCLOB NOT NULL DEFAULT '',\n" +
                        "FROLEDESCRIPTION VARCHAR(100) DEFAULT ''\n" +
                        ")" +
                        ";";
                // FROLERESOURCE is an NCLOB declared NOT NULL, while FROLEDESCRIPTION may be null.
                statement.execute(createTableRole);
                primaryKeysQuerySql = DBHelper.getPrimaryKeysQuerySql(dbType, "T_MONITOR_ROLE");
                try (ResultSet resultSet = statement.executeQuery(primaryKeysQuerySql)) {
                    //初始化主键
                    if (!resultSet.next()) {
                        String PK = "EXEC P_ALTERPK 'PK_MONITOR_ROLE', 'T_MONITOR_ROLE', 'FID', '1'";
                        statement.execute(PK);
                    }
                }
                // This is reached only after all six tables pass their checks. Any exception
                // before it skips the return and propagates as a KDException.
                return true;

            }

        } catch (ClassNotFoundException | SQLException ex) {
            // The exception is logged through string concatenation and then wrapped with the SQL
            // error code, so callers receive a KDException rather than the raw checked exception.
            LOGGER.error("MonitorTableInit initMonitorTable error:" + ex);
            throw new KDException(BosErrorCode.sQL, ex);
        } finally {
            // The lock is released on success, on failure and on the early false return alike.
            dLock.unlock();
        }
    }

    /**
     * The path is constant, so every process shares one lock for table initialisation.
     */
    private static String getPath() {
        return "/dlock/monitor/tableInit/initMonitorTable";
    }

}
