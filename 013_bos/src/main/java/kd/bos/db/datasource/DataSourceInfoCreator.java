package kd.bos.db.datasource;

import java.sql.SQLException;
import java.util.Properties;

import kd.bos.db.datasource.x.XDataSource;

/**
 * Opens the pool of a database config: the default pool properties overlaid with the config's
 * own (the DBCP names maxTotal and maxWaitMillis are taken as maxActive and maxWait); a
 * connection failing on a changed password is retried with the reloaded config.
 */
final class DataSourceInfoCreator {

    private DataSourceInfoCreator() {
    }

    static DataSourceInfo createDataSource(DBConfig config, Properties defaultProps, DataSourceType type)
            throws SQLException {
        Properties props = new Properties();
        if (defaultProps != null) {
            props.putAll(defaultProps);
        }
        props.putAll(config.getDataSourceProperties());
        rename(props, "maxTotal", "maxActive");
        rename(props, "maxWaitMillis", "maxWait");
        props.remove(DataSourceFactory.datasource_type);
        return new DataSourceInfo(new XDataSource(config, props, new RetryGetConnectionHandler()), config);
    }

    private static void rename(Properties props, String from, String to) {
        Object v = props.remove(from);
        if (v != null && !props.containsKey(to)) {
            props.put(to, v);
        }
    }
}
