/*
 * Cuts the merged rows down to the statement's offset and row count by slicing the row list of a
 * MemoryMergeSet built from the input.
 */
package kd.bos.xdb.merge.limit;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.memory.MemoryMergeSet;
import kd.bos.xdb.merge.resultset.memory.Row;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

/**
 * Applies the statement's offset and row count to the merged rows.
 */
public class LimitMerger {
	private final MergeSet ms;
	private final SelectFeature sf;

	public LimitMerger(MergeSet ms, SelectFeature sf) {
		this.ms = ms;
		this.sf = sf;
	}

	public MergeSet merge(MergeFeatureSpan mspan) {
		mspan.addMergePath(getClass().getSimpleName());
		try {
			MemoryMergeSet m = MemoryMergeSet.of(ms);
			List<Row> rows = m.getRows();
			// Both bounds are clamped to the row count. With 10 rows, offset 8 and length 5 give
			// rows 8 and 9, and offset 12 gives an empty list instead of an exception.
			int from = Math.min(sf.getOffset(), rows.size());
			int to = Math.min(rows.size(), from + sf.getLength());
			// Copied into a new list because subList is only a view backed by the old list.
			m.setRows(new ArrayList<>(rows.subList(from, to)));
			return m;
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
