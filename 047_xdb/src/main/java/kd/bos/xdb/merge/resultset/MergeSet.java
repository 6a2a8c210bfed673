package kd.bos.xdb.merge.resultset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Rows merged from shard results; columns are numbered from 0.
 */
public interface MergeSet extends AutoCloseable {
	boolean next() throws SQLException;

	<T> T get(int columnIndex, Class<T> type) throws SQLException;

	<T> T get(String columnName, Class<T> type) throws SQLException;

	@Override
	void close() throws SQLException;

	ResultSetMetaData getMetaData() throws SQLException;
}
