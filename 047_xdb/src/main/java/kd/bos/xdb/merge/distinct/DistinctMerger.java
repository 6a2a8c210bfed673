/*
 * Removes repeated rows from a merged set. It works on the rows of a MemoryMergeSet built from the
 * input and records its class name in the span's merge path.
 */
package kd.bos.xdb.merge.distinct;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.memory.MemoryMergeSet;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

/**
 * Keeps the first of equal rows, in their order.
 */
public class DistinctMerger {
	private final MergeSet ms;

	public DistinctMerger(MergeSet ms, SelectFeature sf) {
		this.ms = ms;
	}

	public MergeSet merge(MergeFeatureSpan mspan) {
		mspan.addMergePath(getClass().getSimpleName());
		try {
			MemoryMergeSet m = MemoryMergeSet.of(ms);
			// LinkedHashSet drops each later row that Row's equals finds equal to an earlier one
			// and keeps first-seen order. The list is rebuilt because setRows takes a List.
			m.setRows(new ArrayList<>(new LinkedHashSet<>(m.getRows())));
			return m;
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
