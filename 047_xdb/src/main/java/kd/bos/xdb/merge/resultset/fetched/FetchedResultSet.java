package kd.bos.xdb.merge.resultset.fetched;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Applies the configured fetch size to a shard's result; a size of 0 or less keeps the driver's.
 */
public final class FetchedResultSet {
	private FetchedResultSet() {
	}

	public static ResultSet fetch(ResultSet rs, int fetchSize) throws SQLException {
		if (fetchSize > 0) {
			rs.setFetchSize(fetchSize);
		}
		return rs;
	}
}
