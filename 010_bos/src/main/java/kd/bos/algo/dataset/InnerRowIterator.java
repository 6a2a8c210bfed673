package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.Row;

/**
 * The row iterator a DataSet builds for its rows: _hasNext() is asked once for each row, before
 * _next() gives it, so a subclass may move to the next row there. close() frees what the iteration holds.
 */
public abstract class InnerRowIterator implements Iterator<Row> {

	private boolean checked;
	private boolean hasNext;

	protected abstract boolean _hasNext();

	protected abstract Row _next();

	@Override
	public boolean hasNext() {
		if (!checked) {
			hasNext = _hasNext();
			checked = true;
		}
		return hasNext;
	}

	@Override
	public Row next() {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		checked = false;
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
