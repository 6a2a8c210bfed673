package kd.bos.xdb.sharding.indexpk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.XDB;
import kd.bos.xdb.XDBManageContext;
import kd.bos.xdb.exception.ExceptionUtil;

/**
 * The PK index rows queued on this thread while inserts are routed, written in one batch by
 * flush.
 */
public final class BatchInsertIndexPKAction {
	private static final ThreadLocal<BatchInsertIndexPKAction> th = new ThreadLocal<>();
	private String sql;
	private final List<Object[]> paramsList = new ArrayList<>();

	public static BatchInsertIndexPKAction getOrCreate() {
		BatchInsertIndexPKAction a = th.get();
		if (a == null) {
			a = new BatchInsertIndexPKAction();
			th.set(a);
		}
		return a;
	}

	public boolean hasSetSQL() {
		return sql != null;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	public void addBatch(Object[] params) {
		paramsList.add(params);
	}

	/**
	 * Writes the queued rows of this thread, if any.
	 */
	public static void flush() {
		BatchInsertIndexPKAction a = th.get();
		if (a == null) {
			return;
		}
		th.remove();
		if (a.paramsList.isEmpty()) {
			return;
		}
		try (XDBManageContext xm = XDB.get().withManageContext()) {
			XDB.get().executeBatch(a.sql, a.paramsList);
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	/**
	 * Drops the queued rows of this thread.
	 */
	public static void discard() {
		th.remove();
	}
}
