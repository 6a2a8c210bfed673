package kd.bos.xdb;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.xdb.datasource.DBType;

/**
 * Hands out the connections XDB runs its SQL on: the main one of the current transaction, or
 * others for parallel reads.
 */
public interface ParallelConnectionHolder {

	Connection requireConnection(boolean forManager, boolean canUseNoneMainConnection, String querySQL) throws SQLException;

	void releaseForSharing(Connection con);

	void closeConnection(Connection con, boolean rollback) throws SQLException;

	DBType getDBType();

	int getHoldingConnections();

	boolean isMainConnection(Connection con);
}
