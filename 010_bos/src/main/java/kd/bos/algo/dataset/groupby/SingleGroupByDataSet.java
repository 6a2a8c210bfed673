/*
 * Runs every input row through each aggregator into a single accumulator array and yields one row
 * built from their results. Subclasses choose through rowForEmptyInput whether an empty input
 * still gives that row or gives no row.
 */
package kd.bos.algo.dataset.groupby;

import java.util.Collections;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;

/**
 * Aggregates the whole input into one row (also for an empty input: counts 0, the others null).
 */
public class SingleGroupByDataSet extends AbstractDataSet {

	protected final GroupbyInfo.Compiled compiled;

	public SingleGroupByDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
		super("SingleGroupBy", dataSet);
		this.compiled = info.compile(dataSet.getRowMeta());
		this.rowMeta = compiled.rowMeta;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	/**
	 * Whether an empty input still gives its one row.
	 */
	protected boolean rowForEmptyInput() {
		return true;
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		Iterator<Row> iter = getInput(0).innerIterator();
		// Only the empty case consults rowForEmptyInput; when there are rows, or when it returns
		// true, the loop below runs and exactly one row is produced.
		if (!iter.hasNext() && !rowForEmptyInput()) {
			return InnerRowIterator.wrapper(Collections.emptyIterator());
		}
		int g = compiled.groupCalcs.length;
		Object[] accs = new Object[compiled.aggregators.length];
		while (iter.hasNext()) {
			Row row = iter.next();
			for (int i = 0; i < accs.length; i++) {
				accs[i] = compiled.aggregators[i].add(accs[i], compiled.aggCalcs[i].execute(row, null));
			}
		}
		// Group values are not computed here, so the g leading slots of the row are left null and
		// only the aggregate slots after them are filled.
		Object[] values = new Object[g + accs.length];
		for (int i = 0; i < accs.length; i++) {
			values[g + i] = compiled.aggregators[i].result(accs[i]);
		}
		detachInputs(true);
		return InnerRowIterator.wrapper(Collections.singletonList(RowFactory.createRow(rowMeta, values)).iterator());
	}

	@Override
	public void realClose() {
	}
}
