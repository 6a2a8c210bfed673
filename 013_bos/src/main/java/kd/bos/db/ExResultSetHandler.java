package kd.bos.db;

import java.sql.ResultSet;
import java.sql.Statement;

import kd.bos.db.tx.DelegateConnection;

/**
 * A handler for statements that may give no result set first (stored procedures and the like): it
 * gets the executed statement itself.
 */
public interface ExResultSetHandler<T> extends ResultSetHandler<T> {

    T handle(boolean firstIsResultSet, Statement stmt, DelegateConnection con) throws Exception;

    @Override
    default T handle(ResultSet rs) throws Exception {
        throw new UnsupportedOperationException("ExResultSetHandler handles the statement, not a result set.");
    }
}
