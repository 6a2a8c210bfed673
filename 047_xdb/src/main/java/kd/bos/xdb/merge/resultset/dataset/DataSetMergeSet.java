/*
 * Turns a merged result into a MergeSet backed by a DataSetRowSet, so that group-by, distinct and
 * order-by can run over the merged rows. The constructor reads the source into the row set and
 * rethrows its SQLException unchecked. The three transform methods each replace the row set's data
 * set. Reads then go through next() and get(), which take values from the current row and convert
 * them.
 */
package kd.bos.xdb.merge.resultset.dataset;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.feature.GroupByInfo;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.ObjectConverter;

public final class DataSetMergeSet implements MergeSet {
	private DataSetRowSet dataSetRowSet;

	public DataSetMergeSet(MergeSet ms) {

		try {
			dataSetRowSet = new DataSetRowSet(ms);
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	@Override
	public boolean next() throws SQLException {
		return dataSetRowSet.next();
	}

	@Override
	public <T> T get(int columnIndex, Class<T> type) throws SQLException {
		return ObjectConverter.convert(dataSetRowSet.getRow().get(columnIndex), type);
	}

	@Override
	public <T> T get(String columnName, Class<T> type) throws SQLException {
		// The index map's keys are lower-case, so an exact-name miss is retried in lower case; if
		// both miss, index stays null and unboxing it in get(int, Class) throws
		// NullPointerException.
		Integer index = dataSetRowSet.getColumnIndexMap().get(columnName);
		if (index == null) {
			index = dataSetRowSet.getColumnIndexMap().get(columnName.toLowerCase());
		}
		return get(index, type);
	}

	@Override
	public void close() throws SQLException {
		// Nulling the field makes a second close a no-op.
		if (dataSetRowSet != null) {
			dataSetRowSet.close();
			dataSetRowSet = null;
		}
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return dataSetRowSet.getMetaData();
	}

	public void groupBy(GroupByInfo gbi) {
		dataSetRowSet.groupBy(gbi);
	}

	public void distinct() {
		dataSetRowSet.distinct();
	}

	public void orderBy(OrderByInfo obi) {
		dataSetRowSet.orderBy(obi);
	}
}
