/*
 * Registers itself with DriverManager when the class loads, then handles only jdbc:ksql: URLs.
 * connect records the connection settings, splits the URL into driver class, kind and real URL,
 * and gets the delegate driver from a per-class cache. It opens the real connection and wraps it.
 * Delegate drivers are made by reflection on first use, so they need not be registered with
 * DriverManager themselves.
 */
package kd.bos.ksql.shell;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import kd.bos.ksql.DbType;

/**
 * The jdbc:ksql driver: a URL jdbc:ksql:&lt;driver class&gt;:dbtype=&lt;kind&gt;:&lt;database URL&gt; opens
 * the database URL with that driver and gives the connection as a KDConnection of that kind, whose
 * statements take KSQL. Every connect keeps its settings by url#user (conCreatorMap, which
 * KDDriverUtil reads), whether it succeeds or not, so the pools' databases are known to the monitor.
 */
public class Driver implements java.sql.Driver {
    public static final String URL_PREFIX = "jdbc:ksql:";
    private static final Map<String, java.sql.Driver> drivers = new ConcurrentHashMap<>();
    /**
     * Keyed by full ksql URL plus "#" plus user. A later connect with the same URL and user
     * replaces the earlier Properties.
     */
    static final Map<String, Properties> conCreatorMap = new ConcurrentHashMap<>();

    static {
        try {
            // Registering in the static initializer makes DriverManager.getConnection find this
            // driver as soon as the class is loaded.
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null, as JDBC expects, lets DriverManager try its other drivers for URLs
            // of other schemes.
            return null;
        }
        // Recorded before the URL is parsed, so malformed URLs and failed connects are kept too.
        conCreatorMap.put(url + "#" + info.getProperty("user"), info);
        String rest = url.substring(URL_PREFIX.length());
        int p1 = rest.indexOf(":dbtype=");
        // The type ends at the first colon after ":dbtype=", so the real URL may hold colons of
        // its own. If the marker is missing, p2 stays -1 and the same error covers both cases.
        int p2 = p1 == -1 ? -1 : rest.indexOf(':', p1 + 8);
        if (p2 == -1) {
            throw new SQLException("Bad ksql url, expected jdbc:ksql:<driver class>:dbtype=<type>:<url>: " + url);
        }
        String driverClass = rest.substring(0, p1);
        int dbType = toDbType(rest.substring(p1 + 8, p2));
        String realUrl = rest.substring(p2 + 1);
        Connection con = getDriver(driverClass).connect(realUrl, info);
        if (con == null) {
            // A delegate that returns null has refused the URL. Turning that into an error makes
            // the problem visible rather than yielding a null connection.
            throw new SQLException("Driver " + driverClass + " does not accept " + realUrl);
        }
        return new KDConnection(con, dbType, url);
    }

    private static java.sql.Driver getDriver(String driverClass) throws SQLException {
        try {
            // Makes and caches one instance per class name. If creating it throws, computeIfAbsent
            // stores nothing, so the next connect tries to load it again.
            return drivers.computeIfAbsent(driverClass, cls -> {
                try {
                    return (java.sql.Driver) Class.forName(cls).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(e);
                }
            });
        } catch (IllegalArgumentException e) {
            // Unwraps the reflective error carried out of the lambda, so the SQLException names
            // the real cause.
            throw new SQLException("Load jdbc driver " + driverClass + " failed: " + e.getCause(), e.getCause());
        }
    }

    /**
     * Matching ignores case, so "GS100" gives GS. Unlisted names that start with "oracle", such as
     * "oracle19", map to ORACLE, and anything else is rejected.
     */
    static int toDbType(String type) throws SQLException {
        switch (type.toLowerCase()) {
            case "mysql":
                return DbType.MYSQL;
            case "postgresql":
                return DbType.POSTGRESQL;
            case "gs":
            case "gs100":
            case "opengauss":
                return DbType.GS;
            case "dm":
                return DbType.DM;
            case "sqlserver":
                return DbType.MS_SQL_SERVER;
            default:
                if (type.toLowerCase().startsWith("oracle")) {
                    return DbType.ORACLE;
                }
                throw new SQLException("Unknown ksql dbtype: " + type);
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
