/*
 * Adapts a MergeSet cursor to an Iterator of Object arrays, one array per row, sized by the
 * metadata column count. hasNext advances the cursor at most once per row and caches the answer;
 * next consumes that cached row. SQL errors are rethrown unchecked, because Iterator methods
 * cannot throw them.
 */
package kd.bos.xdb.merge.resultset.dataset;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.resultset.MergeSet;

/**
 * The rows of a MergeSet as value arrays.
 */
public final class MergSetIterator implements Iterator<Object[]> {
	private final MergeSet ms;
	private final int cols;
	private Boolean hasNext;

	public MergSetIterator(MergeSet ms) throws SQLException {
		this.ms = ms;
		this.cols = ms.getMetaData().getColumnCount();
	}

	@Override
	public boolean hasNext() {
		// A null cache means the cursor has not yet moved for the next row. Repeated hasNext calls
		// therefore never skip rows.
		if (hasNext == null) {
			try {
				hasNext = ms.next();
			} catch (SQLException e) {
				throw ExceptionUtil.wrap(e);
			}
		}
		return hasNext;
	}

	@Override
	public Object[] next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// Clearing the cache makes the following hasNext advance the cursor again.
		hasNext = null;
		Object[] row = new Object[cols];
		try {
			for (int i = 0; i < cols; i++) {
				// Requesting Object returns each value exactly as the MergeSet holds it.
				row[i] = ms.get(i, Object.class);
			}
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
		return row;
	}
}
