/*
 * Gives callers one static entry point for queries, updates, batches, table metadata and id
 * generation. Most operations open a trace span and an audit record and tag them with the route
 * key, the SQL and, when enabled, the parameters. SELECT text can be rewritten toward a logical
 * archive table, and the call then goes to a BaseDB delegate that getImpl picks on every call.
 * Writes made outside a transaction run inside an internal transaction that is closed in finally.
 * Shared static state is the sharding switch and account list, kept current by configuration
 * observers, plus a thread-local delegate override that __call sets.
 */
package kd.bos.db;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.util.JdbcConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.bundle.Resources;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.archive.DBArchiveRuntime;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.db.sql.visitor.LogicArchiveTableVisitor;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.id.ID;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;
import kd.bos.xdb.util.Ternary;

public final class DB {

    /**
     * Per-thread override of the delegate, set only by __call and removed when its callable ends;
     * getImpl checks it before any configuration.
     */
    private static final ThreadLocal<BaseDB> thDBImplForTest = new ThreadLocal<>();
    public static final String tracer_type = "DB";
    public static final String tracer_dogetconnection = "dogetconnection";


    public static final String audit_name = "db_cost";

    // for TraceSpan
    public static final String tracer_parameter = "parameter";
    private final static String INTERNAL_TX_TAG = "db-internal";  //update/execute当前没有tx时，自动创建的internal tx的tag
    private final static String TRACER_ALGOKEY = "algo";
    private final static String TRACER_DBROUTEKEY = "route";
    private final static String TRACER_SQL = "sql";
    private final static String TRACER_OPTION = "option";

    /**
     * Follows the configuration key xdb.enable through the observer below; setEnableSharding can
     * overwrite it until the next configuration change.
     */
    private static boolean enableSharding = false;
    /**
     * Account ids for which the XDB delegate is used; an empty set lets every account that has a
     * request context qualify in isXDBEnable.
     */
    private static Set<String> enableAccountIds = new HashSet<>();
    /**
     * Stack trace text of the first delegate lookup failure, kept for the life of the class and
     * reused as the message of every later failure.
     */
    private static String dbImplExceptionInInitializerError;

    static {
        // The observers reassign the static fields whenever configuration changes, so readers see
        // the latest value without a restart.
        ConfigurationUtil.observeBoolean("xdb.enable", false, given -> enableSharding = given);
        ConfigurationUtil.observeString("xdb.enable.accountids", "", given -> {
            // A null or empty value keeps the previous set rather than clearing it. Items are
            // split on commas without trimming, so "a1, a2" yields "a1" and " a2" with a leading
            // space.
            if (given != null && given.length() > 0) {
                enableAccountIds = new HashSet<>(Arrays.asList(given.split(",")));
            }
        });
    }

    /**
     * Query, select 或 explain
     *
     * @param dbRoute dbRoute
     * @param sql     sql
     * @param rh      rh
     */
    public static <T> T query(DBRoute dbRoute, String sql, ResultSetHandler<T> rh) {
        // Delegates with null parameters, which traceParameter treats as nothing to tag.
        return query(dbRoute, sql, null, rh);
    }

    public static <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh) {
        // The archive rewrite runs before the span and audit are opened, so both record the SQL
        // that is actually sent.
        sql = modifyLogicArchiveTableSql(sql, dbRoute);

        try (TraceSpan ts = Tracer.create(tracer_type, "query");
             Auditable audit = Audit.audit(audit_name, "query", sql)) {
             ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            // The span is passed to the delegate so it can attach its own tags; span and audit are
            // closed both when the result returns and when an exception propagates.
            return getImpl().query(dbRoute, sql, params, rh, ts);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql) {
        return queryDataSet(algoKey, dbRoute, sql, null, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params) {
        return queryDataSet(algoKey, dbRoute, sql, params, null);
    }

    static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params,
                                QueryMeta queryMeta) {
        // Same sequence as query plus the algo key tag; queryMeta is null when reached from the
        // public overloads.
        sql = modifyLogicArchiveTableSql(sql, dbRoute);
        try (TraceSpan ts = Tracer.create(tracer_type, "queryDataSet");
             Auditable audit = Audit.audit(audit_name, "queryDataSet", sql)) {
            ts.addTag(TRACER_ALGOKEY, algoKey);
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            return getImpl().queryDataSet(algoKey, dbRoute, sql, params, queryMeta, ts);
        }
    }

    static PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params,
                                              int peekingSize, QueryMeta queryMeta) {
        sql = modifyLogicArchiveTableSql(sql, dbRoute);
        try (TraceSpan ts = Tracer.create(tracer_type, "queryPeekingDataSet");
             Auditable audit = Audit.audit(audit_name, "queryPeekingDataSet", sql)) {
            ts.addTag(TRACER_ALGOKEY, algoKey);
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            // peekingSize is recorded only as an option tag here; how it is used is up to the
            // delegate.
            ts.addTag(TRACER_OPTION, "peekingSize=" + peekingSize);
            return getImpl().queryPeekingDataSet(algoKey, dbRoute, sql, params, peekingSize, queryMeta, ts);
        }
    }

    /**
     * 将query方法分隔。
     */
    public static <T> T queryAlone(final Callable<T> query) {
        // No trace span, audit or archive rewrite here; the callable goes straight to the
        // delegate.
        return getImpl().queryAlone(query);
    }

    public static int update(DBRoute dbRoute, String sql) {
        return update(dbRoute, sql, null);
    }

    public static int update(DBRoute dbRoute, String sql, Object[] params) {
        // An internal transaction is opened only when the thread has none, so the statement joins
        // an outer transaction when one exists.
        TXHandle h = TX.inTX() ? null : TX.required(INTERNAL_TX_TAG);
        try (TraceSpan ts = Tracer.create(tracer_type, "update");
             Auditable audit = Audit.audit(audit_name, "update", sql)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            return getImpl().update(dbRoute, sql, params, ts);
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    /**
     * update
     */
    public static int update(DBRoute dbRoute, SqlBuilder sb) {
        // isQuery=false lets executeSqlBuilder open an internal transaction if none exists; the
        // lambda takes the span, delegate and generated SQL from the Ternary.
        return executeSqlBuilder(dbRoute, sb, ctx -> ctx.getV2().update(dbRoute, ctx.getV3().getSql(), ctx.getV3().getParams(), ctx.getV1()), false);
    }

    public static boolean execute(DBRoute dbRoute, String sql) {
        return execute(dbRoute, sql, null);
    }

    public static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
        // Rewritten before the internal transaction is opened; a statement that is not a SELECT
        // comes back from the rewrite unchanged.
        sql = modifyLogicArchiveTableSql(sql, dbRoute);
        TXHandle h = TX.inTX() ? null : TX.required(INTERNAL_TX_TAG);
        try (TraceSpan ts = Tracer.create(tracer_type, "execute");
             Auditable audit = Audit.audit(audit_name, "execute", sql)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            return getImpl().execute(dbRoute, sql, params, ts);
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    /**
     * 指定批大小为paramsList的大小
     *
     * @param sql
     * @param paramsList
     * @return
     */
    public static int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
        sql = modifyLogicArchiveTableSql(sql, dbRoute);
        // Checked before any transaction or span is created, so an empty or null list throws
        // IllegalArgumentException without opening either.
        if (paramsList == null || paramsList.isEmpty()) {
            throw new IllegalArgumentException("executeBatch paramsList can not be empty.");
        }
        TXHandle h = TX.inTX() ? null : TX.required(INTERNAL_TX_TAG);
        try (TraceSpan ts = Tracer.create(tracer_type, "executeBatch");
             Auditable audit = Audit.audit(audit_name, "executeBatch", sql)) {
            // The whole list goes as one batch, and its size is recorded in the option tag; 500
            // rows give "batchSize=500".
            int batchSize = paramsList.size();
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            ts.addTag(TRACER_OPTION, "batchSize=" + batchSize);
            // The tracing checks are repeated here so that paramsList.toArray() is built only when
            // parameter tags will be recorded; rows {1,"a"} and {2,"b"} give the tag "[1, a], [2,
            // b]".
            if (batchSize > 0 && Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type) && TraceConfig.isTagEnable(tracer_type, tracer_parameter)) {
                traceParameter(ts, paramsList.toArray());
            }
            return getImpl().executeBatch(dbRoute, sql, paramsList, ts);
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    /**
     * execute
     */
    public static boolean execute(DBRoute dbRoute, SqlBuilder sb) {
        // Same path as update(DBRoute, SqlBuilder), but the delegate's execute result is returned.
        return executeSqlBuilder(dbRoute, sb, ctx -> ctx.getV2().execute(dbRoute, ctx.getV3().getSql(), ctx.getV3().getParams(), ctx.getV1()), false);

    }

    /**
     * query
     */
    public static <T> T query(DBRoute dbRoute, SqlBuilder sb, ResultSetHandler<T> rh) {
        // isQuery=true, so reads never open an internal transaction.
        return executeSqlBuilder(dbRoute, sb, ctx -> ctx.getV2().query(dbRoute, ctx.getV3().getSql(), ctx.getV3().getParams(), rh, ctx.getV1()), true);
    }

    /**
     * queryDataset
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sb) {
        return executeSqlBuilder(dbRoute, sb, ctx -> ctx.getV2().queryDataSet(algoKey, dbRoute, ctx.getV3().getSql(), ctx.getV3().getParams(), null, ctx.getV1()), true);
    }

    private static <R> R executeSqlBuilder(DBRoute dbRoute, SqlBuilder sb, Function<Ternary<TraceSpan, BaseDB, SqlObject>, R> cb,
                                           boolean isQuery) {
        // Queries never open an internal transaction; writes open one only when the thread has
        // none.
        TXHandle h = isQuery || TX.inTX() ? null : TX.required(INTERNAL_TX_TAG);
        BaseDB db = getImpl();
        // This check comes before db.getConnection, so the connection below is already taken under
        // the forced write mode.
        if (sb.isUseTempTable()
                && ThreadReadWriteContext.isAllowUseTempTable()
                && !TableVariableUtil.allowUseTableVariable(getDBType(dbRoute))) { //如果需要使用临时表，且当前读写分离线程模式为自动模式，且db不支持临时表
            ThreadReadWriteContext.forceSetWriteMode(); //强制设置为写模式
        }
        // The connection is fetched with the builder's mock SQL and is closed by this try before
        // the finally closes the internal transaction.
        try (TraceSpan ts0 = Tracer.create(tracer_type, "execute_SqlBuilder"); DelegateConnection con = db.getConnection(dbRoute, sb.getMockSQL(), ts0);) {
            // SQL and parameters are generated against the live connection, and the archive
            // rewrite then applies to the generated text.
            SqlObject sqlObject = sb.genSQLObject(con);
            sqlObject.setSql(modifyLogicArchiveTableSql(sqlObject.getSql(), dbRoute));
            // In the Ternary, V1 is the span, V2 the delegate and V3 the generated SqlObject; the
            // callback's result is returned as is.
            return cb.apply(new Ternary<>(ts0, db, sqlObject));
        } catch (SQLException ex) {
            // Only SQLException from getting the connection, generating SQL or closing is wrapped
            // here; runtime exceptions from the callback pass through.
            throw SecureExceptionUtil.wrapSQLException(ex);
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    /**
     * 开始线程读，线程内单据的读操作将只使用只读连接，可提升性能，
     * 建议把不变更数据的表如基础资料在线程内操作前先读入内存，对应的读操作可改用此方法提高并发性能。
     * /endThreadReadWrite后恢复
     */
    @Deprecated
    public static ThreadReadWriteContext beginThreadRead() {
        return ThreadReadWriteContext.createRead();
    }

    /**
     * 开始线程写，线程内单据的写操作将只使用可写连接，可提升性能，
     * 需要写的表如凭证号/单据编号在线程内操作前先读好，对应的写操作可改用此方法提高并发性能。
     * /endThreadReadWrite后恢复
     */
    public static ThreadReadWriteContext beginThreadWrite() {
        return ThreadReadWriteContext.createWrite();
    }

    /**
     * 开始线程自动读写（类似编码跳转的读写分离策略），在以下方法仅使用只读连接：
     * DB.query
     * DB.queryDataset
     * QueryServiceHelper.query/queryDataset
     * 除了是读写相同数据表的sql，其余对单据、基础资料、单据编号等任何的修改应避免发生
     * !!!update/execute等所有通过writeRoute获取的连接一律强制使用写连接!!!
     * /endThreadReadWrite后恢复
     */
    @Deprecated
    public static ThreadReadWriteContext beginThreadAutoReadWrite() {
        return ThreadReadWriteContext.createAutoReadWrite();
    }

    /**
     * 开始线程读，线程内单据的读操作将只使用只读连接，可提升性能，
     * 建议把不变更数据的表如基础资料在线程内操作前先读入内存，对应的读操作可改用此方法提高并发性能。
     * /endThreadReadWrite后恢复
     *
     * @param key 自定义标志
     */
    public static ThreadReadWriteContext beginThreadRead(String key) {
        return ThreadReadWriteContext.createRead(key);
    }

    /**
     * 开始线程自动读写（类似编码跳转的读写分离策略），在以下方法仅使用只读连接：
     * DB.query
     * DB.queryDataset
     * QueryServiceHelper.query/queryDataset
     * 除了是读写相同数据表的sql，其余对单据、基础资料、单据编号等任何的修改应避免发生
     * !!!update/execute等所有通过writeRoute获取的连接一律强制使用写连接!!!
     * /endThreadReadWrite后恢复
     *
     * @param key 自定义标志
     */
    public static ThreadReadWriteContext beginThreadAutoReadWrite(String key) {
        return ThreadReadWriteContext.createAutoReadWrite(key);
    }

    /**
     * 结束线程读写改造，并恢复线程读写模式
     */
    public static void endThreadReadWrite() {
        // Does nothing when the thread has no read/write context, so an unmatched call has no
        // effect.
        ThreadReadWriteContext ctx = ThreadReadWriteContext.get();
        if (ctx != null) {
            ctx.close();
        }
    }

    /**
     * 全量抽取数据库表内所有数据
     *
     * @param dbRoute
     * @param sql
     * @param params
     */
    public static List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params)
            throws SQLException {
        try (TraceSpan ts = Tracer.create(tracer_type, "extractQuery");
             Auditable audit = Audit.audit(audit_name, "extractQuery", sql)) {
            // The algo tag is set to the constant's own text rather than to a caller-supplied key.
            ts.addTag(TRACER_ALGOKEY, TRACER_ALGOKEY);
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            traceParameter(ts, params);
            // The span and audit carry the SQL as passed in; only the text the delegate receives
            // goes through the archive rewrite.
            sql = modifyLogicArchiveTableSql(sql, dbRoute);
            return getImpl().extractQuery(dbRoute, sql, params, ts);
        }
    }

    /**
     * 会100%的占用一个connection直到PreparedBatch.close被调用
     * <pre>
     *           try(PreparedBatch ps = DB.prepareBatch(dbRoute, sql)) {
     *               for(...) {
     *                   ps.setXXX(...);
     *                   ps.setXXX(...);
     *                   ps.addBatch();
     *               }
     *               ps.executeUpdate();
     *           }
     * </pre>
     *
     * @param dbRoute
     * @param sql
     * @return
     */
    @Deprecated
    public static PreparedBatch prepareBatch(DBRoute dbRoute, String sql) {
        try (TraceSpan ts = Tracer.create(tracer_type, "prepareBatch");
             Auditable audit = Audit.audit(audit_name, "prepareBatch", sql)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            sql = modifyLogicArchiveTableSql(sql, dbRoute);
            // Both the span and the audit are handed to the delegate together with the rewritten
            // SQL.
            return getImpl().prepareBatch(dbRoute, sql, ts, audit);
        }
    }

    /**
     * 会100%的占用一个connection直到PreparedStatement.close被调用
     *
     * @param dbRoute
     * @param sql
     * @return
     */
    @Deprecated
    public static PreparedStatement prepareStatement(DBRoute dbRoute, String sql) {
        try (TraceSpan ts = Tracer.create(tracer_type, "prepareStatement");
             Auditable audit = Audit.audit(audit_name, "prepareStatement", sql)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, sql);
            sql = modifyLogicArchiveTableSql(sql, dbRoute);
            return getImpl().preparedStatement(dbRoute, sql, ts, audit);
        }
    }

    /**
     * 执行SQL 的Timeout
     *
     * @param seconds
     * @return
     */
    public static QueryTimeout timeout(int seconds) {
        return getImpl().timeout(seconds);
    }

    /**
     * 获取当前事务中写入操作的数据库服务器的路由键
     */
    public static String getWrittenRouteKey() {
        return TX.getWrittenRouteKey();
    }

    public static DBType getDBType(DBRoute dbRoute) {
        return getImpl().getDBType(dbRoute);
    }

    public static String getDatabaseName(DBRoute dbRoute) {
        // The connection is taken with the flag false and closed by the try; the schema is read
        // from the DelegateConnection config, unwrapping when the returned connection is another
        // type.
        try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(dbRoute.getRouteKey(), false)) {
            return con instanceof DelegateConnection ? ((DelegateConnection) con).getDBConfig().getSchema()
                    : con.unwrap(DelegateConnection.class).getDBConfig().getSchema();
        } catch (Exception ex) {
            // Any failure, including an unwrap that finds no DelegateConnection, becomes a
            // KDException with BosErrorCode.sQL.
            throw new KDException(ex, BosErrorCode.sQL, ex.getMessage());
        }
    }

    /**
     * 得到数据库表的主键
     *
     * @param dbRoute
     * @param table
     * @return
     */
    public static List<String> getPrimaryKeys(DBRoute dbRoute, String table) {
        // Every metadata lookup uses a span named query, while the audit names the operation and
        // the SQL tag holds a label plus the table, e.g. "getPrimaryKeys: t_a".
        try (TraceSpan ts = Tracer.create(tracer_type, "query");
             Auditable audit = Audit.audit(audit_name, "getPrimaryKeys", table)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getPrimaryKeys: " + table);
            return getImpl().getPrimaryKeys(dbRoute, table, ts);
        }
    }

    /**
     * 得到数据库表索引的相关信息，包含索引名称、索引字段、索引类型、是否唯一索引
     *
     * @param dbRoute
     * @param table
     * @return
     */
    public static List<IndexInfo> getIndexInfo(DBRoute dbRoute, String table) {
        try (TraceSpan ts = Tracer.create(tracer_type, "query");
             Auditable audit = Audit.audit(audit_name, "getIndexInfo", table)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getIndexInfo: " + table);
            return getImpl().getIndexInfo(dbRoute, table, ts);
        }
    }

    /**
     * 得到数据库表字段的相关信息，包含字段类型、长度、小数位数等
     *
     * @param dbRoute
     * @param table
     * @return
     */
    public static List<FieldInfo> getFieldInfo(DBRoute dbRoute, String table) {
        try (TraceSpan ts = Tracer.create(tracer_type, "query");
             Auditable audit = Audit.audit(audit_name, "getFieldInfo", table)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getFieldInfo: " + table);
            return getImpl().getFieldInfo(dbRoute, table, ts);
        }
    }

    public static List<String> getColumnNames(DBRoute dbRoute, String table) {
        try (TraceSpan ts = Tracer.create(tracer_type, "query");
             Auditable audit = Audit.audit(audit_name, "getColumnNames", table)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(TRACER_SQL, "getColumnNames: " + table);
            return getImpl().getColumnNames(dbRoute, table, ts);
        }
    }

    /**
     * 判断数据库表是否存在
     *
     * @param dbRoute
     * @param tableName
     * @return
     */
    public static boolean exitsTable(DBRoute dbRoute, final String tableName) {
        try (TraceSpan ts = Tracer.create(tracer_type, "exitsTable");
             Auditable audit = Audit.audit(audit_name, "exitsTable", tableName)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            // Here the table name goes under the parameter tag instead of the SQL tag.
            ts.addTag(tracer_parameter, tableName);
            return getImpl().exitsTable(dbRoute, tableName, ts);
        }
    }

    /**
     * 返回数据库中的所有用户表
     * @param dbRoute
     * @return
     */
    public static List<String> getTables(DBRoute dbRoute) {
        String traceTag = "getTables";
        try (TraceSpan ts = Tracer.create(tracer_type, traceTag);
             Auditable audit = Audit.audit(audit_name, traceTag)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(tracer_parameter, traceTag);
            return getImpl().getTables(dbRoute, ts);
        }
    }

    /**
     * 判断数据库表是否存在
     *
     * @param dbRoute
     * @param tableName
     * @return
     */
    public static boolean exitsTableForManager(DBRoute dbRoute, final String tableName) {
        try (TraceSpan ts = Tracer.create(tracer_type, "exitsTableForManager");
             Auditable audit = Audit.audit(audit_name, "exitsTableForManager", tableName)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(tracer_parameter, tableName);
            return getImpl().exitsTableForManger(dbRoute, tableName, ts);
        }
    }

    /**
     * 获取分表的原型表名
     *
     * @param tableName
     * @return
     */
    @Deprecated
    public static String getProtoTableNameIfShardingTable(String tableName) {
        return getImpl().getProtoTableNameIfShardingTable(tableName);
    }

    public static String getOriginalsnapTableNameIfShardingTable(final String tableName) {
        return getImpl().getOriginalsnapTableNameIfShardingTable(tableName);
    }

    /**
     * 判断数据库表索引是否存在
     *
     * @param dbRoute
     * @param tableName
     * @param indexName
     * @return
     */
    public static boolean exitsIndex(DBRoute dbRoute, String tableName, final String indexName) {
        try (TraceSpan ts = Tracer.create(tracer_type, "existsIndex");
             Auditable audit = Audit.audit(audit_name, "existsIndex", tableName)) {
            ts.addTag(TRACER_DBROUTEKEY, DBRoute.getRouteKey(dbRoute));
            ts.addTag(tracer_parameter, tableName);
            // 处理分表场景：按分表原型的索引判断
            if (XDB.get().isSharding(tableName)) {
                List<IndexInfo> indexInfos = getIndexInfo(dbRoute, TableName.of(tableName).getPrototypeTable());
                for (IndexInfo indexInfo : indexInfos) {
                    if (indexInfo.getIndexName().equalsIgnoreCase(indexName)) {
                        return true;
                    }
                }
                return false;
            }
            return getImpl().existsIndex(dbRoute, tableName, indexName, ts);
        }
    }

    public static boolean isUseTheSameDatabase(String... dbRoutes) {
        return getImpl().isUseTheSameDatabase(dbRoutes);
    }

    /**
     * 不支持生成int类型ID值，请用genLongId
     *
     * @return
     */
    @Deprecated
    public static int genIntId(String tableName) {
        // Always throws; the message comes from the bos-dbengine resource bundle under key DB_1,
        // with the built-in text as fallback.
        throw new UnsupportedOperationException(Resources.get("bos-dbengine", "DB_1", "不支持genIntId，请用genLongId。"));
    }

    /**
     * 不支持生成int类型ID值，请用genLongIds
     *
     * @param count
     * @return
     */
    @Deprecated
    public static int[] genIntIds(String tableName, int count) {
        throw new UnsupportedOperationException(Resources.get("bos-dbengine", "DB_2", "不支持genIntIds，请用genLongIds。"));
    }

    /**
     * 生成自动long类型ID值
     *
     * @return
     */
    public static long genLongId(String tableName) {
        // tableName is not used; the id comes from ID.genLongId, the same source genGlobalLongId
        // uses.
        return ID.genLongId();
    }

    /**
     * 生成自动long类型ID值
     *
     * @param count
     * @return
     */
    public static long[] genLongIds(String tableName, int count) {
        // count is passed to ID.genLongIds without a check here; tableName is again not used.
        return ID.genLongIds(count);
    }

    /**
     * 生成自动string类型ID值
     *
     * @return
     */
    public static String genStringId(String tableName) {
        return ID.genStringId();
    }

    /**
     * 生成自动string类型ID值
     *
     * @param count
     * @return
     */
    public static String[] genStringIds(String tableName, int count) {
        return ID.genStringIds(count);
    }

    /**
     * 生成系统全局的ID值
     *
     * @return
     */
    public static long genGlobalLongId() {
        return ID.genLongId();
    }

    /**
     * 生成系统全局的ID值
     *
     * @param count
     * @return
     */
    public static long[] genGlobalLongIds(int count) {
        return ID.genLongIds(count);
    }

    public static boolean isXDBEnable() {
        // XDB applies only when sharding is on and a request context exists; with account ids
        // "a1,a2" the account a3 gets false, and with an empty list any account gets true.
        if (enableSharding) {
            RequestContextInfo rc = RequestContextInfo.get();
            if (rc == null) {
                return false;
            }
            return enableAccountIds.isEmpty() || enableAccountIds.contains(rc.getAccountId());
        }
        return false;
    }

    public static boolean isSharded(String tableName) {
        // Depends on XDBConfig, not on the enableSharding flag above; a table with no config or
        // with a disabled config counts as not sharded.
        if (XDBConfig.isXDBEnabled()) {
            ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
            return config != null && config.isEnabled();
        }
        return false;
    }

    public static boolean isSqlOut() {
        return getImpl().isSqlOut();
    }

    public static boolean isSplittingReadEnable() {
        return SplittingReadConfig.isSplittingReadEnable();
    }

    public static boolean isSplittingAutoReadWrite() {
        return SplittingReadConfig.isSplittingAutoReadWrite();
    }

    public static void setSqlOut(boolean sqlOut) {
        getImpl().setSqlOut(sqlOut);
    }

    public static void setSqlLogger(SqlLogger sqlLogger) {
        // A static setter on BaseDB rather than a call on the delegate that getImpl returns.
        BaseDB.setSqlLogger(sqlLogger);
    }

    public static void __setAccessible(boolean accessible) {
        // Like setSqlOut, this reaches whichever delegate getImpl picks at the moment of the call.
        getImpl().setAccessible(accessible);
    }

    // region XDBTableManager

    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute dbRoute,
                                                                 boolean readOnly, Callable<T> tablemanagerCallable) throws Exception {
        try (TraceSpan ts = Tracer.create(DB.tracer_type, "setupExtContextForUsingXdbTableManager")) {
            // The span covers the whole callable, and readOnly is passed on to the delegate.
            return getImpl().callWithExtContext(dbRoute, readOnly, tablemanagerCallable);
        }
    }

    // endregion XDBTableManager

    public static <T> T __call(boolean xdb, Callable<T> callable) throws Exception {
        // Calls do not nest: the inner finally removes the override, so the rest of an outer
        // callable falls back to the configured delegate.
        thDBImplForTest.set(xdb ? XDBImpl.getInstance() : DBImpl.getInstance());
        try {
            return callable.call();
        } finally {
            // remove drops the thread-local entry, so a reused thread does not carry the override
            // into unrelated work.
            thDBImplForTest.remove();
        }
    }

    /**
     * 设置事务是否校验当前线程最大连接数
     * @param b true, 则关闭校验; false, 则打开校验
     */
    public static void __setIgnoreCheckThreadGetMaxConnectionCount(boolean b) {
        TX.__setIgnoreCheckThreadGetMaxConnectionCount(b);
    }

    public static boolean isEnableSharding() {
        return enableSharding;
    }

    public static void setEnableSharding(boolean enableSharding) {
        // A later change of xdb.enable overwrites this value through the static observer.
        DB.enableSharding = enableSharding;
    }

    private static BaseDB getImpl() {
        try {
            BaseDB thDB = thDBImplForTest.get();
            // Priority is the thread-local override from __call, then XDBImpl when isXDBEnable
            // holds for the current account, else DBImpl.
            BaseDB ret = null != thDB ? thDB : (isXDBEnable() ? XDBImpl.getInstance() : DBImpl.getInstance());
            if (ret instanceof XDBImpl) {
                // Runs on every lookup that picks XDBImpl, before any operation uses it, with
                // false passed as the loading flag.
                ShardingManager.get().loadShardingConfigs(false);
            }
            return ret;
        } catch (Throwable e) {
            // Only the first failure's trace is captured; later failures reuse that text as the
            // message while the current throwable is still attached as cause.
            if (dbImplExceptionInInitializerError == null) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                dbImplExceptionInInitializerError = sw.toString();
            }
            LogFactory.getLog(tracer_type).error(dbImplExceptionInInitializerError, e);
            throw new RuntimeException(dbImplExceptionInInitializerError, e);
        }
    }

    private static void traceParameter(TraceSpan ts, Object... params) {
        // Parameters are tagged only when tracing is active and both the DB type and its parameter
        // tag are enabled.
        if (null != params && Tracer.isTracing() && TraceConfig.isTypeEnable(tracer_type) && TraceConfig.isTagEnable(tracer_type, tracer_parameter)) {
            String s = Arrays.deepToString(params);
            // deepToString wraps the values in brackets: an empty array gives "[]" of length 2 and
            // no tag, while {1, "x"} gives "[1, x]" and the tag "1, x".
            if (s.length() > 2) {
                s = s.substring(1, s.length() - 1);
                ts.addTag(tracer_parameter, s);
            }
        }
    }

    private static String modifyLogicArchiveTableSql(String sql, DBRoute dbRoute) {
        ArchiveRoute ar = ArchiveRoute.get();
        // No rewrite when no archive route is present, when it is not effective, or when it
        // targets another route key; dbRoute must be non-null once an effective archive route
        // exists.
        if (ar == null || !ar.isEffective()) {
            return sql;
        }
        String routeKey = dbRoute.getRouteKey();
        if (!routeKey.equals(ar.getRouteKey())) {
            return sql;
        }
        String archiveRouteKey = ar.getArchiveRouteKey();
        // The archive key is resolved to its real key; when that equals the current route key, the
        // SQL is returned unchanged.
        LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveRouteKey);
        archiveRouteKey = logicArchiveRoute.getRealArchiveKey();
        if (routeKey.equals(archiveRouteKey)) {
            return sql;
        }
        // Parsed with the MySQL dialect and only the first statement is kept, so the rewritten
        // text holds just that statement.
        SQLStatement sqlStatement = SQLUtils.parseStatements(sql, JdbcConstants.MYSQL).get(0);
        // Only SELECT statements are rewritten; updates and DDL pass through as written.
        if (!(sqlStatement instanceof SQLSelectStatement)) {
            return sql;
        }
        //保证是最新的归档表
        DBArchiveRuntime.get().loadArchiveConfigs(false);

        // The visitor, built with the logical suffix, changes table references inside the parsed
        // tree, and SQLUtils then regenerates the text, so its formatting can differ from the
        // input even when no table changed.
        LogicArchiveTableVisitor visitor = new LogicArchiveTableVisitor(logicArchiveRoute.getLogicSuffix());
        sqlStatement.accept(visitor);
        return SQLUtils.toSQLString(sqlStatement);
    }
}
