package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.xdb.datasource.ConnectionProvider;

/**
 * The statements and connections one XDB call opened; closed together, statements first, the
 * connections handed back to the holder they came from (the call's context may be gone by then).
 */
final class AutoCloseSet {
	private static final AtomicInteger parallelSeq = new AtomicInteger();
	private final List<Statement> stmts = new ArrayList<>();
	private final List<Connection> cons = new ArrayList<>();
	private int parallelId;
	private ParallelConnectionHolder holder;

	synchronized void add(Statement stmt) {
		stmts.add(stmt);
	}

	synchronized void add(Connection con) {
		if (holder == null) {
			holder = ConnectionProvider.get().getConnectionHolder();
		}
		if (!cons.contains(con)) {
			cons.add(con);
		}
	}

	synchronized int parallelId() {
		if (parallelId == 0) {
			parallelId = parallelSeq.incrementAndGet();
		}
		return parallelId;
	}

	synchronized void close(boolean rollback) throws SQLException {
		SQLException error = null;
		for (Statement stmt : stmts) {
			try {
				stmt.close();
			} catch (SQLException e) {
				error = e;
			}
		}
		stmts.clear();
		for (Connection con : cons) {
			try {
				holder.closeConnection(con, rollback);
			} catch (SQLException e) {
				error = e;
			}
		}
		cons.clear();
		if (error != null) {
			throw error;
		}
	}
}
