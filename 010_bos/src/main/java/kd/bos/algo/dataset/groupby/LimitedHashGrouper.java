package kd.bos.algo.dataset.groupby;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.store.sort.RowOrderComparator;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.util.Aggregator;
import kd.bos.algo.util.ArrayKey;

/**
 * One hash pass of a group-by: reads the source until it ends or the pass holds limit groups. Its
 * rows are the group values and, final, the aggregates sorted by the groups, else the partial
 * accumulators to be merged by OrderGrouperIterator.
 */
public class LimitedHashGrouper {

	private final Iterator<Row> source;
	private final Calc[] groupCalcs;
	private final boolean[] descs;
	private final Calc[] aggCalcs;
	private final Aggregator[] aggregators;
	private final RowMeta rowMeta;
	private final Map<ArrayKey, Object[]> groups = new LinkedHashMap<>();

	public LimitedHashGrouper(Iterator<Row> source, Calc[] groupCalcs, boolean[] descs, Calc[] aggCalcs,
			Aggregator[] aggregators, RowMeta rowMeta) {
		this.source = source;
		this.groupCalcs = groupCalcs;
		this.descs = descs;
		this.aggCalcs = aggCalcs;
		this.aggregators = aggregators;
		this.rowMeta = rowMeta;
	}

	/**
	 * True when the source is used up, false when the pass stopped at limit groups.
	 */
	public boolean build(int limit) {
		while (source.hasNext()) {
			Row row = source.next();
			Object[] keys = new Object[groupCalcs.length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = groupCalcs[i].execute(row, null);
			}
			ArrayKey key = new ArrayKey(keys);
			Object[] accs = groups.get(key);
			if (accs == null) {
				accs = new Object[aggregators.length];
				groups.put(key, accs);
			}
			for (int i = 0; i < accs.length; i++) {
				accs[i] = aggregators[i].add(accs[i], aggCalcs[i].execute(row, null));
			}
			if (groups.size() >= limit && source.hasNext()) {
				return false;
			}
		}
		return true;
	}

	public InnerRowIterator getIterator(boolean isFinal) {
		int g = groupCalcs.length;
		List<Row> rows = new ArrayList<>(groups.size());
		for (Map.Entry<ArrayKey, Object[]> e : groups.entrySet()) {
			Object[] values = new Object[g + aggregators.length];
			System.arraycopy(e.getKey().getKeys(), 0, values, 0, g);
			Object[] accs = e.getValue();
			for (int i = 0; i < accs.length; i++) {
				values[g + i] = isFinal ? aggregators[i].result(accs[i]) : accs[i];
			}
			rows.add(RowFactory.createRow(rowMeta, values));
		}
		groups.clear();
		if (isFinal && descs != null) {
			int[] indexes = new int[g];
			for (int i = 0; i < g; i++) {
				indexes[i] = i;
			}
			rows.sort(new RowOrderComparator(indexes, descs));
		}
		return InnerRowIterator.wrapper(rows.iterator());
	}
}
