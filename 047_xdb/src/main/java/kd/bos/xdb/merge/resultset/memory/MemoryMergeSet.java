/*
 * Wraps a RowSet that has read a whole MergeSet into memory. Callers can then replace or reorder
 * the rows before iterating. next, get and getMetaData all delegate to the RowSet's current row
 * and columns, and values pass through ObjectConverter.
 */
package kd.bos.xdb.merge.resultset.memory;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.ObjectConverter;

/**
 * A MergeSet whose rows are read into memory, to be sorted, grouped or cut.
 */
public final class MemoryMergeSet implements MergeSet {
	private final RowSet rowSet;

	private MemoryMergeSet(RowSet rowSet) {
		this.rowSet = rowSet;
	}

	public static MemoryMergeSet of(MergeSet ms) throws SQLException {
		// A set that is already in memory is returned as is, so it is never read or copied a
		// second time.
		return ms instanceof MemoryMergeSet ? (MemoryMergeSet) ms : new MemoryMergeSet(new RowSet(ms));
	}

	public List<Row> getRows() {
		return rowSet.getRows();
	}

	public void setRows(List<Row> rows) {
		rowSet.setInnerData(rows);
	}

	public void orderBy(Comparator<Row> cp) {
		rowSet.orderBy(cp);
	}

	@Override
	public boolean next() {
		return rowSet.next();
	}

	@Override
	public <T> T get(int columnIndex, Class<T> type) {
		// Row values are zero-based, matching the index the caller passes.
		return ObjectConverter.convert(rowSet.getRow().get(columnIndex), type);
	}

	@Override
	public <T> T get(String columnName, Class<T> type) {
		// The name is first resolved to its zero-based index, then read through the index getter.
		return get(rowSet.getColumnIndex(columnName), type);
	}

	@Override
	public void close() throws SQLException {
		rowSet.close();
	}

	@Override
	public ResultSetMetaData getMetaData() {
		return rowSet.getMetaData();
	}
}
