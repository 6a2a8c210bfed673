/*
 * Runs SQL for queries, updates, single statements and batches on routed connections, adding SQL
 * logging, audit hooks, per-thread query timeouts and optional cost logging around plain JDBC
 * statements. Entry points that take only a DBRoute open a connection and pass it to overloads
 * that also take a close flag. Those overloads decide in their finally blocks what to release. A
 * failure sets a rollback flag, and the connection is closed with rollback when the caller asked
 * for closing or when TX.inTX() reports no active transaction. Queries left open hand their
 * statement and result set to a QueryResource. Timeouts come from a thread-local chain of
 * TimeoutImpl scopes that falls back to the configured value.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.audit.sql.ForbidHardSQL;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.extract.ExtractQueryImpl;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDExceptionKit;
import kd.bos.exception.SecureExceptionUtil;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.DisCardUtil;
import kd.bos.xdb.ParameterSetter;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.merge.WrapCloseResultSet;

public final class DBImpl extends BaseDB {

    /**
     * One eagerly built instance shared by every caller; the private constructor runs init exactly
     * once.
     */
    private static final DBImpl self = new DBImpl();

    public static DBImpl getInstance() {
        return self;
    }

    private DBImpl() {
        init();
    }

    @Override
    protected void init() {
        super.init();
        // Space-as-empty-string handling is set up from configuration before any statement runs.
        SpaceAsEmptyString.setupSpaceAsEmptyStringByConfig();
        // Keeps queryTimeoutSeconds in step with the "db.query.timeout" setting, defaulting to
        // 300; it applies only when the thread has no timeout scope open.
        ConfigurationUtil.observeInteger("db.query.timeout", 300, value -> queryTimeoutSeconds = value);
    }

    /**
     * Runs the query with close=false, an identity handler and result-set conversion, so the live
     * converted ResultSet leaves this method. Closing the returned wrapper closes the
     * QueryResource that query created to hold the statement, result set and connection.
     */
    public ResultSet queryExtracted(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        QueryResult<ResultSet> ret = query(dbRoute, con, false, sql, rs -> rs, true, params);
        try {
		    // The resource is null-checked because query returns no resource in the branch where
		    // it has already closed everything.
		    return new WrapCloseResultSet(ret.getResult(), () -> {
                if (ret.getResource() != null) ret.getResource().close();
            }, false);
        } catch (SQLException e) {
            throw SecureExceptionUtil.wrapSQLException(e);
        }
    }

    @Override
    int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        // Passes closeConn=true, so the connection opened here is released when the update
        // finishes.
        return update(dbRoute, getConnection(dbRoute, sql, ts), true, sql, params);
    }

    @Override
    boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        // A non-null params array becomes a one-row list and goes down the prepared path. Null
        // becomes an empty list, which executeBatch runs as a plain Statement. An empty but
        // non-null array still counts as one row.
        List<Object[]> paramsList;
        if (params != null) {
            paramsList = new ArrayList<>(1);
            paramsList.add(params);
        } else paramsList = Collections.emptyList();
        // Returns true as soon as any count is positive. For example {0} gives false, and a count
        // of -1 from a statement that produced a result set also gives false.
        int[] uc = executeBatch(dbRoute, sql, paramsList, ts);
        for (int c : uc) if (c > 0) return true;
        return false;
    }

    @Override
    int[] executeBatch(DBRoute dbRoute,
                       String sql,
                       List<Object[]> paramsList,
                       TraceSpan ts) {
        // closeConn=true ties the connection's lifetime to this one batch call.
        return executeBatch(dbRoute, getConnection(dbRoute, sql, ts), true, sql, paramsList);
    }

    @Override
    <T> QueryResult<T> query(DBRoute dbRoute,
                             DelegateConnection con,
                             boolean close,
                             String sql,
                             ResultSetHandler<T> rsh,
                             final boolean convertResultSet,
                             Object... params) {
        // Set by any failure; the finally block reads it to choose between closing with rollback
        // and keeping the connection for the running transaction.
        boolean rollback = false;
        QueryResource resource = null;
        try {
            Statement stmt = null;
            ResultSet rs = null;
            T result = null;
            // Start time for logSQLCost, which is recorded in finally on success and failure
            // alike.
            long ts = System.currentTimeMillis();
            try {
                if (sqlLogger != null) sqlLogger.logSQL(sql, params);
                if (Audit.isEnable()) audit(sql);
                // Null or zero-length params use a plain Statement with the SQL text. Anything
                // else uses a PreparedStatement filled by position.
                if (params == null || params.length == 0) {
                    // without args
                    stmt = con.createStatement(
                            ResultSet.TYPE_FORWARD_ONLY /*游动默认只进*/,
                            ResultSet.CONCUR_READ_ONLY /*只读取*/);
                    // Timeout comes from the innermost thread-local scope, or else the configured
                    // seconds. Statements are forward-only and read-only, with the shared fetch
                    // size.
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(fetch_size);
                    // 兼容存储过程等非查询语句
                    if (rsh instanceof ExResultSetHandler) {
                        // An ExResultSetHandler gets the first-is-result-set flag plus the
                        // statement and connection, so it can walk several results itself, for
                        // example from a stored procedure.
                        boolean firstIsResultSet = stmt.execute(sql);
                        TraceSpan tts = Tracer.create("DB", "result_handle");
                        try {
                            result = ((ExResultSetHandler<T>) rsh).handle(firstIsResultSet, stmt, con);
                        } finally {
                            if (tts != null) tts.close();
                        }
                    } else {
                        stmt.execute(sql);
                        // getResultSet reflects the first result. The ordinary handler receives
                        // it, after conversion when requested.
                        rs = stmt.getResultSet();
                        TraceSpan tts = Tracer.create("DB", "result_handle");
                        try {
                            // With convertResultSet, QueryMeta for the connection's DB type
                            // rewraps the result set before the handler reads it.
                            rs = convertResultSet ?
                                    QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType())
                                            .convertResultSet(rs) : rs;
                            result = rsh.handle(rs);
                        } finally {
                            if (tts != null) tts.close();
                        }
                    }
                    // ForbidHardSQL auditing happens only on this parameterless branch, and only
                    // after the statement succeeded.
                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }
                } else {
                    // with args
                    stmt = con.prepareStatement(sql,
                            ResultSet.TYPE_FORWARD_ONLY /*游动默认只进*/,
                            ResultSet.CONCUR_READ_ONLY /*只读取*/);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(fetch_size);
                    fillStatement((PreparedStatement) stmt, params);
                    // 兼容存储过程等非查询语句
                    if (rsh instanceof ExResultSetHandler) {
                        boolean firstIsResultSet = ((PreparedStatement) stmt).execute();
                        TraceSpan tts = Tracer.create("DB", "result_handle");
                        try {
                            result = ((ExResultSetHandler<T>) rsh).handle(firstIsResultSet, stmt, con);
                        } finally {
                            if (tts != null) tts.close();
                        }
                    } else {
                        ((PreparedStatement) stmt).execute();
                        rs = stmt.getResultSet();
                        TraceSpan tts = Tracer.create("DB", "result_handle");
                        try {
                            rs = convertResultSet ?
                                    QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType())
                                            .convertResultSet(rs) : rs;
                            result = rsh.handle(rs);
                        } finally {
                            if (tts != null) tts.close();
                        }
                    }
                }
            } catch (Throwable e) {
                // Statement and result set are closed right away so nothing leaks while the error
                // is rethrown with connection, SQL and params.
                rollback = true;
                close(rs);
                close(stmt);
                throw rethrow(con, e, sql, params);
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, con, sql, params, ts);
                }
                // 不立即关闭时, 结果集和语句交由QueryResource释放.
                if (close || (rollback && !TX.inTX())) {
                    close(rs);
                    close(stmt);
                    close(con, rollback);
                } else {
                    // Effectively final copies for the lambda. The QueryResource then owns the
                    // connection, the SQL, and a callback that closes this result set and
                    // statement.
                    ResultSet frs = rs;
                    Statement fstmt = stmt;
                    resource = new QueryResource(con, sql,
                            () -> {
                                close(frs);
                                close(fstmt);
                            });
                }
            }
            // The resource is null whenever this method already closed everything itself.
            return new QueryResult<>(result, resource);
        } catch (Throwable e) {
            // Any throwable, including the one built by rethrow, leaves as a runtime exception
            // from KDExceptionKit.
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    int update(DBRoute dbRoute, DelegateConnection conn, boolean closeConn, String sql, Object... params) {
        try {
            // Same lifecycle as query, except the statement is closed in every case because no
            // result outlives the call.
            boolean rollback = false;
            Statement stmt = null;
            int rows = 0;
            long ts = System.currentTimeMillis();
            try {
                if (sqlLogger != null) sqlLogger.logSQL(sql, params);
                if (Audit.isEnable()) audit(sql);
                if (params == null || params.length == 0) {
                    stmt = conn.createStatement(
                            ResultSet.TYPE_FORWARD_ONLY /*游动默认只进*/,
                            ResultSet.CONCUR_READ_ONLY /*只读取*/);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    // The parameterless branch sets only the timeout, with no fetch settings, and
                    // is the only branch that audits with ForbidHardSQL.
                    rows = stmt.executeUpdate(sql);
                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }
                } else {
                    stmt = conn.prepareStatement(sql,
                            ResultSet.TYPE_FORWARD_ONLY /*游动默认只进*/,
                            ResultSet.CONCUR_READ_ONLY /*只读取*/);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(fetch_size);
                    fillStatement((PreparedStatement) stmt, params);
                    // Returns the affected row count. It stays 0 only if execution never
                    // completed, and in that case the exception is thrown instead.
                    rows = ((PreparedStatement) stmt).executeUpdate();
                }
            } catch (Throwable e) {
                rollback = true;
                throw rethrow(conn, e, sql, params);
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, conn, sql, params, ts);
                }
                close(stmt);
                // The connection is closed with rollback=true only when a failure occurred outside
                // a transaction. Otherwise a close requested by the caller passes rollback=false.
                if (closeConn || (rollback && !TX.inTX())) {
                    close(conn, rollback);
                }
            }
            return rows;
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        // closeConn=true, so closing the returned batch also releases its connection.
        return prepareBatch(dbRoute, getConnection(dbRoute, sql, ts), true, sql, ts, audit);
    }

    /**
     * Wraps one PreparedStatement in a DefaultPreparedBatch. The caller sets params, calls
     * addBatch, calls executeBatch, may call commitCurrent, and then calls close. Ownership of the
     * connection, trace span and audit passes to that object's close.
     */
    private DefaultPreparedBatch prepareBatch(DBRoute dbRoute,
                                              DelegateConnection conn,
                                              boolean closeConn,
                                              String sql,
                                              TraceSpan ts,
                                              Auditable audit) {
        try {
            // Shared between the batch's close and the catch below, so cleanup done by one is not
            // repeated by the other.
            AtomicBoolean closed = new AtomicBoolean(false);
            try {
                PreparedStatement stmt = conn.prepareStatement(sql,
                        ResultSet.TYPE_FORWARD_ONLY /*游动默认只进*/,
                        ResultSet.CONCUR_READ_ONLY /*只读取*/);
                stmt.setQueryTimeout(getQueryTimeoutSeconds());
                stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                stmt.setFetchSize(fetch_size);
                return new DefaultPreparedBatch(stmt) {

                    // Per-batch failure flag. A failing addBatch, executeBatch, setParams or
                    // setParam sets it, and close then rolls back outside a transaction.
                    private boolean rollback = false;

                    @Override
                    public void addBatch() {
                        try {
                            stmt.addBatch();
                        } catch (Throwable e) {
                            rollback = true;
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }

                    @Override
                    public int[] executeBatch() {
                        long ts = System.currentTimeMillis();
                        // Rows are not known here, so the SQL is logged with an empty parameter
                        // array.
                        if (sqlLogger != null) sqlLogger.logSQL(sql, new Object[0]);
                        if (Audit.isEnable()) DBImpl.this.audit(sql);
                        try {
                            return stmt.executeBatch();
                        } catch (Throwable e) {
                            rollback = true;
                            // rethrow builds the error with null params, and the result is wrapped
                            // again as a runtime exception.
                            throw KDExceptionKit.wrapRuntimeException(DBImpl.this.rethrow(conn, e, sql, (Object[]) null));
                        } finally {
                            if (enableOutSQL) {
                                DBImpl.this.logSQLCost(dbRoute, conn, sql, (List<Object[]>) null, ts);
                            }
                        }
                    }

                    @Override
                    public void commitCurrent() {
                        try {
                            conn.commit();
                            // After a successful commit, earlier failures no longer force a
                            // rollback when the batch is closed.
                            rollback = false;
                        } catch (Throwable e) {
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }

                    @Override
                    public void close() {
                        // compareAndSet makes close idempotent: only the first call releases
                        // anything.
                        if (closed.compareAndSet(false, true)) {
                            try {
                                DBImpl.this.close(stmt);
                                if (closeConn || (rollback && !TX.inTX())) {
                                    DBImpl.this.close(conn, rollback);
                                }
                            } catch (Throwable e) {
                                throw KDExceptionKit.wrapRuntimeException(e);
                            } finally {
                                // Audit and trace span are closed even when closing the statement
                                // or connection throws.
                                audit.close();
                                ts.close();
                            }
                        }
                    }

                    @Override
                    public void setParams(Object[] params) {
                        try {
                            // setParams maps params[i] to JDBC parameter i+1, and setParam maps
                            // the zero-based index the same way.
                            DBImpl.this.fillStatement(stmt, params);
                        } catch (Throwable e) {
                            rollback = true;
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }

                    @Override
                    public void setParam(int index, Object param) {
                        try {
                            DBImpl.this.fillStatement(stmt, index, param);
                        } catch (Throwable e) {
                            rollback = true;
                            throw KDExceptionKit.wrapRuntimeException(e);
                        }
                    }
                };
            } catch (Throwable e) {
                // Preparing the statement failed before any batch object existed, so the
                // connection is rolled back and closed here when requested or outside a
                // transaction. Audit and span are closed here too.
                if (!closed.get()) {
                    if (closeConn || !TX.inTX()) {
                        close(conn, true);
                    }
                    audit.close();
                    ts.close();
                }
                throw rethrow(conn, e, sql);
            }
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        // Remembers the connection so the catch can close it if preparing or configuring the
        // statement fails.
        DelegateConnection opened = null;
        try {
            DelegateConnection conn = getConnection(dbRoute, sql, ts);
            opened = conn;
            PreparedStatement stmt = conn.prepareStatement(sql,
                    ResultSet.TYPE_FORWARD_ONLY /*游动默认只进*/,
                    ResultSet.CONCUR_READ_ONLY /*只读取*/);
            stmt.setQueryTimeout(getQueryTimeoutSeconds());
            stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
            stmt.setFetchSize(fetch_size);
            // Logging and audit happen once at preparation time, not on each later execution.
            if (sqlLogger != null) sqlLogger.logSQL(sql, new Object[0]);
            if (Audit.isEnable()) audit(sql);
            // The returned statement keeps the connection. Its executeBatch is timed and logged
            // only when enableOutSQL is on.
            return new AutoCloseConnPrepareStatement(stmt, conn) {
                @Override
                public int[] executeBatch() throws SQLException {
                    if (DBImpl.this.enableOutSQL) {
                        // This local start time shadows the TraceSpan parameter of the same name.
                        long ts = System.currentTimeMillis();
                        int[] ret = super.executeBatch();
                        DBImpl.this.logSQLCost(dbRoute, conn, sql, (List<Object[]>) null, ts);
                        return ret;
                    } else {
                        return super.executeBatch();
                    }
                }
            };
        } catch (Exception ex) {
            if (opened != null) closeIgnoredException(opened);
            throw KDExceptionKit.wrapRuntimeException(ex);
        } finally {
            // The Auditable is closed on both success and failure, with errors ignored, before the
            // caller uses the statement.
            closeIgnoredException(audit);
        }
    }

    /**
     * Close failures are swallowed and handed to DisCardUtil.discard so they cannot hide the main
     * outcome.
     */
    private void closeIgnoredException(AutoCloseable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {
            DisCardUtil.discard();
        }
    }

    /**
     * Runs one statement for an empty list, a single prepared execute for one row, or the shared
     * split-batch helper for more rows. The statement is closed in finally before any result
     * reaches the caller.
     */
    private int[] executeBatch(DBRoute dbRoute,
                               DelegateConnection conn,
                               boolean closeConn,
                               String sql,
                               List<Object[]> paramsList) {
        try {
            // A null list is rejected; the outer catch rewraps this as a runtime exception.
            if (paramsList == null) throw new IllegalArgumentException("ExecuteBatch's paramsList can not be null.");
            boolean rollback = false;
            Statement stmt = null;
            long ts = System.currentTimeMillis();
            try {
                // The whole row list is logged as one parameter.
                if (sqlLogger != null) sqlLogger.logSQL(sql, new Object[]{paramsList});
                if (Audit.isEnable()) audit(sql);
                int size = paramsList.size();
                if (size == 0) {
                    // without args
                    stmt = conn.createStatement(
                            ResultSet.TYPE_FORWARD_ONLY /*游动默认只进*/,
                            ResultSet.CONCUR_READ_ONLY /*只读取*/);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(fetch_size);
                    stmt.execute(sql);
                    if (Audit.isEnable()) {
                        ForbidHardSQL.audit(sql);
                    }
                    // One-element result with the JDBC update count, which is -1 when the
                    // statement produced a result set.
                    return new int[]{stmt.getUpdateCount()};
                } else {
                    stmt = conn.prepareStatement(sql,
                            ResultSet.TYPE_FORWARD_ONLY /*游动默认只进*/,
                            ResultSet.CONCUR_READ_ONLY /*只读取*/);
                    stmt.setQueryTimeout(getQueryTimeoutSeconds());
                    stmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                    stmt.setFetchSize(fetch_size);
                    if (size == 1) {
                        Object[] params = paramsList.get(0);
                        fillStatement((PreparedStatement) stmt, params);
                        ((PreparedStatement) stmt).execute();
                        // A single row skips addBatch and uses execute, but callers still get an
                        // array of length one.
                        return new int[]{stmt.getUpdateCount()};
                    } else {
                        Statement finalStmt = stmt;
                        // splitExecuteBatch receives a function that fills one shard of rows with
                        // ParameterSetter.fillBatch and runs executeBatch on the same statement;
                        // the counts it returns are passed back.
                        return splitExecuteBatch(paramsList, shardParamsList -> {
                            ParameterSetter.fillBatch(false, (PreparedStatement) finalStmt, shardParamsList);
                            return finalStmt.executeBatch();
                        });
                    }
                }
            } catch (Throwable e) {
                rollback = true;
                // All rows are passed as the params so the raised error can show them.
                throw rethrow(conn, e, sql, paramsList.toArray());
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, conn, sql, paramsList, ts);
                }
                close(stmt);
                // The connection is closed when requested, or with rollback after a failure
                // outside a transaction.
                if (closeConn || (rollback && !TX.inTX())) {
                    close(conn, rollback);
                }
            }
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    <T> T callWithExtContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
        // Calls the callable directly; the route and the readOnly flag have no effect here.
        return callable.call();
    }

    private void fillStatement(PreparedStatement stmt, int index, Object param) throws SQLException {
        // index is zero-based and JDBC positions start at 1: index 0 sets parameter 1. A null
        // value is bound with Types.NULL instead of going through ParameterSetter.
        if (param != null) {
            try {
                ParameterSetter.set(stmt, param, index + 1);
            } catch (SQLException e) {
                // The message carries the one-based position, the value and its class, for example
                // "pos=2,value=abc, type=java.lang.String".
                String msg = "ParameterSetter.set error: pos=" + (index + 1)
                        + ",value=" + param
                        + ", type=" + param.getClass().getName();
                throw SecureExceptionUtil.wrapSQLException(new SQLException(msg, e));
            }
        } else {
            stmt.setNull(index + 1, Types.NULL);
        }
    }

    private void fillStatement(PreparedStatement stmt, Object[] params) throws SQLException {
        // Binds in array order, so params[i] becomes parameter i+1.
        for (int i = 0; i < params.length; i++) {
            fillStatement(stmt, i, params[i]);
        }
    }

    @Override
    List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) throws SQLException {
        // The connection is opened only to learn the DB type and is closed by try-with-resources
        // before returning.
        try (DelegateConnection con = getConnection(dbRoute, sql, ts)) {
            List<ExtractQuery> ret = new ArrayList<>(1);
            String dialectSQL = "/*dialect*/" + KSqlTransferImpl.instance.trans(sql, con.getDBType());
            ret.add(new ExtractQueryImpl(dbRoute, dialectSQL, params));
            return ret;
        }
    }

    // region Multi DB Timeout

    @Override
    QueryTimeout timeout(int seconds) {
        // Pushes a new scope whose parent is the thread's current one and returns it. Closing the
        // scope restores the parent. For example, timeout(10) inside timeout(60) gives 10 until
        // the inner close and 60 after it, and the configured value applies once the outer scope
        // closes.
        TimeoutImpl to = new TimeoutImpl(seconds, thTimeout.get());
        thTimeout.set(to);
        return to;
    }

    private int getQueryTimeoutSeconds() {
        QueryTimeout to = thTimeout.get();
        // The innermost scope wins, and the configured queryTimeoutSeconds applies when the thread
        // has no open scope.
        return to == null ? queryTimeoutSeconds : to.getSeconds();
    }

    /**
     * Holds the innermost open timeout scope per thread; each scope links to the one it replaced.
     */
    private static final ThreadLocal<QueryTimeout> thTimeout = new ThreadLocal<>();

    // endregion

    private static class TimeoutImpl implements QueryTimeout {
        private int seconds;
        /**
         * The scope that was current when this one opened; it is null for the outermost scope.
         */
        private QueryTimeout parent;

        public TimeoutImpl(int seconds, QueryTimeout parent) {
            this.seconds = seconds;
            this.parent = parent;
        }

        @Override
        public void close() {
            // Restores the parent no matter which scope is current. The outermost scope removes
            // the thread-local entry entirely.
            if (parent != null) thTimeout.set(parent);
            else thTimeout.remove();
        }

        @Override
        public int getSeconds() {
            return seconds;
        }
    }
}
