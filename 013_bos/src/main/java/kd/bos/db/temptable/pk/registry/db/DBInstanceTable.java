/*
 * Manages the per-account table t_pktemp_instance on the basedata route. Each row links an
 * application instance id to a short table-name suffix and a heartbeat time. addCurrentInstance
 * creates or upgrades that table under distributed locks and gives this instance a free suffix.
 * Other methods list, heartbeat and delete rows. Two scanners read KSQL_USERTABLES on every
 * writable database to find temp tables that belong to one instance, or to no registered instance.
 * Each database access runs inside the account's request context and a new transaction. Failures
 * are logged and turned into empty results or message text rather than thrown.
 */
package kd.bos.db.temptable.pk.registry.db;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.temptable.pk.pool.PKTempTablePooledObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dlock.DLock;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.DisCardUtil;
import kd.bos.xdb.hint.NoShardingHint;

final class DBInstanceTable {

    private final static Log log = LogFactory.getLog("DB");

    /**
     * Id of the running instance; it is the key of this process's own row.
     */
    private final static String INSTANCE_ID = Instance.getInstanceId();
    private final static DBRoute DB_ROUTE = DBRoute.basedata;
    //实例表t_pktemp_instance,字段:实例id(FInstanceId),表名后缀(FTableSuffix),
    //创建时间(FCreateTime),心跳时间(FLastHeartbeatTime)
    private final static String TABLE_NAME = "t_pktemp_instance";

    /**
     * Group 4 is the owner suffix. For TEMP_AX9_5K the groups are A, X9 and 5K. The pattern has no
     * end anchor, so anything after the suffix's alphanumerics is ignored.
     */
    private final static Pattern TEMP_TABLE_NAME_MATCH = Pattern.compile("^(TEMP|temp)_([ABCabc])([0-9a-zA-Z]+)_([0-9a-zA-Z]+)");

    @FunctionalInterface
    private interface Call<T> {
        T call();
    }

    private static String wrapNoShardingSQL(String sql) {
        return NoShardingHint.genNoShardingSQL(sql);
    }

    /**
     * Installs the account's thread context and opens a requiresNew transaction. Both are closed
     * in reverse order when the callback returns or throws, and exceptions propagate to the
     * caller.
     */
    private static <T> T call(Account account, Call<T> call) throws Exception {
        final RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext();
             TXHandle ignored1 = TX.requiresNew()) {
            return call.call();
        }
    }

    /**
     * Uses whatever account context is on the thread, so it must run inside call or a block like
     * it. Null suffixes are returned as they are.
     */
    private static List<String> getExistsTableNameSuffix() {
        String sql = wrapNoShardingSQL("select FTableSuffix from " + TABLE_NAME);
        return DB.query(DB_ROUTE, sql, null, (rs) -> {
            List<String> ret = new ArrayList<>(16);
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
            return ret;
        });
    }

    /**
     * An empty registry yields "0". Otherwise the value of "L" is always marked used, so "L" is
     * never handed out. This matches the scanner that skips tables with suffix L.
     */
    private static String calcTableNameSuffix() {
        List<String> list = getExistsTableNameSuffix();
        if (list.isEmpty()) {
            return "0";
        }
        Set<Integer> used = new HashSet<>(list.size() + 1);
        used.add(IntBase36Coder.toInt("L"));
        for (String suffix : list) {
            used.add(IntBase36Coder.toInt(suffix));
        }
        // Returns the lowest unused value, so suffixes freed by removed instances are reused.
        // Example: if the decoded existing suffixes are 0 and 1, i stops at 2 and
        // IntBase36Coder.toString(2) is returned.
        for (int i = 0; i <= Integer.MAX_VALUE; i++) {
            if (!used.contains(i)) {
                return IntBase36Coder.toString(i);
            }
        }
        throw new RuntimeException("Crazy, table " + TABLE_NAME + " has full!");
    }

    //添加当前实例
    static String addCurrentInstance(Account account) {
        // Returns this instance's suffix. On any failure it logs and returns the error message
        // text built in the catch block instead.
        try {
            // Runs only when the configuration asks for tables with a primary key on FInstanceId.
            final String sqlCreatePK = wrapNoShardingSQL(
                    "EXEC P_ALTERPK 'PK_pktemp_instance', 't_pktemp_instance', 'FInstanceId', '1'");
            return call(account, () -> {
                //1.存在即返回
                //2.不存在,分账套加锁建表,锁住后再次判断是否存在,不存在则建表
                //3.已存在,加升级锁,查询后缺少,添加列(FLastHeartbeatTime)
                while (!DB.exitsTable(DB_ROUTE, TABLE_NAME)) {
                    DLock dlock = DLock.create("/db/pktemptable/init_instance_suffix/_createtable/" + account.getAccountId()).fastMode();
                    if (dlock.tryLock(10000)) {
                        try {
                            // Checked again under the lock, because another node may have created
                            // the table between the loop test and acquiring the lock.
                            if (!DB.exitsTable(DB_ROUTE, TABLE_NAME)) {
                                String sql_create_table = wrapNoShardingSQL(
                                        "create table " + TABLE_NAME + " (FInstanceId varchar(120), FTableSuffix varchar(6), FCreateTime datetime, FLastHeartbeatTime datetime)");
                                DB.execute(DB_ROUTE, sql_create_table);
                                String sql_create_table_index = wrapNoShardingSQL("CREATE UNIQUE INDEX IX_" + TABLE_NAME + " ON " + TABLE_NAME + "(FInstanceId)");
                                DB.execute(DB_ROUTE, sql_create_table_index);
                                if (PKTempTableConfig.isTableCreateWithPk()) {
                                    DB.execute(DB_ROUTE, sqlCreatePK);
                                }
                            }
                        } finally {
                            dlock.unlock();
                        }
                    }
                }

                // tryLock without a wait: if another node holds the upgrade lock, this node skips
                // the upgrade and goes on to the suffix lookup.
                DLock dLock = DLock.create("/db/pktemptable/init_instance_suffix/_upgrade_table/" + account.getAccountId()).fastMode();
                if (dLock.tryLock()) {
                    try {
                        if (!existColumn(DB_ROUTE, TABLE_NAME, "FLastHeartbeatTime")) {
                            DB.execute(DB_ROUTE, "ALTER TABLE " + TABLE_NAME + " ADD (FLastHeartbeatTime DATETIME)");
                        }
                        if (PKTempTableConfig.isTableCreateWithPk()) {
                            try {
                                // Errors from the key procedure are discarded, so this step never
                                // stops registration.
                                DB.execute(DB_ROUTE, sqlCreatePK);
                            } catch (Exception ignored) {
                                DisCardUtil.discard();
                            }
                        }
                    } finally {
                        dLock.unlock();
                    }
                }

                String sql_query_exists_suffix = wrapNoShardingSQL(
                        "select FTableSuffix from " + TABLE_NAME + " where FInstanceId=?");
                // An existing row for this instance id is reused, so a restarted instance keeps
                // its suffix.
                String suffix = DB.query(DB_ROUTE, sql_query_exists_suffix, new Object[]{INSTANCE_ID}, rs -> {
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                    return null;
                });
                if (suffix != null) {
                    return suffix;
                }

                DLock dlock = DLock.create("/db/pktemptable/init_instance_suffix/_calc/" + account.getAccountId()).fastMode();
                // The per-account calc lock makes reading the free suffix and inserting it one
                // step, so two instances cannot take the same value. It waits up to 60 seconds; a
                // timeout throws and ends up as the returned message.
                if (dlock.tryLock(60000)) {
                    try {
                        //取一个未被占用的表名后缀
                        suffix = calcTableNameSuffix();
                        String sql_add_current_instance = wrapNoShardingSQL(
                                "insert into " + TABLE_NAME + "(FInstanceId,FTableSuffix,FCreateTime,FLastHeartbeatTime) values(?,?,?,?)");
                        DB.execute(DB_ROUTE, sql_add_current_instance, new Object[]{INSTANCE_ID, suffix, new Date(), new Date()});
                        return suffix;
                    } finally {
                        dlock.unlock();
                    }
                }
                throw new RuntimeException("acquire lock timeout: " + dlock);
            });
        } catch (Exception ex) {
            String msg = "DBInstanceTable addCurrentInstance " + account.getTenantId()
                    + '.' + account.getAccountId() + '.' + INSTANCE_ID + " failed: " + ex.getMessage();
            log.error(msg, ex);
            return msg;
        }
    }

    /**
     * True if any row exists. The names are placed straight into the SQL text; the callers here
     * pass constants.
     */
    static boolean existColumn(DBRoute dbRoute, String tableName, String columnName) {
        String sql = "SELECT 1 FROM KSQL_USERCOLUMNS WHERE KSQL_COL_TABNAME = '" + tableName +
                "' AND KSQL_COL_NAME ='" + columnName + "'";
        return DB.query(dbRoute, sql, ResultSet::next);
    }

    /**
     * Every registered instance id, or an empty list after a logged failure.
     */
    static List<String> getInstances(Account account) {
        try {
            return call(account, () -> {
                String sql = wrapNoShardingSQL("select FInstanceId from " + TABLE_NAME);
                return DB.query(DB_ROUTE, sql, null, (rs) -> {
                    List<String> ret = new ArrayList<>(16);
                    while (rs.next()) {
                        ret.add(rs.getString(1));
                    }
                    return ret;
                });
            });
        } catch (Exception ex) {
            log.error("DBInstanceTable getInstances " + account.getTenantId() + '.'
                    + account.getAccountId() + " failed: " + ex.getMessage(), ex);
            return Collections.emptyList();
        }
    }

    /**
     * Deletes the row for the given id; an error is only logged.
     */
    static void removeInstance(Account account, String instanceId) {
        try {
            call(account, () -> {
                String sql = wrapNoShardingSQL("delete from " + TABLE_NAME + " where FInstanceId=?");
                DB.execute(DB_ROUTE, sql, new Object[]{instanceId});
                log.info("DBInstanceTable remove crash instance: " + instanceId + " ,tenant=" + account.getTenantId() + " account="
                        + account.getAccountId() + '.');
                return null;
            });
        } catch (Exception ex) {
            log.error("DBInstanceTable removeInstance " + account.getTenantId() + '.'
                    + account.getAccountId()
                    + '.' + instanceId + " failed: " + ex.getMessage(), ex);
        }
    }

    /**
     * First non-read-only config for the route, or null when every config is read-only or none is
     * returned.
     */
    private static DBConfig getWriteDBConfig(String tenantId, String routeKey,
                                             String accountId) {
        for (DBConfig config : DBConfig.loadFromDataCenter(tenantId, routeKey, accountId, true)) {
            if (!config.isReadOnly()) {
                return config;
            }
        }
        return null;
    }

    //查找所属实例已不存在的临时表
    static List<PKTempTablePooledObject> getInstanceNotExistsPKTempTable(Account account) {
        // Finds temp tables whose suffix belongs to no registered instance. Example: registered
        // suffixes {0, 2} and tables TEMP_AX_0, TEMP_BY_1, TEMP_CZ_L give only TEMP_BY_1. Any
        // failure is logged and the method falls through to an empty list.
        try {
            return call(account, () -> {
                final List<PKTempTablePooledObject> all = new ArrayList<>(32);

                // In LIKE, '_' matches any single character, so this pattern matches more than
                // real TEMP_ names. The regex below does the exact filtering.
                final String likeName = "TEMP_".toUpperCase() + '%';
                final String sql = "SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE KSQL_TABNAME like '" + likeName + "'";

                Set<String> sharingIdSet = new HashSet<>(16);
                for (DBInstance dbInstance : account.getDBInstanceList()) {
                    DBConfig dbConfig = getWriteDBConfig(account.getTenantId(), dbInstance.getRouteKey(), account.getAccountId());
                    if (dbConfig == null) {
                        continue;
                    }
                    String sharingId = dbConfig.getSharingId();
                    // Databases that share a sharingId are scanned only once.
                    if (sharingIdSet.contains(sharingId)) {
                        continue;
                    }
                    sharingIdSet.add(sharingId);

                    DBRoute curRoute = DBRoute.of(dbInstance.getRouteKey());
                    Set<String> existsInstanceTableNameSuffix = new HashSet<>(16);
                    // Suffixes always come from the instance table on basedata, whatever curRoute
                    // is. They are upper-cased to compare with the upper-cased table names.
                    for (String existsSuffix : getExistsTableNameSuffix()) {
                        if (existsSuffix != null) {
                            existsInstanceTableNameSuffix.add(existsSuffix.toUpperCase());
                        }
                    }

                    List<String> list = DB.query(curRoute, sql, null, (rs) -> {
                        List<String> ret = new ArrayList<>(32);
                        while (rs.next()) {
                            String name = rs.getString(1).toUpperCase();
                            // Names ending in NULL are skipped before matching.
                            if (name.endsWith("NULL")) {
                                continue;
                            }
                            Matcher matcher = TEMP_TABLE_NAME_MATCH.matcher(name);
                            if (!matcher.find()) {
                                continue;
                            }
                            String suffix = matcher.group(4);
                            if ("L".equals(suffix) || existsInstanceTableNameSuffix.contains(suffix)) {
                                continue;
                            }
                            ret.add(name);
                        }
                        return ret;
                    });

                    for (String table : list) {
                        // RequestContextInfo.get() here is the account context installed by call.
                        all.add(new PKTempTablePooledObject(RequestContextInfo.get(), curRoute, table));
                    }
                }
                return all;
            });
        } catch (Exception ex) {
            log.error("DBInstanceTable getInstanceNotExistsPKTempTable " + account.getTenantId() + '.'
                    + account.getAccountId() + " failed: " + ex.getMessage(), ex);
        }
        return Collections.emptyList();
    }

    //查找指定实例的临时表
    static List<PKTempTablePooledObject> getInstanceExistsPKTempTable(Account account, String instanceId) {

        // Returns an empty list if the registry table is missing, the instance has no row, or a
        // failure occurs.
        try {
            return call(account, () -> {
                if (!DB.exitsTable(DB_ROUTE, TABLE_NAME)) {
                    return Collections.emptyList();
                }

                String tableSuffix = queryTableNameSuffix(instanceId);
                if (tableSuffix == null) {
                    return Collections.emptyList();
                }

                // Example: suffix 2 becomes _2 and the LIKE pattern becomes TEMP_%_2.
                final String suffix = ("_" + tableSuffix).toUpperCase();

                final List<PKTempTablePooledObject> all = new ArrayList<>(32);

                final String likeName = ("TEMP_%" + suffix).toUpperCase();
                final String sql = "SELECT KSQL_TABNAME FROM KSQL_USERTABLES WHERE KSQL_TABNAME like '" + likeName + "'";

                Set<String> sharingIdSet = new HashSet<>(16);
                // All configs for each route are read; read-only ones are skipped. Set.add
                // returning false skips a sharingId that was already scanned.
                for (DBInstance dbInstance : account.getDBInstanceList()) {
                    List<DBConfig> configList = DBConfig.loadFromDataCenter(
                            account.getTenantId(), dbInstance.getRouteKey(), account.getAccountId(), false);
                    for (DBConfig config : configList) {
                        if (config.isReadOnly()) {
                            continue;
                        }

                        if (!sharingIdSet.add(config.getSharingId())) {
                            continue;
                        }

                        DBRoute curRoute = DBRoute.of(dbInstance.getRouteKey());

                        // LIKE TEMP_%_2 also matches TEMP_AX12, because '_' is a wildcard. The
                        // endsWith("_2") check keeps only TEMP_AX_2.
                        List<String> list = DB.query(curRoute, sql, null, (rs) -> {
                            List<String> ret = new ArrayList<>();
                            while (rs.next()) {
                                String name = rs.getString(1).toUpperCase();
                                if (name.endsWith(suffix)) {
                                    ret.add(name);
                                }
                            }
                            return ret;
                        });

                        for (String table : list) {
                            all.add(new PKTempTablePooledObject(RequestContextInfo.get(), curRoute, table));
                        }
                    }
                }

                return all;
            });
        } catch (Exception ex) {
            log.error("DBInstanceTable getInstanceExistsPKTempTable " + account.getTenantId() + '.'
                    + account.getAccountId() + '.' + instanceId + " failed: " + ex.getMessage(), ex);
            return Collections.emptyList();
        }

    }

    //更新心跳时间
    static void updateInstanceHeartbeatTime(Account account) {
        // Sets this instance's heartbeat time to now. With no row for this id, nothing is updated.
        // Failures only warn.
        final RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext();
             TXHandle ignored1 = TX.requiresNew()) {
            String sql = "UPDATE " + TABLE_NAME + " SET FLastHeartbeatTime=? WHERE FInstanceId=?";
            DB.update(DB_ROUTE, sql, new Object[]{new Date(), INSTANCE_ID});
        } catch (Exception e) {
            log.warn("DBInstanceTable update lastHeartbeatTime " + account.getTenantId() + '.'
                    + account.getAccountId() + '.' + INSTANCE_ID + " failed:" + e.getMessage(), e);
        }
    }

    /**
     * Returns (instance id, heartbeat) pairs. A null FLastHeartbeatTime stays null in the result,
     * and a failure gives an empty list.
     */
    static List<DBRegistryInstanceHeartbeat> getDBRegistryInstances(Account account) {
        final RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
        try (AutoCloseable ignored = rc.setupThreadRequestContext();
             TXHandle ignored1 = TX.requiresNew()) {
            return DB.query(DB_ROUTE, "SELECT FInstanceId,FLastHeartbeatTime from " + TABLE_NAME, (rs) -> {
                List<DBRegistryInstanceHeartbeat> instances = new ArrayList<>(16);
                while (rs.next()) {
                    String instanceId = rs.getString("FInstanceId");
                    Timestamp heartTime = rs.getTimestamp("FLastHeartbeatTime");
                    instances.add(new DBRegistryInstanceHeartbeat(instanceId,
                            heartTime == null ? null : heartTime.toLocalDateTime()));
                }
                return instances;
            });
        } catch (Exception e) {
            log.warn("DBInstanceTable getDBRegistryInstances " + account.getTenantId() + '.'
                    + account.getAccountId() + '.' + INSTANCE_ID + " failed:" + e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    /**
     * First matching suffix or null; it relies on the caller's thread context.
     */
    private static String queryTableNameSuffix(String instanceId) {
        String sql = wrapNoShardingSQL("select FTableSuffix from " + TABLE_NAME + " where FInstanceId=?");
        return DB.query(DB_ROUTE, sql, new Object[]{instanceId}, (rs) -> {
            if (rs.next()) {
                return rs.getString(1);
            }
            return null;
        });
    }

}
