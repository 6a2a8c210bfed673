/*
 * Holds the route, native SQL and parameters of one extraction query and runs them through
 * DBImpl.queryExtracted inside a trace span.
 */
package kd.bos.db.extract;

import java.sql.ResultSet;
import java.util.Arrays;

import kd.bos.db.DB;
import kd.bos.db.DBImpl;
import kd.bos.db.DBRoute;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * An extraction query run through the DB engine (DBImpl.queryExtracted).
 */
public class ExtractQueryImpl implements ExtractQuery {
    private final DBRoute dbRoute;
    private final String sql;
    private final Object[] params;

    public ExtractQueryImpl(DBRoute dbRoute, String sql, Object[] params) {
        this.dbRoute = dbRoute;
        this.sql = sql;
        this.params = params;
    }

    @Override
    public DBRoute getDBRoute() {
        return dbRoute;
    }

    @Override
    public String getSQL() {
        return sql;
    }

    @Override
    public Object[] getParams() {
        return params;
    }

    @Override
    public ResultSet query() {
        // The span closes as soon as the result set is returned, so it times the opening of the
        // query, not the reading of its rows.
        try (TraceSpan ts = Tracer.create(DB.tracer_type, "extractQuery")) {
            return DBImpl.getInstance().queryExtracted(dbRoute, sql, params, ts);
        }
    }

    @Override
    public String toString() {
        // Parameters are appended only when present.
        return sql + (params == null ? "" : Arrays.toString(params));
    }
}
