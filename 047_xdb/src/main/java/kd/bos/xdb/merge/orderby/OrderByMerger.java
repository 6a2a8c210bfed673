/*
 * Sorts a merged set in memory. Each ORDER BY field is mapped to a result column once. A
 * comparator then walks those columns in ORDER BY order until two rows differ.
 */
package kd.bos.xdb.merge.orderby;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.ColumnResolver;
import kd.bos.xdb.merge.feature.OrderByInfo;
import kd.bos.xdb.merge.feature.SelectFeature;
import kd.bos.xdb.merge.resultset.MergeSet;
import kd.bos.xdb.merge.resultset.memory.MemoryMergeSet;
import kd.bos.xdb.merge.resultset.memory.Row;
import kd.bos.xdb.xpm.metrics.action.merge.MergeFeatureSpan;

/**
 * Sorts the merged rows by the statement's ORDER BY.
 */
public class OrderByMerger {
	private final MergeSet ms;
	private final SelectFeature sf;

	public OrderByMerger(MergeSet ms, SelectFeature sf) {
		this.ms = ms;
		this.sf = sf;
	}

	public MergeSet merge(MergeFeatureSpan mspan) {
		mspan.addMergePath(getClass().getSimpleName());
		try {
			MemoryMergeSet m = MemoryMergeSet.of(ms);
			List<OrderByInfo.OrderByItem> items = sf.getOrderByInfo().getOrderByItems();
			int[] cols = new int[items.size()];
			for (int i = 0; i < cols.length; i++) {
				// A field found neither in the select list nor among the result labels fails here,
				// before any sorting.
				cols[i] = ColumnResolver.resolve(items.get(i).getField(), sf.getSelectItems(), m.getMetaData());
			}
			Comparator<Row> cp = (a, b) -> {
				for (int i = 0; i < cols.length; i++) {
					int c = ColumnResolver.compare(a.get(cols[i]), b.get(cols[i]));
					if (c != 0) {
						// Descending flips the sign. Nulls compare lowest, so they sort first
						// ascending and last descending: keys 3, null, 1 order as null, 1, 3 or as
						// 3, 1, null.
						return items.get(i).isAsc() ? c : -c;
					}
				}
				return 0;
			};
			m.orderBy(cp);
			return m;
		} catch (SQLException e) {
			throw ExceptionUtil.wrap(e);
		}
	}
}
