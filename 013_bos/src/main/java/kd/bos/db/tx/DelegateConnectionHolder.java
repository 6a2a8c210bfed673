/*
 * Wraps a supplier of DelegateConnection and forwards every ParallelConnectionHolder call, and
 * close, to the connection that supplier yields. The supplier runs on first use and its result is
 * kept, so later calls reuse the same connection. Even close obtains a connection if none was
 * created before.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.function.Supplier;

import kd.bos.xdb.ParallelConnectionHolder;
import kd.bos.xdb.datasource.DBType;

public class DelegateConnectionHolder implements ParallelConnectionHolder, AutoCloseable {
	private DelegateConnection con;
	private final Supplier<DelegateConnection> conSP;

	public DelegateConnectionHolder(Supplier<DelegateConnection> conSP) {
		this.conSP = conSP;
	}

	/**
	 * Only a non-null result is kept, so a supplier that returns null is asked again on the next
	 * call.
	 */
	private DelegateConnection get() {
		if (con == null)
			con = conSP.get();
		return con;
	}

	@Override
	public Connection requireConnection(boolean forManager, boolean forParallelExecutor, String querySQL)
			throws SQLException {
		return get().requireConnection(forManager, forParallelExecutor, querySQL);
	}

	@Override
	public void releaseForSharing(Connection con) {
		get().releaseForSharing(con);
	}

	@Override
	public void closeConnection(Connection con, boolean rollback) throws SQLException {
		get().closeConnection(con, rollback);
	}

	@Override
	public DBType getDBType() {
		return get().getDBType();
	}

	@Override
	public int getHoldingConnections() {
		return get().getHoldingConnections();
	}

	@Override
	public void close() throws SQLException {
		get().close();
	}

	@Override
	public boolean isMainConnection(Connection con) {
		return get().isMainConnection(con);
	}
}
