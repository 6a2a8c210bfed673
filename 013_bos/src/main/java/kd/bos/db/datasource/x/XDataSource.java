/*
 * Wraps one Druid pool built from a database config and the pool properties, optionally routing
 * connection requests through a handler. The pool reference is volatile and is replaced only by
 * setUrl, under the object's lock. Every other method reads whichever pool is current. The config
 * can be swapped with setDBConfig (DataSourceInfoGroup.changePWD does this together with
 * setPassword), and later pools take their user from it.
 */
package kd.bos.db.datasource.x;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;

import kd.bos.db.datasource.DBConfig;
import kd.bos.ksql.shell.Driver;

/**
 * The pool of one database config (Druid over jdbc:ksql connections). The handler decides how a
 * connection is taken; a new URL (setUrl) replaces the pool, a new password applies to the
 * connections opened from then on.
 */
public class XDataSource implements DataSource, AutoCloseable {
    /**
     * Readers that fetched the old pool just before setUrl replaced it may still be using it while
     * it closes.
     */
    private volatile DruidDataSource pool;
    /**
     * Read by createPool for the user name, so a config swapped in before setUrl decides the new
     * pool's user.
     */
    private volatile DBConfig dbConfig;
    private final Properties poolProperties;
    private final GetConnectionHandler handler;

    public XDataSource(DBConfig dbConfig, Properties poolProperties, GetConnectionHandler handler) throws SQLException {
        this.dbConfig = dbConfig;
        this.poolProperties = poolProperties;
        this.handler = handler;
        // The first pool uses the config's own URL and password. Later pools reuse the password
        // currently held by the pool.
        this.pool = createPool(dbConfig.getUrl(), dbConfig.getPassword());
    }

    private DruidDataSource createPool(String url, String password) throws SQLException {
        DruidDataSource ds = new DruidDataSource();
        ds.setDriverClassName(Driver.class.getName());
        ds.setUrl(url);
        ds.setUsername(dbConfig.getUser());
        ds.setPassword(password);
        // These defaults (validation query, idle testing, 30000 ms wait) are set before the pool
        // properties are applied, so entries such as maxWait in those properties win.
        ds.setValidationQuery("SELECT 1");
        ds.setTestWhileIdle(true);
        ds.setMaxWait(30000);
        try {
            // Failures that are not SQLException are wrapped so callers deal with one exception
            // type; the message carries the properties text.
            DruidDataSourceFactory.config(ds, poolProperties);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException("Bad pool properties: " + poolProperties, e);
        }
        return ds;
    }

    public DBConfig getDBConfig() {
        return dbConfig;
    }

    public void setDBConfig(DBConfig dbConfig) {
        this.dbConfig = dbConfig;
    }

    /**
     * Opens a new pool on the URL; the old one is closed.
     */
    public synchronized void setUrl(String url) throws SQLException {
        DruidDataSource old = pool;
        // The same URL as now is a no-op, so no pool is rebuilt.
        if (url.equals(old.getUrl())) {
            return;
        }
        // The new pool is built before the old one closes, so a failure to create it leaves the
        // old pool in service.
        pool = createPool(url, old.getPassword());
        old.close();
    }

    public void setPassword(String password) {
        pool.setPassword(password);
    }

    public PoolStatus getPoolStatus() {
        DruidDataSource p = pool;
        return new PoolStatus(p.getActiveCount(), p.getPoolingCount(), p.getMaxActive());
    }

    @Override
    public Connection getConnection() throws SQLException {
        // A handler gets both the raw pool and this wrapper, so it can consult or replace the
        // config before retrying.
        return handler == null ? pool.getConnection() : handler.getConnection(pool, this);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        // Connections always use the config's user, so other credentials are refused.
        throw new SQLFeatureNotSupportedException("The pool connects with the user of its config.");
    }

    @Override
    public void close() {
        pool.close();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return pool.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        pool.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        pool.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return pool.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return pool.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Returns this wrapper when it matches the requested type; otherwise the request goes to
        // the Druid pool.
        return iface.isInstance(this) ? iface.cast(this) : pool.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || pool.isWrapperFor(iface);
    }

    @Override
    public String toString() {
        return "XDataSource{" + dbConfig + '}';
    }

    /**
     * Connections in use, idle in the pool, and the most the pool opens.
     */
    public static class PoolStatus {
        private final int active;
        private final int idle;
        private final int maxTotal;

        public PoolStatus(int active, int idle, int maxTotal) {
            this.active = active;
            this.idle = idle;
            this.maxTotal = maxTotal;
        }

        public int getActive() {
            return active;
        }

        public int getIdle() {
            return idle;
        }

        public int getMaxTotal() {
            return maxTotal;
        }

        @Override
        public String toString() {
            return "active=" + active + ", idle=" + idle + ", maxTotal=" + maxTotal;
        }
    }
}
