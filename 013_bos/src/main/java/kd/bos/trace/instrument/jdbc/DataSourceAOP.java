/*
 * Wraps a DataSource so that both getConnection overloads open a datasource/getConnection trace
 * span. On failure the exception message is tagged on the span and the error is thrown again
 * unchanged. The log writer, login timeout and parent logger calls go straight to the wrapped
 * source. unwrap and isWrapperFor look at this wrapper before the wrapped one.
 */
package kd.bos.trace.instrument.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * A data source whose getConnection calls are traced (span datasource/getConnection, with the
 * error when one fails); everything else goes to the wrapped one.
 */
public class DataSourceAOP implements DataSource {
    private final DataSource ds;

    public DataSourceAOP(DataSource ds) {
        this.ds = ds;
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Try-with-resources closes the span whether a connection comes back or an error is
        // thrown. The inner catch runs before that close, so the tag lands on the span while it is
        // still open.
        try (TraceSpan ts = Tracer.create("datasource", "getConnection")) {
            try {
                return ds.getConnection();
            } catch (SQLException | RuntimeException e) {
                // String.valueOf writes a null message as the text "null".
                ts.addTag("exception", String.valueOf(e.getMessage()));
                throw e;
            }
        }
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        try (TraceSpan ts = Tracer.create("datasource", "getConnection")) {
            try {
                return ds.getConnection(username, password);
            } catch (SQLException | RuntimeException e) {
                ts.addTag("exception", String.valueOf(e.getMessage()));
                throw e;
            }
        }
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return ds.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        ds.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        ds.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return ds.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return ds.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Asking for DataSource or DataSourceAOP returns this wrapper, not the wrapped source. Any
        // other interface is passed on to the wrapped source.
        return iface.isInstance(this) ? iface.cast(this) : ds.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || ds.isWrapperFor(iface);
    }

    @Override
    public String toString() {
        // Shows the wrapped source's text, so logs name the underlying source.
        return ds.toString();
    }
}
