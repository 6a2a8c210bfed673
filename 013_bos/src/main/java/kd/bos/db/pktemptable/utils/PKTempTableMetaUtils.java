/*
 * Manages T_PKTEMP_META, the table that records each temp table's name and creation time.
 * initMetaTable creates the table, or repairs an existing one, on the route's master connection.
 * Insert and delete keep one row per temp table, outside any transaction. queryTimeoutList returns
 * names old enough to be cleared. All SQL passes through the no-sharding wrappers, and the insert
 * and delete statements also get the dialect prefix.
 */
package kd.bos.db.pktemptable.utils;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.hint.NoShardingHint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PKTempTableMetaUtils {

    private static final Logger log = LoggerFactory.getLogger(PKTempTableMetaUtils.class);
    private static final String CREATE_META_TABLE_LOCK_KEY = "/db/pktemptable/init_meta_table/";

    private static final String CREATE_META_TABLE_SQL = wrapNoShardingSQL("CREATE TABLE T_PKTEMP_META" +
            "(ftable_name varchar(50) not null, fcreate_time datetime not null)");

    private static final String CREATE_META_TABLE_NAME_INDEX_SQL = wrapNoShardingSQL("CREATE UNIQUE INDEX" +
            " IX_T_PKTEMP_META_FTABLE_NAME ON T_PKTEMP_META(ftable_name)");
    private static final String CREATE_META_TABLE_CREATE_TIME_INDEX_SQL = wrapNoShardingSQL("CREATE INDEX" +
            " IX_T_PKTEMP_META_FCREATE_TIME ON T_PKTEMP_META(fcreate_time)");

    /**
     * Adds the primary key on ftable_name through the P_ALTERPK stored procedure rather than in
     * the CREATE TABLE statement.
     */
    private static final String CREATE_META_TABLE_PK_SQL = wrapNoShardingSQL("EXEC P_ALTERPK" +
            " 'PK_PKTEMP_META', 'T_PKTEMP_META', 'ftable_name', '1'");

    private static final String TABLE_NAME_IDX_KEY = "IX_T_PKTEMP_META_FTABLE_NAME";

    private PKTempTableMetaUtils() {
    }

    /**
     * Has two phases, each in its own new transaction. If the table exists, it adds a missing
     * primary key, drops the separate unique name index, and returns. Otherwise it creates the
     * table, the time index and the primary key. Failures in every DDL step are logged and do not
     * propagate.
     */
    public static void initMetaTable(DBRoute route, RequestContextInfo rc) {
        // Forces the route to the master before the checks, so existence and key lookups see the
        // current schema.
        TX.__setRouteForceMaster(route.getRouteKey());
        try (TXHandle ignored = TX.requiresNew("check_pk_temp_table_meta")) {
            if(DB.exitsTable(route, "T_PKTEMP_META")) {
                List<String> primaryKeys = DB.getPrimaryKeys(route, "T_PKTEMP_META");
                if (primaryKeys.isEmpty()) {
                    //尝试执行并忽略异常
                    executeIgnoredException(route, CREATE_META_TABLE_PK_SQL);
                }
                // With the primary key on ftable_name already keeping names unique, the older
                // unique index on the same column is removed.
                if (idxExist(route, TABLE_NAME_IDX_KEY)) {
                    delTableNameIdx(route);
                }
                // An existing table never reaches the creation block below.
                return;
            }
        }
        // Each step ignores its own failure, so a failed index or key step still leaves the table
        // created. The order matters because the index and key need the table.
        try (TXHandle ignored = TX.requiresNew("crate_pk_temp_table_meta")) {
            //这里是创建表
            //先执行建表再加索引和主键
            executeIgnoredException(route,CREATE_META_TABLE_SQL);
            executeIgnoredException(route,CREATE_META_TABLE_CREATE_TIME_INDEX_SQL);
            executeIgnoredException(route, CREATE_META_TABLE_PK_SQL);
        } catch (Exception ex) {
            //忽略所有异常继续往下
            log.warn("Create MetaTable:{} fail,msg: {},rc:{}",
                    "T_PKTEMP_META", ex.getMessage(), rc);
        }
    }

    private static boolean idxExist(DBRoute route, String idxName) {
        // The index name is formatted into the SQL text; ResultSet::next yields true when at least
        // one matching row exists.
        String sql = "SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s'";
        sql = String.format(sql, idxName);
        return DB.query(route, sql, ResultSet::next);
    }

    private static void delTableNameIdx(DBRoute route) {
        String sql = "EXEC p_DropIdx 'IX_T_PKTEMP_META_FTABLE_NAME'," +
                " 'T_PKTEMP_META'";
        executeIgnoredException(route, sql);
    }

    /**
     * Logs only the message, without the stack trace, and continues.
     */
    private static void executeIgnoredException(DBRoute route, String sql) {
        try {
            DB.execute(route, sql);
        } catch (Exception e) {
            log.warn("PKTempTableMetaSqlExecute fail,msg={}", e.getMessage());
        }
    }

    /**
     * The LocalDateTime is converted through the JVM's default time zone; queryTimeoutList uses
     * the same zone, so stored and compared times agree.
     */
    public static void insert(DBRoute route, String name, LocalDateTime createTime) {
        try (TXHandle ignored = TX.notSupported()) {
            DB.execute(route, wrapDialectNoShardingSQL("INSERT INTO T_PKTEMP_META" +
                            " (ftable_name,fcreate_time) VALUES (?,?)"),
                    new Object[]{name, Timestamp.from(createTime.atZone(ZoneId.systemDefault()).toInstant())});
        }
    }

    public static void delete(DBRoute route, String name) {
        try (TXHandle ignored = TX.notSupported()) {
            DB.execute(route, wrapDialectNoShardingSQL("DELETE FROM T_PKTEMP_META WHERE ftable_name=?"),
                    new Object[]{name});
        }

    }

    /**
     * Returns at most 500 names per call because of TOP 500, so callers must call repeatedly to
     * drain a larger backlog.
     */
    public static List<String> queryTimeoutList(DBRoute route) {
        //已经超时的数据
        int timeoutMinute = PKTempTableConfig.getTableClearTimeoutMinute();
        // The sign of the setting is ignored: 30 or -30 both select rows created at or before now
        // minus 30 minutes.
        LocalDateTime timeout = LocalDateTime.now().plusMinutes(Math.abs(timeoutMinute) * -1);
        String sql = wrapNoShardingSQL("SELECT TOP 500 ftable_name FROM T_PKTEMP_META" +
                " WHERE fcreate_time <= ?");
        try (TXHandle ignored = TX.notSupported()) {

            return DB.query(route, sql,
                    new Object[]{Timestamp.from(timeout.atZone(ZoneId.systemDefault()).toInstant())}, rs -> {
                        // Presized for the 500-row cap of the query.
                        List<String> result = new ArrayList<>(500);
                        while (rs.next()) {
                            result.add(rs.getString("ftable_name"));
                        }
                        return result;
                    });
        }
    }

    public static String wrapNoShardingSQL(String sql) {
        return NoShardingHint.genNoShardingSQL(sql);
    }

    public static String wrapDialectNoShardingSQL(String sql) {
        return "/*dialect*/" + NoShardingHint.genNoShardingSQL(sql);
    }
}
