package kd.bos.db.datasource.x;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * How an XDataSource takes a connection from its pool (e.g. retrying with a reloaded config when
 * the password was changed).
 */
public interface GetConnectionHandler {
    Connection getConnection(DataSource ds, XDataSource xds) throws SQLException;
}
