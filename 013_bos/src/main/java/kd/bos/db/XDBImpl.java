/*
 * Runs queries, updates, executes and batches through ExtXDB, each on an ExtContext built from the
 * route key, the connection and a new parallel execute context. Every path logs the SQL to
 * sqlLogger when one is set, audits it when auditing is on, times it when enableOutSQL is set, and
 * passes failures through rethrow. The connection is released when the caller asks for it, or
 * after a failure outside a transaction.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.audit.Audit;
import kd.bos.audit.Auditable;
import kd.bos.db.extract.ExtractQuery;
import kd.bos.db.extract.ExtractQueryImpl;
import kd.bos.db.sharding.ShardingManager;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.DelegateConnectionHolder;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDExceptionKit;
import kd.bos.trace.TraceSpan;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;
import kd.bos.xdb.ext.ExtContext;
import kd.bos.xdb.ext.ExtXDB;
import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * The engine with sharding: the SQL goes through XDB, which routes it to the sharding tables and
 * merges their results, on the connection DB took for it (the connection is XDB's connection
 * holder; parallel reads take further connections of its data source). Statements XDB can not
 * route (stored procedures, prepared statements) run as DBImpl runs them.
 */
final class XDBImpl extends BaseDB {

    /**
     * An eager singleton, so the setup in the constructor runs once, when the class loads.
     */
    private static final XDBImpl self = new XDBImpl();

    static XDBImpl getInstance() {
        return self;
    }

    private XDBImpl() {
        init();
        dbLogTag = "xdb ";
        ConfigurationUtil.observeInteger(query_timeout_seconds, 300, value -> queryTimeoutSeconds = value);
        ShardingManager.get().setupXDB(fetch_size);
    }

    /**
     * Each call gets its own context, so ctx.closeStatements releases only the statements of that
     * call.
     */
    private static ExtContext context(DBRoute dbRoute, DelegateConnection con) {
        return new ExtContext(dbRoute.getRouteKey(), con, new RequestParallelExecuteContext());
    }

    @Override
    QueryTimeout timeout(int timeoutSeconds) {
        return ExtXDB.timeout(timeoutSeconds);
    }

    @Override
    <T> QueryResult<T> query(DBRoute dbRoute, DelegateConnection con, boolean close, String sql, ResultSetHandler<T> rsh,
            boolean convertResultSet, Object... params) {
        // An ExResultSetHandler needs the executed Statement rather than a ResultSet, so this
        // query goes down DBImpl's path.
        if (rsh instanceof ExResultSetHandler) {
            return DBImpl.getInstance().query(dbRoute, con, close, sql, rsh, convertResultSet, params);
        }
        ExtContext ctx = context(dbRoute, con);
        boolean rollback = false;
        ResultSet rs = null;
        QueryResource resource = null;
        T result = null;
        long ts = System.currentTimeMillis();
        try {
            try {
                if (sqlLogger != null) sqlLogger.logSQL(sql, params);
                if (Audit.isEnable()) audit(sql);
                rs = ExtXDB.query(ctx, sql, params);
                // With convertResultSet, query metadata is built or fixed from the result set and
                // the database type, and the handler reads the converted result set.
                ResultSet handled = convertResultSet
                        ? QueryMeta.createOrFixQueryMeta(null, rs, con.getDBConfig().getDBType()).convertResultSet(rs) : rs;
                result = rsh.handle(handled);
            } catch (Throwable e) {
                rollback = true;
                close(rs);
                ctx.closeStatements();
                throw rethrow(con, e, sql, params);
            } finally {
                if (enableOutSQL) {
                    logSQLCost(dbRoute, con, sql, params, ts);
                }
                // Everything is closed when the caller asked for it or when the query failed
                // outside a transaction; inside a transaction the connection is left for the
                // transaction to finish.
                if (close || (rollback && !TX.inTX())) {
                    close(rs);
                    ctx.closeStatements();
                    close(con, rollback);
                } else {
                    // Otherwise the result set stays open for the caller, and QueryResource later
                    // closes it, then the statements, then the connection, doing so only once.
                    ResultSet frs = rs;
                    resource = new QueryResource(con, sql, () -> {
                        close(frs);
                        ctx.closeStatements();
                    });
                }
            }
            return new QueryResult<>(result, resource);
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    @Override
    int update(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        return update(dbRoute, getConnection(dbRoute, sql, ts), true, sql, params);
    }

    @Override
    int update(DBRoute dbRoute, DelegateConnection con, boolean closeConnection, String sql, Object... params) {
        Object[] ps = params == null ? new Object[0] : params;
        return run(dbRoute, con, closeConnection, sql, ps, null, ctx -> ExtXDB.update(ctx, sql, ps));
    }

    @Override
    boolean execute(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) {
        Object[] ps = params == null ? new Object[0] : params;
        return run(dbRoute, getConnection(dbRoute, sql, ts), true, sql, ps, null, ctx -> ExtXDB.execute(ctx, sql, ps));
    }

    @Override
    int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList, TraceSpan ts) {
        if (paramsList == null) {
            throw new IllegalArgumentException("ExecuteBatch's paramsList can not be null.");
        }
        // An empty list takes ExtXDB's batch form that has no parameters; otherwise the rows reach
        // XDB through splitExecuteBatch.
        return run(dbRoute, getConnection(dbRoute, sql, ts), true, sql, null, paramsList, ctx -> paramsList.isEmpty()
                ? ExtXDB.executeBatch(ctx, sql) : splitExecuteBatch(paramsList, list -> ExtXDB.executeBatch(ctx, sql, list)));
    }

    @FunctionalInterface
    private interface XDBCall<R> {
        R call(ExtContext ctx) throws SQLException;
    }

    /**
     * Runs one XDB call on the connection, logging and auditing it as DBImpl does; a failure rolls
     * back and releases the connection outside a transaction.
     */
    private <R> R run(DBRoute dbRoute, DelegateConnection con, boolean closeConnection, String sql, Object[] params,
            List<Object[]> paramsList, XDBCall<R> call) {
        boolean rollback = false;
        long ts = System.currentTimeMillis();
        ExtContext ctx = context(dbRoute, con);
        try {
            try {
                // For a batch, the logger gets the whole list as a single parameter, and rethrow
                // gets the rows as an array of Object[].
                if (sqlLogger != null) sqlLogger.logSQL(sql, paramsList == null ? params : new Object[] { paramsList });
                if (Audit.isEnable()) audit(sql);
                return call.call(ctx);
            } catch (Throwable e) {
                rollback = true;
                throw rethrow(con, e, sql, paramsList == null ? params : paramsList.toArray());
            } finally {
                if (enableOutSQL) {
                    if (paramsList == null) {
                        logSQLCost(dbRoute, con, sql, params, ts);
                    } else {
                        logSQLCost(dbRoute, con, sql, paramsList, ts);
                    }
                }
                // Statements are closed after every call, whether it succeeded or not, while the
                // connection is closed only when asked or after a failure outside a transaction.
                ctx.closeStatements();
                if (closeConnection || (rollback && !TX.inTX())) {
                    close(con, rollback);
                }
            }
        } catch (Throwable e) {
            throw KDExceptionKit.wrapRuntimeException(e);
        }
    }

    /**
     * The rows are gathered and sent to XDB as one batch by executeBatch.
     */
    @Override
    DefaultPreparedBatch prepareBatch(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        // The connection is taken once, when the batch is created, and held until close; the base
        // statement is null because the rows go to XDB rather than to a JDBC statement.
        DelegateConnection con = getConnection(dbRoute, sql, ts);
        // Makes close idempotent, so the connection, the audit and the trace span are released
        // only on the first close.
        AtomicBoolean closed = new AtomicBoolean(false);
        return new DefaultPreparedBatch(null) {
            private final List<Object[]> rows = new ArrayList<>();
            private Object[] current = new Object[0];

            @Override
            public void setParams(Object[] params) {
                current = params.clone();
            }

            @Override
            public void setParam(int index, Object param) {
                // Grows the row to fit the index; for example, setParam(2, x) on an empty row
                // gives a row of length 3 with nulls at 0 and 1.
                if (index >= current.length) {
                    current = Arrays.copyOf(current, index + 1);
                }
                current[index] = param;
            }

            @Override
            public void addBatch() {
                rows.add(current);
                // The next row starts at the same width, filled with nulls, so no array is shared
                // with a row already added.
                current = new Object[current.length];
            }

            @Override
            public int[] executeBatch() {
                // Copies the pending rows and then clears them, so the next batch starts empty.
                List<Object[]> batch = new ArrayList<>(rows);
                rows.clear();
                // closeConnection is false, so the connection outlives each batch; a failure
                // outside a transaction still closes it inside run.
                return run(dbRoute, con, false, sql, null, batch, ctx -> ExtXDB.executeBatch(ctx, sql, batch));
            }

            @Override
            public void commitCurrent() {
                try {
                    // Commits on the connection the batch holds, so a long batch can commit in
                    // parts between executeBatch calls.
                    con.commit();
                } catch (SQLException e) {
                    throw KDExceptionKit.wrapRuntimeException(e);
                }
            }

            @Override
            public void close() {
                if (closed.compareAndSet(false, true)) {
                    try {
                        XDBImpl.this.close(con, false);
                    } finally {
                        audit.close();
                        ts.close();
                    }
                }
            }
        };
    }

    @Override
    PreparedStatement preparedStatement(DBRoute dbRoute, String sql, TraceSpan ts, Auditable audit) {
        return DBImpl.getInstance().preparedStatement(dbRoute, sql, ts, audit);
    }

    @Override
    <T> T callWithExtContext(DBRoute dbRoute, boolean readOnly, Callable<T> callable) throws Exception {
        // The holder gets its connection from TX through the supplier, and it is closed when the
        // callable returns or throws.
        try (DelegateConnectionHolder holder = new DelegateConnectionHolder(
                () -> (DelegateConnection) TX.__getConnection(dbRoute.getRouteKey(), readOnly))) {
            return ExtXDB.call(new ExtContext(dbRoute.getRouteKey(), holder, new RequestParallelExecuteContext()), callable);
        }
    }

    @Override
    List<ExtractQuery> extractQuery(DBRoute dbRoute, String sql, Object[] params, TraceSpan ts) throws SQLException {
        try (DelegateConnection con = getConnection(dbRoute, sql, ts)) {
            List<ExtractQuery> ret = new ArrayList<>();
            for (SQLInfo si : ExtXDB.extractSQLs(context(dbRoute, con), sql, params == null ? new Object[0] : params)) {
                ret.add(new ExtractQueryImpl(dbRoute, "/*dialect*/" + KSqlTransferImpl.instance.trans(si.getSql(), con.getDBType()),
                        si.getParams()));
            }
            return ret;
        }
    }
}
