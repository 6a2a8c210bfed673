/*
 * get always returns the shared XDBExecutor instance. timeout and withManageContext return
 * AutoCloseable scopes that are meant for try-with-resources. Closing the scope ends the timeout
 * or the manage mode on the thread.
 */
package kd.bos.xdb;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.xdb.sharding.sql.SQLInfo;

/**
 * The sharding SQL API: routes logical SQL to the physical sharding tables and merges the results.
 */
public interface XDB {

	static XDB get() {
		return XDBExecutor.instance;
	}

	boolean isSharding(String tableName);

	List<SQLInfo> extractSQLs(String sql, Object... params) throws SQLException;

	ResultSet query(String sql, Object... params) throws SQLException;

	int update(String sql, Object... params) throws SQLException;

	boolean execute(String sql, Object... params) throws SQLException;

	int[] executeBatch(String sql, List<Object[]> paramsList) throws SQLException;

	int[] executeBatch(String... sqls) throws SQLException;

	XDBManageContext withManageContext() throws SQLException;

	boolean atParallelThread();

	boolean existTable(String tableName) throws SQLException;

	String[] getExistShardingTables(String tableName) throws SQLException;

	QueryTimeout timeout(int seconds);
}
