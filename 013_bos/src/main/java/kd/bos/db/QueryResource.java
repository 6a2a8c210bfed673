package kd.bos.db;

import java.sql.SQLException;

import kd.bos.db.tx.DelegateConnection;

/**
 * The statement and result set of a query left open for its reader, and the connection they are
 * on. Closing releases the statement and result set, then gives the connection back; it runs once.
 */
final class QueryResource implements AutoCloseable {
    private final DelegateConnection con;
    private final String sql;
    private final Runnable closeStatement;
    private boolean closed;

    QueryResource(DelegateConnection con, String sql, Runnable closeStatement) {
        this.con = con;
        this.sql = sql;
        this.closeStatement = closeStatement;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            closeStatement.run();
        } finally {
            try {
                con.close();
            } catch (SQLException e) {
                throw new IllegalStateException("Close connection of query failed: " + sql, e);
            }
        }
    }

    void closeWithConnection() {
        close();
    }
}
