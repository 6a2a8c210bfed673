/*
 * Supplies the shared plumbing under the abstract query, update and batch methods that subclasses
 * implement. Helpers here get connections from getConnection, which checks the thread and parses
 * the SQL to find its tables and whether it writes. From that it picks a route key and takes a
 * shared or alone connection from TX. Convenience methods such as query, queryDataSet and the
 * metadata lookups for tables, columns, indexes and primary keys are built on the abstract query,
 * and differ mainly in when the result resource and connection are closed. Two per-thread flags,
 * accessibility and query-alone, steer connection use, while observers registered in init keep
 * logging, error-display and batch-splitting settings current.
 */
package kd.bos.db;

import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.SqlAuditor;
import kd.bos.bundle.Resources;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.sharding.DBShardingRuntime;
import kd.bos.db.splittingread.SplittingReadConfig;
import kd.bos.db.stat.DBStat;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDExceptionKit;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.trace.TraceConfig;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExecutor;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 提供一些通用的模板方法（具体由子类实现），方便搭建特定的数据库访问API
 */
abstract class BaseDB {
    protected static final Log log = LogFactory.getLog("DB");

    /**
     * Tag name under which traceConnection attaches connection details to the get-connection span;
     * the three tracer_ constants are span or tag labels, not SQL.
     */
    protected static final String tracer_con = "con";
    protected static final String tracer_getconnection = "getconnection";
    protected static final String tracer_result_handle = "result_handle";
    private static final String SQL_HINT_TEMPLATE = "/*+%s*/";
    /**
     * Marker that may begin a SQL string; getSqlWithAlgoKey keeps one copy of it in front of the
     * hint instead of leaving it after the hint.
     */
    private static final String DIALECT_PREFIX = "/*dialect*/";
    private static final int DIALECT_PREFIX_LENGTH = DIALECT_PREFIX.length();
    /**
     * Read once when the class loads via Boolean.getBoolean, so changing the system property later
     * has no effect on algo-key hints.
     */
    private static final boolean SQL_WITH_ALGO_KEY = Boolean.getBoolean("db.sql.withAlgoKey");
    /**
     * Audit key checked in getConnection before it records how many tables a statement touches.
     */
    private static final String audit_sql_table_count = "sql,sql_table_count";
    /**
     * Per-thread switch, true for each new thread; once setAccessible sets it to false, every
     * getConnection on that thread fails in checkAccessible until it is set back.
     */
    private static final ThreadLocal<AtomicBoolean> thAccessible = ThreadLocals.create(() -> new AtomicBoolean(true));
    /**
     * Per-thread marker set only inside queryAlone; while it is true, getConnection asks TX for an
     * alone connection instead of the shared one.
     */
    private static final ThreadLocal<AtomicBoolean> thQueryAlone = ThreadLocals.create(() -> new AtomicBoolean(false));

    /**
     * Shared by all instances; when non-null it receives SQL cost messages instead of the DB log.
     */
    protected static SqlLogger sqlLogger;

    /**
     * 用于在日志中区分当前DB或区域
     */
    protected String dbLogTag = "";
    protected static final int fetch_size = 5000;
    protected static final String query_timeout_seconds = "db.query.timeout";
    /**
     * 超时时间的单位:秒
     */
    protected int queryTimeoutSeconds = 300;
    /**
     * Off by default; init keeps it in step with the db.sql.out setting and setSqlOut changes it
     * directly.
     */
    protected boolean enableOutSQL = false;
    /**
     * 当查询发生错误的时候，打印当前连接的其他信息
     */
    protected boolean errorLogWithConnection = false;
    /**
     * Mirrors db.sql.out.withParameter; when false, logSQLCost leaves parameter values out, and
     * the flag is also handed to the ExceptionWrapper built in rethrow.
     */
    private boolean logWithParameter = false;
    /**
     * 异常重新上抛的时候是否带上连接生命周期记录
     */
    private boolean throwWithConnectionLifeCycle = false;
    /**
     * 是否在错误的时候记录sql信息
     */
    private boolean sqlLogError = true;
    /**
     * When true, getConnection refuses writable SQL inside a transaction already marked
     * rollback-only.
     */
    private boolean checkRollbackedWrite = false;
    /**
     * Largest parameter list splitExecuteBatch runs in one call; zero or a negative value turns
     * splitting off.
     */
    private int batchExecuteSplitSize = 50000;
    /**
     * Starts as STRICT; init maps the db.error.throw.showExceptionMode setting onto it.
     */
    private ExceptionWrapper.ShowExceptionMode showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;

    /**
     * Registers configuration observers whose lambdas overwrite the matching fields, using each
     * field's current value as the default, so the declared defaults only hold until a configured
     * value arrives.
     */
    protected void init() {
        ConfigurationUtil.observeBoolean("db.checkRollbackedWrite", checkRollbackedWrite, v -> checkRollbackedWrite = v);
        ConfigurationUtil.observeBoolean("db.sql.out", enableOutSQL, v -> enableOutSQL = v);
        ConfigurationUtil.observeBoolean("db.sql.logError", sqlLogError, v -> sqlLogError = v);
        ConfigurationUtil.observeBoolean("db.sql.out.withParameter", logWithParameter, v -> logWithParameter = v);
        ConfigurationUtil.observeBoolean("db.error.log.withconnection", errorLogWithConnection, v -> errorLogWithConnection = v);
        ConfigurationUtil.observeBoolean("db.error.throw.withConnectionLifeCycle", throwWithConnectionLifeCycle, v -> throwWithConnectionLifeCycle = v);
        ConfigurationUtil.observeInteger("db.batchExecuteSplitSize", batchExecuteSplitSize, v -> batchExecuteSplitSize = v);
        // The value is trimmed and matched without regard to case; " Debug " gives DEBUG, while
        // null or any unknown word falls back to STRICT.
        ConfigurationUtil.observeString("db.error.throw.showExceptionMode", "strict", v -> {
            if (v == null) {
                showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;
            } else if ("safe".equalsIgnoreCase(v.trim())) {
                showExceptionMode = ExceptionWrapper.ShowExceptionMode.SAFE;
            } else if ("strict".equalsIgnoreCase(v.trim())) {
                showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;
            } else if ("debug".equalsIgnoreCase(v.trim())) {
                showExceptionMode = ExceptionWrapper.ShowExceptionMode.DEBUG;
            } else {
                // 阻断错误的配置进入
                showExceptionMode = ExceptionWrapper.ShowExceptionMode.STRICT;
            }
        });
    }

    <T> T queryAlone(Callable<T> query) {
        // Runs the callable with the query-alone flag set, so its connections come from
        // TX.__getAloneConnection. Nested calls find the flag already set and run the callable
        // directly, leaving only the outermost call to clear it in finally; otherwise an inner
        // call would reset the flag while the outer one was still running. Any Throwable, checked
        // or not, is rethrown as a runtime exception.
        try {
            if (thQueryAlone.get().get()) {
                return query.call();
            } else {
                try {
                    thQueryAlone.get().set(true);
                    return query.call();
                } finally {
                    thQueryAlone.get().set(false);
                }
            }
        } catch (Throwable e) {
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    abstract QueryTimeout timeout(int timeoutSeconds);

    /**
     * The helpers below pass true for both close flags when they use the result at once, and false
     * for both when the result outlives the call; in either case they close whatever resource the
     * returned QueryResult still carries.
     */
    abstract <T> QueryResult<T> query(DBRoute dbRoute, DelegateConnection con, boolean closeConnection, String sql,
                                      ResultSetHandler<T> rh, boolean closeResource, Object... params);

    abstract int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts);

    abstract int update(DBRoute dbRoute, DelegateConnection con, boolean closeConnection, String sql, Object... params);

    abstract boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts);

    abstract int[] executeBatch(DBRoute dbRoute, final String sql, final List<Object[]> paramsList, final TraceSpan ts);

    abstract DefaultPreparedBatch prepareBatch(DBRoute dbRoute, final String sql, TraceSpan ts, final Auditable audit);

    abstract PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit);

    abstract <T> T callWithExtContext(DBRoute dbRoute, boolean slave, Callable<T> callable) throws Exception;

    abstract List<ExtractQuery> extractQuery(DBRoute dbRoute, final String sql, final Object[] params, TraceSpan ts) throws SQLException;
    
    /**
     * Returns false at once for a null or empty name; otherwise it maps a sharded table to its
     * original snapshot name and checks KSQL_USERTABLES, so the answer is whether the first
     * rs.next() succeeds.
     */
    boolean exitsTable(DBRoute dbRoute, String tableName, TraceSpan ts) {
        if (tableName == null || tableName.length() == 0) return false;
        tableName = getOriginalsnapTableNameIfShardingTable(tableName);
        String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME=?";
        return query(dbRoute, sql, new Object[]{ tableName }, rs -> rs.next(), ts);
    }

    /**
     * Lists names from "show tables", dropping null names and any whose lower-cased form starts
     * with "temp_" or "tmp_"; "TMP_ORDER" is skipped while "T_ORDER" is kept.
     */
    List<String> getTables(DBRoute dbRoute, TraceSpan ts) {
        String sql = "show tables";
        return query(dbRoute, sql, null, rs -> {
            List<String> result = new LinkedList<>();

            while (rs.next()) {
                String tableName = rs.getString(1);

                if (tableName == null) {
                    continue;
                }

                String tableNameLowerCase = tableName.toLowerCase();

                if (!tableNameLowerCase.startsWith("temp_")
                        && !tableNameLowerCase.startsWith("tmp_")) {
                    result.add(tableName);
                }
            }

            // The names are returned as an ArrayList in the order the database listed them.
            return new ArrayList<>(result);
        }, ts);
    }
    
    /**
     * Same lookup as exitsTable, but the given name is used as is, without mapping a sharded table
     * to its original snapshot name.
     */
    boolean exitsTableForManger(DBRoute dbRoute, String tableName, TraceSpan ts) {
        if (tableName == null || tableName.length() == 0) return false;
        String sql = "SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME=?";
        return query(dbRoute, sql, new Object[]{ tableName }, rs -> rs.next(), ts);
    }
    
    /**
     * Maps a sharded table to its original snapshot name, then reports whether KSQL_INDEXES has a
     * row for that table and index; only a null or empty table name short-cuts to false, and the
     * index name is sent as given.
     */
    boolean existsIndex(DBRoute dbRoute, String tableName, String indexName, TraceSpan ts) {
        if (tableName == null || tableName.length() == 0)
            return false;
        tableName = getOriginalsnapTableNameIfShardingTable(tableName);
        String sql = "SELECT 1 FROM KSQL_INDEXES  WHERE KSQL_TABNAME=? and KSQL_INDNAME=?";
        return query(dbRoute, sql, new Object[]{ tableName, indexName }, rs -> rs.next(), ts);
    }

    /**
     * Zero or one route counts as the same database. For more routes it opens a connection per
     * route only to read its sharing id, and answers true when at most one distinct id was seen;
     * routes with ids A, A and B give a set of size 2 and so false.
     */
    boolean isUseTheSameDatabase(String... dbRoutes) {
        if (dbRoutes == null || dbRoutes.length < 2) return true;

        Set<String> ids = new HashSet<>();
        for (String dbRoute : dbRoutes) {
            // Each connection is closed by try-with-resources right after its id is read.
            try (DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(dbRoute, false)) {
                ids.add(con.getDBConfig().getSharingId());
            } catch (SQLException e) {
                // SQL errors while opening a connection are wrapped, so the method only throws
                // unchecked exceptions.
                throw SecureExceptionUtil.wrapSQLException(e);
            }
        }
        return ids.size() < 2;
    }

    <T> T query(DBRoute dbRoute, String sql, Object[] params, ResultSetHandler<T> rh, TraceSpan ts) {
        // Uses a fresh connection from getConnection and asks the abstract query to close both
        // connection and resource; any resource still returned is closed here with its connection
        // before the handler's result is returned.
        QueryResult<T> ret = query(dbRoute, getConnection(dbRoute, sql, ts), true, sql, rh, true, params);
        if (ret.getResource() != null) {
            ret.getResource().closeWithConnection();
        }
        return ret.getResult();
    }

    /**
     * 充分使用QueryMeta中的字段定义信息
     */
    DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, QueryMeta queryMeta, TraceSpan ts) {
        // The connection is taken before the algo-key hint is added, so the table and read/write
        // parsing in getConnection sees the SQL without the hint.
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        sql = getSqlWithAlgoKey(algoKey, sql);
        // Both close flags are false because the DataSet keeps reading from the open ResultSet;
        // the handler builds or fixes the QueryMeta from the ResultSet and database type, converts
        // the ResultSet with it and hands it to Algo under algoKey.
        QueryResult<DataSet> ret = query(dbRoute, con, false, sql, rs -> {
            QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs, con.getDBConfig().getDBType());
            rs = qm.convertResultSet(rs);
            return Algo.create(algoKey).createDataSet(rs, qm.getRowMeta());
        }, false, params);
        DataSet ds = ret.getResult();
        // Resource and connection are released only when the DataSet is closed, so callers must
        // close it, as the metadata helpers below do with try-with-resources; an unclosed DataSet
        // keeps its connection.
        ds.addListener(new DataSet.Listener() {
            public void afterClosed() {
                if (ret.getResource() != null) {
                    ret.getResource().closeWithConnection();
                }
            }
        });
        return ds;
    }

    /**
     * 按fetchSize分批读取结果的查询
     */
    PeekingDataSet queryPeekingDataSet(String algoKey, DBRoute dbRoute, String sql, Object[] params, int fetchSize, QueryMeta queryMeta, TraceSpan ts) {
        // Same flow as queryDataSet, except that the handler passes the converted ResultSet, row
        // meta and fetchSize to a PeekingDataSet.
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        sql = getSqlWithAlgoKey(algoKey, sql);
        QueryResult<PeekingDataSet> ret = query(dbRoute, con, false, sql, rs -> {
            QueryMeta qm = QueryMeta.createOrFixQueryMeta(queryMeta, rs, con.getDBConfig().getDBType());
            rs = qm.convertResultSet(rs);
            return new PeekingDataSet(algoKey, rs, qm.getRowMeta(), fetchSize);
        }, false, params);
        PeekingDataSet ds = ret.getResult();
        // The close listener sits on the remaining part of the PeekingDataSet, so the connection
        // is freed when that remaining DataSet is closed.
        ds.getRemaining().addListener(new DataSet.Listener() {
            public void afterClosed() {
                if (ret.getResource() != null) {
                    ret.getResource().closeWithConnection();
                }
            }
        });
        return ds;
    }

    /**
     * 在sql前加上以algoKey为内容的提示，由系统属性db.sql.withAlgoKey控制是否启用
     */
    private String getSqlWithAlgoKey(String algoKey, String sql) {
        // Every early return hands back the SQL untouched: when the feature is off, when the key
        // is blank, or when it is longer than 128 characters; only the last two are logged, the
        // blank case with a stack trace.
        if (!SQL_WITH_ALGO_KEY) {
            return sql;
        }
        if (null == algoKey || "".equals(algoKey.trim())) {
            log.warn("AlgoKey is null or empty.", new Throwable("AlgoKey_Empty_Stack"));
            return sql;
        }
        if (algoKey.length() > 128) {
            log.warn("AlgoKey is too long:{} .", algoKey);
            return sql;
        }
        // Filtering can shorten the key, so "a b-c" becomes "abc" in the hint.
        algoKey = algoKeyFilter(algoKey);
        boolean isDialect = false;
        sql = sql.trim();
        if (sql.startsWith(DIALECT_PREFIX)) {
            isDialect = true;
            sql = sql.substring(DIALECT_PREFIX_LENGTH);
            // 去掉所有重复的方言前缀
            while (sql.startsWith(DIALECT_PREFIX)) {
                sql = sql.substring(DIALECT_PREFIX_LENGTH);
            }
        }
        if (isDialect) {
            return DIALECT_PREFIX + String.format(SQL_HINT_TEMPLATE, algoKey) + sql;
        }
        return String.format(SQL_HINT_TEMPLATE, algoKey) + sql;
    }

    /**
     * 只保留字母、数字、下划线、点和$
     */
    private String algoKeyFilter(String algoKey) {
        // Works on the string's bytes in the platform default charset, copying only allowed bytes
        // into a buffer of the same size and then cutting it to the count kept; "my-key.v1"
        // becomes "mykey.v1".
        byte[] bytes = algoKey.getBytes();
        byte[] result = new byte[bytes.length];
        int length = 0;
        for (byte b : bytes) {
            boolean allow = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9');
            allow |= (b == '_');
            allow |= (b == '.');
            allow |= (b == '$');
            if (allow) {
                result[length] = b;
                length++;
            }
        }
        return new String(Arrays.copyOf(result, length));
    }

    /**
     * Changes only the calling thread's flag; other threads keep their own.
     */
    void setAccessible(boolean accessible) {
        thAccessible.get().set(accessible);
    }

    /**
     * Called from checkThreadContext before each connection is taken; when the flag is false it
     * throws IllegalArgumentException naming the thread and the SQL.
     */
    void checkAccessible(String sql) {
        if (!thAccessible.get().get()) {
            throw new IllegalArgumentException(
                    "[" + Thread.currentThread() + Resources.get("bos-dbengine", "AbstractDBImpl_0", "]线程, DB已被设置为不可使用: ") + sql);
        }
    }

    /**
     * Updates both the system property and the field at once, without waiting for the observer
     * registered in init.
     */
    void setSqlOut(boolean sqlOut) {
        System.setProperty("db.sql.out", String.valueOf(sqlOut));
        this.enableOutSQL = sqlOut;
    }

    boolean isSqlOut() {
        return enableOutSQL;
    }

    boolean isErrorLogWithConnection() {
        return errorLogWithConnection;
    }

    public boolean isThrowWithConnectionLifeCycle() {
        return throwWithConnectionLifeCycle;
    }

    /**
     * Also hands the same logger to XDBExecutor so both layers write SQL messages to one place;
     * being static, it applies to every instance.
     */
    static void setSqlLogger(SqlLogger sqlLogger) {
        BaseDB.sqlLogger = sqlLogger;
        XDBExecutor.setSqlLogger(sqlLogger);
    }

    /**
     * Order matters here: the thread and accessibility check and DBStat recording come first, then
     * the SQL is parsed once to learn its main table, all its tables and whether it writes. That
     * result picks the route key, the alone or shared connection, and whether to wait for the
     * tables to become writable or readable. Exceptions in the inner block, including the
     * null-route IllegalArgumentException, come out wrapped as runtime exceptions, while those
     * from checkThreadContext propagate unchanged.
     */
    protected DelegateConnection getConnection(DBRoute dbRoute, String sql, TraceSpan ts) {
        try (TraceSpan tts = Tracer.create("DB", tracer_getconnection)) {
            checkThreadContext(sql);

            DBStat dbStat = DBStat.get();
            if (dbStat != null) {
                // Recorded before the route check, so a statement that then fails for a null route
                // still appears in the statistics.
                dbStat.getSQLList().add(sql);
            }

            try {
                if (dbRoute == null)
                    throw new IllegalArgumentException(Resources.get("bos-dbengine", "AbstractDBImpl_1", "dbRoute不能为null, sql=") + sql);

                RWTableInfo si = RWTableInfo.parseRWTableInfo(sql);
                String routeKey;
                // A route with an empty table route key uses its general key; otherwise SQL whose
                // main table was found gets that table's key, and SQL without one falls back to
                // the general key.
                if (dbRoute.hasEmptyTableRouteKey()) {
                    routeKey = dbRoute.getRouteKey();
                } else if (si.getMainTable() != null) {
                    routeKey = dbRoute.getTableRouteKey(si.getMainTable());
                } else {
                    routeKey = dbRoute.getRouteKey();
                }
                DBShardingRuntime dbShardingRuntime = DBShardingRuntime.get();
                // Turned into an array because the audit, the TX call and the sharding waits all
                // take the table names that way.
                String[] tableNames = si.getAllTables().toArray(new String[si.getAllTables().size()]);

                // Both the global audit switch and the table-count key must be on; the number of
                // tables is audited with the SQL as detail.
                if (Audit.isEnable() && Audit.isEnable(audit_sql_table_count)) {
                    Audit.auditDirect(audit_sql_table_count, tableNames.length, 0L, 0L,
                            new Object[]{ sql });
                }

                DelegateConnection con;
                // The second argument is true only for SQL that does not write, and the alone or
                // shared choice follows the queryAlone flag.
                if (thQueryAlone.get().get()) {
                    con = (DelegateConnection) TX.__getAloneConnection(routeKey, !si.isWritedSQL(), si.getMainTable(), tableNames);
                } else {
                    con = (DelegateConnection) TX.__getConnection(routeKey, !si.isWritedSQL(), si.getMainTable(), tableNames);
                }

                // Logs whether the connection is alone or shared, slave or master, and for read or
                // write, only when splitting-read connection logging and info logging are both on;
                // the buffer is sized as 36 characters plus the SQL.
                if (SplittingReadConfig.isSplittingLogConnection() && log.isInfoEnabled()) {
                    StringBuilder conLog = new StringBuilder(36 + sql.length());
                    conLog.append("[Connection] ");
                    conLog.append(thQueryAlone.get().get() ? "alone" : "share").append(", ");
                    conLog.append(con.getDBConfig().isReadOnly() ? "slave" : "master");
                    conLog.append(" for ").append(si.isWritedSQL() ? "write" : "read");
                    conLog.append(":\n").append(sql);
                    log.info(conLog.toString());
                }

                // A write waits until its tables are writable and is recorded on the connection
                // before the transaction checks run, so a write refused below has already been
                // recorded.
                if (si.isWritedSQL()) {
                    dbShardingRuntime.waitForWriteable(tableNames);
                    con.addWrited(sql);
                    if (TX.inTX()) {
                        // Checked only when checkRollbackedWrite is on; otherwise writes go ahead
                        // in a rollback-only transaction.
                        if (checkRollbackedWrite && TX.__getTXContext().isRollback()) {
                            throw new IllegalStateException(
                                    "Current transaction has been marked as rollback-only, can not continue to execute writable sql: "
                                            + sql);
                        }
                        // A failing multi-database write check is logged and rethrown with a
                        // message carrying the SQL, keeping the original as cause.
                        try {
                            TX.__checkMultiDBWrited();
                        } catch (Exception e) {
                            String msg = Resources.get("bos-dbengine", "AbstractDBImpl_2", "一个事务内不能同时写入多个数据库，SQL: ") + sql;
                            log.error(msg, e);
                            throw new RuntimeException(msg, e);
                        }
                        // Runs only for writes inside a transaction, after both checks have
                        // passed, and calls __beginOfWrittedDuration on the root transaction
                        // handle.
                        TX.__getTransRootTXHandle().__beginOfWrittedDuration();
                    }
                } else {
                    dbShardingRuntime.waitForReadable(tableNames);
                }

                traceConnection(con, si.isWritedSQL(), tts);
                return con;
            } catch (Exception e) {
                throw KDExceptionKit.wrapRuntimeException(e);
            }
        }
    }

    private void traceConnection(DelegateConnection con, boolean writedSQL, TraceSpan tts) {
        // Does nothing unless tracing is active and both the DB type and its "con" tag are
        // enabled, so the URL lookup is skipped otherwise.
        if (Tracer.isTracing() && TraceConfig.isTypeEnable("DB") && TraceConfig.isTagEnable("DB", tracer_con)) {// 只有追踪启用才进入
            String url;
            try {
                url = con.getSimpleURL();
            } catch (SQLException e) {
                // If the URL cannot be read, the error message is recorded in its place instead of
                // failing the connection.
                url = e.getMessage();
            }
            // The tag reads like "inTX=true, propagation=..., sql_rw=w, con_rw=rw, url=...", where
            // con_rw is "r" only when the connection is currently used for read only.
            String tagValue = "inTX=" + con.inTX() + ", propagation=" + con.getTXPropagation() +
                    ", sql_rw=" + (writedSQL ? "w" : "r") + ", con_rw=" + (con.currentIsUseForReadOnly() ? "r" : "rw") + ", url=" + url;
            tts.addTag(tracer_con, tagValue);
        }
    }

    private void checkThreadContext(String sql) {
        checkAccessible(sql);
        // Skips the check when bos.checkThreadContext is set to anything other than "true", or
        // when the thread is managed; because && binds tighter than ||, a managed thread always
        // passes, and an unset property or "true" keeps the check on for other threads.
        String checkProperty = System.getProperty("bos.checkThreadContext");
        if (checkProperty != null && !"true".equals(checkProperty) || ManagedThreadFeature.isManaged()) {
            return; // 已关闭检查或者为托管线程
        }
        // The message names the thread and the SQL and, when managed-thread tracing is on, gets
        // the recorded trace appended; it is logged with a stack trace before being thrown.
        String msg = "[" + Thread.currentThread() + Resources.get("bos-dbengine", "AbstractDBImpl_3", "]请使用线程池(ThreadPools)创建的线程访问数据库:") + sql;
        if (ManagedThreadFeature.isTraceManagedThreadFeatureEnabled()) {
            msg += "\n" + ManagedThreadFeature.getAndRemoveManagedThreadTrace();
        }
        log.error(msg, new Throwable("Db thread context check fail."));
        throw new RuntimeException(msg);
    }

    /**
     * Builds an ExceptionWrapper from the cause, connection, SQL, parameters and the current
     * logging and display settings, and logs its log cause when sqlLogError is on. It does not
     * throw: it returns the rethrow cause, which the caller must throw.
     */
    protected Throwable rethrow(DelegateConnection conn, Throwable cause, String sql, Object... params) {
        ExceptionWrapper.Builder builder = ExceptionWrapper.newBuilder();
        builder.setCause(cause)
                .setConn(conn)
                .setSql(sql)
                .setParams(params)
                .setErrorLogWithConnection(errorLogWithConnection)
                .setThrowWithConnectionLifeCycle(throwWithConnectionLifeCycle)
                .setLogWithParameter(logWithParameter)
                .setShowExceptionMode(showExceptionMode);
        ExceptionWrapper wrapper = builder.build();

        if (sqlLogError) {
            log.error(wrapper.getLogCause());
        }
        return wrapper.getRethrowCause();
    }

    /**
     * Null is ignored, shouldRollback is passed through to the connection, and SQL errors on close
     * are swallowed.
     */
    protected void close(DelegateConnection conn, boolean shouldRollback) {
        if (conn != null) {
            try {
                conn.close(shouldRollback);
            } catch (SQLException e) {
                // ignore
            }
        }
    }

    /**
     * Skips a null or already closed ResultSet; SQL errors from isClosed or close are swallowed.
     */
    protected void close(ResultSet rs) {
        try {
            if (rs != null && !rs.isClosed()) {
                rs.close();
            }
        } catch (SQLException e) {
            // ignore
        }
    }

    /**
     * Same handling as for a ResultSet: null or closed statements are skipped and SQL errors
     * swallowed.
     */
    protected void close(Statement stmt) {
        try {
            if (stmt != null && !stmt.isClosed()) {
                stmt.close();
            }
        } catch (SQLException e) {
            // ignore
        }
    }

    protected void audit(String sql) {
        SqlAuditor.auditAll(sql);
    }

    /**
     * Formats at most 200 parameters, putting strings in single quotes and others in their string
     * form; {1, "x", null} gives "1,'x',null", and 250 parameters give the first 200 followed by
     * "...(250)". Null or no parameters give an empty result.
     */
    private String toParameterString(Object[] params) {
        if (params == null || params.length == 0) {
            return "";
        }
        int len = Math.min(200, params.length);
        StringBuilder s = new StringBuilder(len * 8);
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                s.append(',');
            }
            if (params[i] instanceof String) {
                s.append('\'').append(params[i]).append('\'');
            } else {
                s.append(params[i]);
            }
        }
        if (len < params.length) {
            s.append("...(").append(params.length).append(')');
        }
        return s.toString();
    }

    /**
     * Wraps the single parameter array in a one-element list only when logWithParameter is on, so
     * otherwise no parameters reach the log. ts is a start time in milliseconds, which the other
     * overload subtracts from the current time.
     */
    protected void logSQLCost(DBRoute dbRoute, DelegateConnection con, String sql, Object[] params, long ts) {
        List<Object[]> paramsList = logWithParameter ?
                Collections.singletonList(params) : null;
        logSQLCost(dbRoute, con, sql, paramsList, ts);
    }

    /**
     * Does nothing unless a SqlLogger is set or info logging is on. The message holds dbLogTag,
     * the route's key, the connection's key and id, the SQL, optional parameter lines and the
     * cost; a start 120 ms before now ends with "#cost:120ms".
     */
    protected void logSQLCost(DBRoute dbRoute, DelegateConnection con, String sql, List<Object[]> paramsList, long ts) {
        if ((sqlLogger != null || log.isInfoEnabled())) {
            long ms = System.currentTimeMillis() - ts;
            StringBuilder msg = new StringBuilder(dbLogTag).append("----sql@").append(dbRoute.getRouteKey()).append("->")
                    .append(con.getRouteKey()).append("#con").append(con.id()).append("----\r\n").append(sql);
            if (logWithParameter && paramsList != null && paramsList.size() > 0) {
                int i = 0;
                // Each non-empty parameter set adds one line; after the 20th set, empty ones
                // included, the total count is appended and the loop stops, so 25 sets log 20
                // lines plus "...(25)".
                for (Object[] params : paramsList) {
                    if (params != null && params.length > 0) {
                        msg.append("\r\n").append(toParameterString(params));
                    }
                    // 最多记录20组参数
                    if (++i == 20) {
                        msg.append("\r\n...(").append(paramsList.size()).append(')');
                        break;
                    }
                }
            }
            msg.append("\r\n").append("#cost:").append(ms).append("ms\r\n");
            // A configured SqlLogger takes the message in place of the DB log, never both.
            if (sqlLogger != null) {
                sqlLogger.logMessage(msg.toString());
            } else {
                log.info(msg.toString());
            }
        }
    }

    /**
     * Returns an empty list for a null or empty name; otherwise it maps a sharded table, finds the
     * database type, runs that type's column query with the name cased by tableNameForDialect, and
     * reads the name and data type from each row. Types other than Oracle, DM, MySQL and
     * PostgreSQL throw, and every failure is rewrapped as a runtime exception.
     */
    protected List<FieldInfo> getFieldInfo(DBRoute dbRoute, String tableName, TraceSpan ts) {
        if (tableName == null || tableName.length() == 0) return Collections.emptyList();

        tableName = getOriginalsnapTableNameIfShardingTable(tableName);
        DBType dbType = getDBType(dbRoute);
        // The DataSet is closed by try-with-resources, which through its listener also releases
        // the connection taken by queryDataSet.
        try (DataSet ds = queryDataSet("getIndexInfo", dbRoute, getFieldInfoQuerySql(dbType, tableName),
                new Object[]{ tableNameForDialect(dbType, tableName) }, null, ts)) {
            List<FieldInfo> ret = new ArrayList<>(16);
            while (ds.hasNext()) {
                Row row = ds.next();
                String fieldName = row.getString(0);
                String dataType = row.getString(1);
                ret.add(new FieldInfo(fieldName, dataType));
            }
            return ret;
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * Each query is marked as dialect SQL; the MySQL one keeps only the current schema, while the
     * PostgreSQL one filters on table name alone.
     */
    private String getFieldInfoQuerySql(DBType dbType, String tableName) {
        String querySql;
        if (DBType.Oracle == dbType || DBType.DM == dbType) {
            querySql = "/*dialect*/SELECT COLUMN_NAME, DATA_TYPE FROM USER_TAB_COLUMNS WHERE TABLE_NAME = ?";
        } else if (DBType.MySQL == dbType) {
            querySql = "/*dialect*/SELECT column_name,data_type FROM information_schema.COLUMNS WHERE table_name = ? AND table_schema = SCHEMA ()";
        } else if (DBType.PostgreSQL == dbType) {
            querySql = "/*dialect*/SELECT column_name,data_type FROM information_schema.columns WHERE table_name = ?";
        } else {
            throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
        }
        return querySql;
    }

    /**
     * Groups rows by index name: the first row for a name creates the IndexInfo, and later rows
     * add fields to it in row order. The groups sit in a HashMap, so the order of the returned
     * indexes does not follow the query order. Unsupported database types throw, wrapped as a
     * runtime exception.
     */
    protected List<IndexInfo> getIndexInfo(DBRoute dbRoute, String tableName, TraceSpan ts) {

        if (tableName == null || tableName.length() == 0) return Collections.emptyList();

        tableName = getOriginalsnapTableNameIfShardingTable(tableName);
        DBType dbType = getDBType(dbRoute);
        try (DataSet ds = queryDataSet("getIndexInfo", dbRoute, getIndexInfoQuerySql(dbType, tableName),
                new Object[]{ tableNameForDialect(dbType, tableName) }, null, ts)) {
            Map<String, IndexInfo> retMap = new HashMap<>(8);
            while (ds.hasNext()) {
                Row row = ds.next();
                String indexName = row.getString(0);
                String fieldName = row.getString(1);
                String sortType = row.getString(2);
                String descColumnName = row.getString(3);
                IndexInfo existIndexInfo = retMap.get(indexName);
                // The MySQL and PostgreSQL queries always return null in the fourth column, so
                // only Oracle and DM rows can take this branch; a descending column then gets its
                // field name from the column expression with double quotes removed.
                if (descColumnName != null && "DESC".equals(sortType)) {
                    fieldName = descColumnName.replace("\"", "");// 降序索引取表达式中的字段名
                }
                if (existIndexInfo != null) {
                    existIndexInfo.addIndexFieldInfo(new IndexInfo.IndexFieldInfo(fieldName, sortType));
                    continue;
                }
                List<IndexInfo.IndexFieldInfo> indexFieldInfo = new ArrayList<>(8);
                indexFieldInfo.add(new IndexInfo.IndexFieldInfo(fieldName, sortType));
                retMap.put(indexName, new IndexInfo(indexName, indexFieldInfo));
            }
            return new ArrayList<>(retMap.values());
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * Each query returns index name, column, an ASC or DESC sort type and a fourth column that is
     * non-null only on Oracle and DM, whose query is also ordered by uniqueness descending.
     */
    private String getIndexInfoQuerySql(DBType dbType, String tableName) {
        String querySql;
        if (DBType.Oracle == dbType || DBType.DM == dbType) {
            querySql = "/*dialect*/" + "SELECT uidx.index_name as index_name, uidxc.column_name as column_name, uidxc.descend as sort_type, uie.column_expression as desc_column_name FROM USER_INDEXES uidx LEFT JOIN user_ind_expressions uie ON uie.index_name = uidx.index_name," +
                    "USER_IND_COLUMNS uidxc WHERE uidx.table_name=uidxc.table_name AND uidx.index_name = uidxc.index_name AND uidx.table_name= ? ORDER BY uidx.uniqueness DESC";
        } else if (DBType.MySQL == dbType) {
            querySql = "/*dialect*/" + "SELECT INDEX_NAME, COLUMN_NAME, if(`COLLATION`='A','ASC','DESC') SORT_TYPE, null as PLACE_HOLDER FROM INFORMATION_SCHEMA.STATISTICS WHERE TABLE_SCHEMA = SCHEMA() AND (TABLE_NAME = ?)";
        } else if (DBType.PostgreSQL == dbType) {
            querySql = "/*dialect*/" + "SELECT c2.relname AS index_name, pg_get_indexdef (c2.oid,(i.keys ).n, FALSE) AS COLUMN_NAME, CASE i.indoption [ (i.keys ).n - 1 ] & 1 WHEN 1 THEN 'DESC' ELSE 'ASC' END AS sort_type, NULL AS place_holder FROM pg_class c1 JOIN ( " +
                    "SELECT i.indexrelid, i.indrelid, i.indoption, information_schema._pg_expandarray (i.indkey) AS keys FROM pg_index i ) i ON (c1.oid = i.indrelid) JOIN pg_class c2 ON (c2.oid = i.indexrelid) JOIN pg_am am ON (c2.relam = am.oid)" +
                    " WHERE c1.relname = ?";
        } else {
            throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
        }
        return querySql;
    }

    /**
     * Same check as getOriginalsnapTableNameIfShardingTable, but it returns the prototype table
     * name.
     */
    @Deprecated
    String getProtoTableNameIfShardingTable(String tableName) {
        if (DB.isXDBEnable()) {
            ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
            if (config != null && config.isEnabled()) {
                return TableName.of(tableName).getPrototypeTable();
            }
        }
        return tableName;
    }

    /**
     * The name is replaced by its original snapshot table only when XDB is enabled and the table
     * has an enabled sharding config; any other name comes back as given.
     */
    String getOriginalsnapTableNameIfShardingTable(final String tableName) {
        if (DB.isXDBEnable()) {
            ShardingConfig config = XDBConfig.getShardingConfigProvider().getConfig(tableName);
            if (config != null && config.isEnabled()) {
                return TableName.of(tableName).getOriginalsnapTable();
            }
        }
        return tableName;
    }

    /**
     * Opens a short-lived connection on the route key, with the write-archive check skipped, just
     * to read its XDB type, maps that onto this package's DBType and closes the connection on
     * return. An unmapped type throws with the lower-cased product name, and SQL errors are
     * wrapped.
     */
    public DBType getDBType(DBRoute dbRoute) {
        try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(dbRoute.getRouteKey(), false)) {
            kd.bos.xdb.datasource.DBType dbType = ((DelegateConnection) con).getDBType();
            switch (dbType) {
                case oracle:
                    return DBType.Oracle;
                case mysql:
                    return DBType.MySQL;
                case postgresql:
                    return DBType.PostgreSQL;
                case gs:
                    return DBType.GS;
                case dm:
                    return DBType.DM;
                case gs100:
                    return DBType.GS100;
                case sqlserver:
                    return DBType.SQLServer;
                default:
                    throw new RuntimeException(Resources.get("bos-dbengine", "DB_0", "不支持数据库类型: ") + dbType + '/'
                            + con.getMetaData().getDatabaseProductName().toLowerCase());
            }
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    /**
     * Unlike the column and index queries, this one also covers SQL Server; the Oracle, DM and
     * PostgreSQL queries order key columns by position, so a composite key comes back in key
     * order.
     */
    private String getPrimaryKeysQuerySql(DBType dbType, String tableName) {
        String querySql;

        if (DBType.Oracle == dbType || DBType.DM == dbType) {
            querySql = "/*dialect*/" +
                    "select col.column_name from user_constraints con, user_cons_columns col where con.constraint_name = col.constraint_name and con.constraint_type='P' and col.table_name = ? order by position";
        } else if (DBType.MySQL == dbType) {
            querySql = "/*dialect*/" +
                    "select column_name from information_schema.key_column_usage where table_name = ? and TABLE_SCHEMA = schema() and constraint_name= 'PRIMARY'";
        } else if (DBType.PostgreSQL == dbType) {
            querySql = "/*dialect*/" +
                    "select kcu.column_name as key_column from information_schema.table_constraints tco join information_schema.key_column_usage kcu on kcu.constraint_name = tco.constraint_name and kcu.constraint_schema = tco.constraint_schema and kcu.constraint_name = tco.constraint_name where tco.constraint_type = 'PRIMARY KEY' and kcu.table_name = ? order by kcu.ordinal_position";
        } else if (DBType.SQLServer == dbType) {
            querySql = "/*dialect*/" +
                    "select c.name from sysindexes i join sysindexkeys k on i.id = k.id and i.indid = k.indid join sysobjects o on i.id = o.id join syscolumns c on i.id=c.id and k.colid = c.colid where o.xtype = 'U' and exists(select 1 from sysobjects where xtype = 'PK' and name = i.name) and o.name= ?";
        } else {
            throw new RuntimeException("dbType " + dbType.name() + " not supported yet!");
        }

        return querySql;
    }

    private String tableNameForDialect(DBType dbType, String tableName) {
        // Oracle, DM and SQL Server names are upper-cased, PostgreSQL and MySQL names lower-cased (as KSQL
        // makes the tables), and other types are passed unchanged. Example: "t_a" becomes "T_A" on Oracle.
        if (DBType.Oracle == dbType || DBType.DM == dbType || DBType.SQLServer == dbType) {
            return tableName.toUpperCase();
        } else if (DBType.PostgreSQL == dbType || DBType.MySQL == dbType) {
            return tableName.toLowerCase();
        }
        return tableName;
    }

    /**
     * Same pattern as getFieldInfo: an empty list for a blank name, otherwise the first column of
     * each row of the dialect query, giving one entry per key column.
     */
    protected List<String> getPrimaryKeys(DBRoute dbRoute, String tableName, TraceSpan ts) {
        if (tableName == null || tableName.length() == 0) return Collections.emptyList();

        tableName = getOriginalsnapTableNameIfShardingTable(tableName);
        DBType dbType = getDBType(dbRoute);
        try (DataSet ds = queryDataSet("getPrimaryKeys", dbRoute, getPrimaryKeysQuerySql(dbType, tableName),
                new Object[]{ tableNameForDialect(dbType, tableName) }, null, ts)) {
            List<String> ret = new ArrayList<>(1);// 可能有多个主键
            while (ds.hasNext()) {
                Row row = ds.next();
                ret.add(row.getString(0));
            }
            return ret;
        } catch (Exception e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * Unlike the other lookups there is no blank-name shortcut; the name is mapped if sharded and
     * the columns are read from KSQL_USERCOLUMNS through the closing query helper.
     */
    protected List<String> getColumnNames(DBRoute dbRoute, String table, TraceSpan ts) {
        table = getOriginalsnapTableNameIfShardingTable(table);
        String sql = "SELECT KSQL_COL_NAME FROM KSQL_USERCOLUMNS WHERE KSQL_TABNAME =?";
        return query(dbRoute, sql, new Object[]{ table }, new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws Exception {
                List<String> columnNames = new ArrayList<>(16);
                while (rs.next()) {
                    columnNames.add(rs.getString(1));
                }
                return columnNames;
            }
        }, ts);
    }

    /**
     * 参数数量超过batchExecuteSplitSize时按该大小分批执行，并按顺序合并各批的结果
     */
    protected int[] splitExecuteBatch(List<Object[]> paramsList, SplitExecuteBatch execute) throws SQLException {
        // With the default of 50000, a list of 120000 sets runs as three calls of 50000, 50000 and
        // 20000, whose result arrays are joined in that order; a list of exactly 50000, or a split
        // size of zero or below, runs as one call. A failing call throws at once, and earlier
        // calls are not undone here.
        if (batchExecuteSplitSize > 0 && paramsList.size() > batchExecuteSplitSize) {
            // Lists.partition gives consecutive sublist views of the original list, so no
            // parameter set is reordered.
            List<List<Object[]>> shardList = Lists.partition(paramsList, batchExecuteSplitSize);

            List<int[]> shardExecuteResult = new ArrayList<>(shardList.size());
            int totalCount = 0;
            for (List<Object[]> shardParamsList : shardList) {
                int[] r = execute.apply(shardParamsList);
                totalCount += r.length;
                shardExecuteResult.add(r);
            }
            // Sized from the lengths the calls actually returned, so the merged array is exactly
            // as long as their sum.
            int[] result = new int[totalCount];
            int pos = 0;
            for (int[] shardResult : shardExecuteResult) {
                System.arraycopy(shardResult, 0, result, pos, shardResult.length);
                pos += shardResult.length;
            }
            return result;
        }

        return execute.apply(paramsList);
    }

    /**
     * Callback that runs one slice of parameter sets and returns its counts; a SQLException it
     * throws passes straight out of splitExecuteBatch.
     */
    @FunctionalInterface
    protected interface SplitExecuteBatch {

        public int[] apply(List<Object[]> paramsList) throws SQLException;
    }
}
