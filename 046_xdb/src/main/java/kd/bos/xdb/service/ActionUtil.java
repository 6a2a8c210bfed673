/*
 * Static helpers that run DDL and upkeep statements against a DBRoute: counting, dropping,
 * truncating and backing up tables and removing a table's indexes. Most statements pass through
 * wrapSQL, which adds the no-sharding hint and, when asked, a dialect marker. backupTable renames
 * a table with a $bak or $BAK suffix and then calls clearAllIndex, which finds the index names in
 * a way that depends on the database type and drops them. startConfig and endConfig share a
 * counter so that the query timeout stays long while at least one caller is between the two calls,
 * so they must be called in pairs.
 */
package kd.bos.xdb.service;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.datasource.ConnectionProvider;
import kd.bos.xdb.datasource.DBType;
import kd.bos.xdb.ext.KSQL;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.sharding.sql.parser.SQLUtil;
import kd.bos.xdb.tablemanager.meta.IndexInfo;
import kd.bos.xdb.tablemanager.meta.MetaFactory;
import kd.bos.xdb.tablemanager.meta.PkInfo;

final public class ActionUtil {
    /**
     * Query timeout in seconds, applied while any caller is inside a startConfig/endConfig pair.
     */
    private static final int LONG_QUERY_TIMEOUT_SECONDS = 3000;
    /**
     * Read once when the class loads, so endConfig restores this value even if the configured
     * timeout changes later.
     */
    private static final int DEFAULT_QUERY_TIMEOUT_SECONDS = XDBConfig.get().getQueryTimeoutSeconds();
    /**
     * Number of callers currently between startConfig and endConfig.
     */
    private static final AtomicInteger handlerCount = new AtomicInteger();

    /**
     * 计算表记录数
     * 
     * @param route
     * @param tableName
     * @return
     */
    public static long countTableRecord(DBRoute route, String tableName) {
        // Returning -1 tells a missing table apart from an empty one, which counts 0.
        String sql = wrapSQL("select count(1) c from " + tableName, true, true);

        if (DB.exitsTable(route, tableName)) {
            return DB.query(route, sql, rs -> {
                // count returns exactly one row, so a single next call positions on it.
                rs.next();
                return rs.getLong(1);
            });
        }

        return -1;
    }

    /**
     * drop普通表
     * 
     * @param tableName
     */
    public static void dropTable(DBRoute route, String tableName) {
        // A missing table is skipped, so repeating the call does nothing.
        if (DB.exitsTable(route, tableName)) {
            String sql = wrapSQL("drop table " + tableName, true, true);
            DB.execute(route, sql);
        }
    }

    /**
     * truncate普通表
     * 
     * @param tableName
     */
    public static void truncateTable(DBRoute route, String tableName) {
        // As with dropTable, nothing runs when the table does not exist.
        if (DB.exitsTable(route, tableName)) {
            String sql = wrapSQL("truncate table " + tableName, true, true);
            DB.execute(route, sql);
        }
    }

    /**
     * 备份表
     * @param tableName
     */
    public static void backupTable(DBRoute route, String tableName) {
        DBType dbType = ConnectionProvider.get().getConnectionHolder().getDBType();
        String sql;
        if (DB.exitsTable(route, tableName)) {
            // PostgreSQL uses alter table rename with a lower-case $bak suffix; every other type
            // calls p_ModifyObjectName with the name upper-cased, and that statement gets no
            // dialect marker.
            if (DBType.postgresql == dbType) {
                sql = "alter table " + tableName + " rename to " + tableName + "$bak";
                sql = wrapSQL(sql, true, true);
            } else {
                tableName = tableName.toUpperCase();
                sql = "exec p_ModifyObjectName '', '" + tableName + "', '" + tableName + "$BAK', 'OBJECT','';";
                sql = wrapSQL(sql, false, true);
            }
            DB.execute(route, sql);
        }

        // Runs whether or not the table existed; the suffix is upper-case here, and the postgresql
        // branch of clearAllIndex lower-cases the name again.
        clearAllIndex(dbType, route, tableName + "$BAK");
    }

    /**
     * Drops a table's indexes by dbType: Oracle and DM parse each index's DDL, GS reads names from
     * USER_IND_COLUMNS, PostgreSQL goes through the metadata API including the primary key index,
     * MySQL does nothing, and any other type throws UnsupportedOperationException.
     */
    static void clearAllIndex(DBType dbType, DBRoute dbRoute, String tableName) {
        String sql;
        // 删除所有旧索引
        switch (dbType) {
            case oracle:
            case dm:
                sql = "SELECT DBMS_METADATA.GET_DDL('INDEX',u.index_name) FROM USER_INDEXES u WHERE u.table_name=?";
                sql = NoShardingHint.genNoShardingSQL(sql);
                sql = KSQL.dialect(sql);
                // The name is upper-cased for the lookup, while the GS branch binds it as given.
                List<String> indexNames = DB.query(dbRoute, sql, new Object[]{tableName.toUpperCase()}, resultSet -> {
                    List<String> indexes = new ArrayList<>(4);
                    String createIndexSQL;
                    while (resultSet.next()) {
                        createIndexSQL =  resultSet.getString(1);
                        if (createIndexSQL.indexOf("$$\" ON \"") != -1) {
                            // 跳过名称以$$结尾的索引
                            continue;
                        }
                        // The name is cut from the DDL head up to the first ')': for CREATE INDEX
                        // "U1"."IDX_A" ON "U1"."T" ("C1") the text between INDEX plus one space
                        // and ON is "U1"."IDX_A", whose part after the last dot goes to
                        // SQLUtil.unWrapSQLTableName.
                        String buf = createIndexSQL.substring(0, createIndexSQL.indexOf(")") + 1);
                        int p1 = buf.indexOf("INDEX");
                        int p2 = buf.indexOf(" ON ");
                        String indexNameStr = buf.substring(p1 + 6, p2);
                        String[] indexNameArr = indexNameStr.split("\\.");
                        String oriIndexName = SQLUtil.unWrapSQLTableName(indexNameArr[indexNameArr.length - 1]);
                        indexes.add(oriIndexName);
                    }
                    return indexes;
                });

                dropTableIndex(dbRoute, tableName, indexNames);
                indexNames.clear();
                break;
            case gs:
            case gs100:
                sql = "select index_name from USER_IND_COLUMNS where table_name =? order by index_name,column_position";
                indexNames = DB.query(dbRoute, sql, new Object[] { tableName }, resultSet -> {
                    List<String> indexes = new ArrayList<>(4);
                    while (resultSet.next()) {
                        indexes.add(resultSet.getString("index_name"));
                    }

                    return indexes;
                });
                dropTableIndex(dbRoute, tableName, indexNames);
                indexNames.clear();
                break;
            case mysql:
                break;
            case postgresql:
                tableName = tableName.toLowerCase();
                // PostgreSQL folds unquoted names to lower case, so the lookups use the
                // lower-cased name; the primary key index is dropped on its own before the other
                // indexes.
                PkInfo pkInfo = MetaFactory.getMeta().queryPkInfo(tableName);
                if (pkInfo.getIndexName() != null) {
                    MetaFactory.getMeta().dropPkIndex(tableName, pkInfo.getIndexName());
                }
                List<IndexInfo> indexInfoList = MetaFactory.getMeta().queryIndexInfos(tableName);
                for (IndexInfo indexInfo : indexInfoList) {
                    MetaFactory.getMeta().dropIndex(tableName, indexInfo.getIndexName());
                }
                break;
            default:
                throw new UnsupportedOperationException("Unsupport this dbType=" + dbType);
        }
    }

    /**
     * 删除表的指定索引
     *
     * @param dbRoute   数据源
     * @param tableName 表名
     * @param indexNames 索引名称
     */
    static void dropTableIndex(DBRoute dbRoute, String tableName, List<String> indexNames) {
        // Each index is dropped by its own p_DropIdx call without the dialect marker; an empty
        // list runs nothing.
        for (String indexName : indexNames) {
            StringBuilder dropTableIndex = new StringBuilder(256);
            dropTableIndex.append("EXEC p_DropIdx '");
            dropTableIndex.append(indexName);
            dropTableIndex.append("', '");
            dropTableIndex.append(tableName);
            dropTableIndex.append("';");
            String sql = wrapSQL(dropTableIndex.toString(), false, true);
            DB.execute(dbRoute, sql);
        }
    }

    /**
     * 首个调用者将查询超时时间设置为长超时
     */
    public static void startConfig() {
        // Holding the counter's lock makes the count change and the timeout change one step, so a
        // concurrent endConfig cannot restore the default between them.
        synchronized (handlerCount) {
            int c = handlerCount.incrementAndGet();
            // Only the step from 0 to 1 raises the timeout; later callers find it already long.
            if (c == 1) {
                XDBConfig.get().setQueryTimeoutSeconds(LONG_QUERY_TIMEOUT_SECONDS);
            }
        }
    }

    /**
     * 最后一个调用者恢复默认查询超时时间
     */
    public static void endConfig() {
        synchronized (handlerCount) {
            int c = handlerCount.decrementAndGet();
            // Only the last caller, bringing the count back to 0, restores the default read at
            // class load.
            if (c == 0) {
                XDBConfig.get().setQueryTimeoutSeconds(DEFAULT_QUERY_TIMEOUT_SECONDS);
            }
        }
    }

    /**
     * 包装no-sharding&dialect的SQL语句
     * 
     * @param sql
     * @param dialect
     * @param noSharding
     * @return
     */
    public static String wrapSQL(String sql, boolean dialect, boolean noSharding) {
        if (noSharding) {
            sql = NoShardingHint.genNoShardingSQL(sql);
        }
        if (dialect) {
            sql = "/*dialect*/" + sql;
        }
        return sql;
    }

    /**
     * 拼array字符串
     * 
     * @param array
     * @param delim
     * @return
     */
    public static String joinArray(String[] array, String delim) {
        // The delimiter goes only between elements: {a, b, c} with a comma gives a,b,c, and an
        // empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        int n = array.length;
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(delim);
            sb.append(array[i]);
        }
        return sb.toString();
    }

}
