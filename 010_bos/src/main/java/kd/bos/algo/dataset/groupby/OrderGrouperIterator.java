/*
 * Folds a stream of rows already sorted by their leading groupCount columns into one row for each
 * run of equal group values. It merges the partial accumulators that follow the group columns and
 * then turns them into final results. The first row of the next group is seen only after the
 * current group ends, so that row is held in pending for the next call.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.util.AlgoUtil;
import kd.bos.algo.util.Aggregator;

/**
 * Merges rows sorted by their group values (the first groupCount fields), each carrying partial
 * accumulators after them, into one row of aggregates a group.
 */
public class OrderGrouperIterator extends InnerRowIterator {

	private final Iterator<Row> rowIter;
	private final int groupCount;
	private final Aggregator[] aggregators;
	private final RowMeta rowMeta;
	private Row pending;

	public OrderGrouperIterator(Iterator<Row> rowIter, int groupCount, Aggregator[] aggregators, RowMeta rowMeta) {
		this.rowIter = rowIter;
		this.groupCount = groupCount;
		this.aggregators = aggregators;
		this.rowMeta = rowMeta;
	}

	@Override
	protected boolean _hasNext() {
		return pending != null || rowIter.hasNext();
	}

	@Override
	protected Row _next() {
		// Each group starts from the row held over by the previous call, or from a fresh row;
		// copying all of that row's values makes its accumulators the starting state of the merge.
		Row first = pending != null ? pending : rowIter.next();
		pending = null;
		Object[] values = new Object[groupCount + aggregators.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = first.get(i);
		}
		while (rowIter.hasNext()) {
			Row row = rowIter.next();
			if (!sameGroup(first, row)) {
				pending = row;
				break;
			}
			for (int i = 0; i < aggregators.length; i++) {
				values[groupCount + i] = aggregators[i].merge(values[groupCount + i], row.get(groupCount + i));
			}
		}
		for (int i = 0; i < aggregators.length; i++) {
			// result is applied once per group, after every row of the group has been merged in.
			values[groupCount + i] = aggregators[i].result(values[groupCount + i]);
		}
		return RowFactory.createRow(rowMeta, values);
	}

	private boolean sameGroup(Row a, Row b) {
		for (int i = 0; i < groupCount; i++) {
			if (!AlgoUtil.equal(a.get(i), b.get(i))) {
				return false;
			}
		}
		return true;
	}
}
