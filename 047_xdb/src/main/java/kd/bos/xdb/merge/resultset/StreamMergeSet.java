/*
 * Reads several shard result sets as one cursor, draining each in array order before moving to the
 * next. The index cur marks the set holding the current row, and the getters read from it.
 * Metadata comes from the first set, so all sets are expected to share columns.
 */
package kd.bos.xdb.merge.resultset;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The shard results one after another.
 */
public class StreamMergeSet implements MergeSet {
	private final ResultSet[] rss;
	private int cur;

	public StreamMergeSet(ResultSet[] rss) {
		this.rss = rss;
	}

	@Override
	public boolean next() throws SQLException {
		while (cur < rss.length) {
			if (rss[cur].next()) {
				return true;
			}
			// An exhausted set is never revisited, so once every set is drained, next keeps
			// returning false.
			cur++;
		}
		return false;
	}

	@Override
	public <T> T get(int columnIndex, Class<T> type) throws SQLException {
		// Callers pass zero-based indexes, while JDBC columns start at 1.
		return ObjectConverter.convert(rss[cur].getObject(columnIndex + 1), type);
	}

	@Override
	public <T> T get(String columnName, Class<T> type) throws SQLException {
		return ObjectConverter.convert(rss[cur].getObject(columnName), type);
	}

	@Override
	public void close() throws SQLException {
		SQLException error = null;
		// Every set is closed even when an earlier close fails. Only the last failure is rethrown.
		for (ResultSet rs : rss) {
			try {
				rs.close();
			} catch (SQLException e) {
				error = e;
			}
		}
		if (error != null) {
			throw error;
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return rss[0].getMetaData();
	}
}
