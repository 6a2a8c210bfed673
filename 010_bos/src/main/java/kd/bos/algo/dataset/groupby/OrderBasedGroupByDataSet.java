package kd.bos.algo.dataset.groupby;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.dataset.store.StoreFactory;

/**
 * Group-by through a sort: each input row becomes its group values and one-row accumulators,
 * sorted by the groups (spilling to disk when large), then merged group by group. Used for
 * aggregates whose state is more than one value (avg, maxP, minP).
 */
public class OrderBasedGroupByDataSet extends AbstractDataSet {

	private final GroupbyInfo.Compiled compiled;
	private Store orderStore;

	public OrderBasedGroupByDataSet(AbstractDataSet dataSet, GroupbyInfo info) {
		super("OrderBasedGroupBy", dataSet);
		this.compiled = info.compile(dataSet.getRowMeta());
		this.rowMeta = compiled.rowMeta;
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		final Iterator<Row> source = getInput(0).innerIterator();
		final int g = compiled.groupCalcs.length;
		Iterator<Row> partials = new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return source.hasNext();
			}

			@Override
			public Row next() {
				Row row = source.next();
				Object[] values = new Object[g + compiled.aggregators.length];
				for (int i = 0; i < g; i++) {
					values[i] = compiled.groupCalcs[i].execute(row, null);
				}
				for (int i = 0; i < compiled.aggregators.length; i++) {
					values[g + i] = compiled.aggregators[i].add(null, compiled.aggCalcs[i].execute(row, null));
				}
				return RowFactory.createRow(rowMeta, values);
			}
		};
		orderStore = StoreFactory.createOrderStore(rowMeta, compiled.orderItems);
		orderStore.write(partials);
		detachInputs(true);
		return new OrderGrouperIterator(orderStore.getRowIterator(), g, compiled.aggregators, rowMeta);
	}

	@Override
	public void realClose() {
		if (orderStore != null) {
			orderStore.close();
		}
	}
}
