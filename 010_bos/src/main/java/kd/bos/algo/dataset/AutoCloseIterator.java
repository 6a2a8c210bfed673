package kd.bos.algo.dataset;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.dataset.store.Store;

/**
 * Iterates a store's rows and closes the store once they are all read.
 */
public class AutoCloseIterator implements Iterator<Row> {

	private final Store store;
	private final Iterator<Row> iter;
	private boolean closed;

	public AutoCloseIterator(Store store, Iterator<Row> iter) {
		this.store = store;
		this.iter = iter;
	}

	@Override
	public boolean hasNext() {
		if (closed) {
			return false;
		}
		if (iter.hasNext()) {
			return true;
		}
		closed = true;
		store.close();
		return false;
	}

	@Override
	public Row next() {
		return iter.next();
	}
}
