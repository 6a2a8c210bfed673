package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.Row;

/**
 * The row iterator a DataSet builds for its rows; next() asks _hasNext() first, so a subclass may
 * prepare the next row there. close() frees what the iteration holds.
 */
public abstract class InnerRowIterator implements Iterator<Row> {

	protected abstract boolean _hasNext();

	protected abstract Row _next();

	@Override
	public boolean hasNext() {
		return _hasNext();
	}

	@Override
	public Row next() {
		if (!_hasNext()) {
			throw new NoSuchElementException();
		}
		return _next();
	}

	public void close() {
	}

	public static InnerRowIterator wrapper(final Iterator<Row> iter) {
		return new InnerRowIterator() {
			@Override
			protected boolean _hasNext() {
				return iter.hasNext();
			}

			@Override
			protected Row _next() {
				return iter.next();
			}
		};
	}
}
