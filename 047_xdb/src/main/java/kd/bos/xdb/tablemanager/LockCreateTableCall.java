package kd.bos.xdb.tablemanager;

import java.sql.SQLException;

import kd.bos.xdb.dlock.DLock;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * Creates a table under the table's lock, so two nodes do not create it at once.
 */
@FunctionalInterface
interface LockCreateTableCall {
	void call() throws SQLException;

	static void lockAndCall(String table, LockCreateTableCall call) throws SQLException {
		try {
			DLock.lock("xdb/createtable/" + table.toLowerCase(), () -> {
				call.call();
				return null;
			});
		} catch (SQLException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
