/*
 * Presents a Store as a data set whose row metadata is read from that store. It never produces
 * rows through createIterator, which throws, and its realClose releases nothing.
 */
package kd.bos.algo.dataset.store;

import kd.bos.algo.AlgoException;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.env.Environment;

public class StoreDataSet extends AbstractDataSet {

	public StoreDataSet(Environment environment, Store store) {
		super("Store", environment, store);
		this.rowMeta = createTargetRowMeta();
	}

	@Override
	protected final RowMeta createTargetRowMeta() {
		return store.getRowMeta();
	}

	@Override
	protected InnerRowIterator createIterator() {
		throw new AlgoException("Don't call me.");
	}

	@Override
	public void realClose() {
	}
}
