package kd.bos.xdb.ext;

import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

/**
 * Translates KSQL into the SQL of a database type.
 */
public interface KSQLTransfer {
	String trans(String sql, DBType dbType) throws SQLException;
}
