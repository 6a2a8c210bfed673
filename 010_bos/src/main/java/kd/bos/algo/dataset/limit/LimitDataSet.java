/*
 * Skips the first start rows of the input eagerly, when the iterator is created, then passes
 * through at most length rows, with the input row meta reused unchanged.
 */
package kd.bos.algo.dataset.limit;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;

/**
 * The input's rows from start (0 first) on, at most length of them.
 */
public class LimitDataSet extends AbstractDataSet {

	private final int start;
	private final int length;

	public LimitDataSet(AbstractDataSet dataSet, int start, int length) {
		super("Limit", dataSet);
		this.start = start;
		this.length = length;
		this.rowMeta = dataSet.getRowMeta();
	}

	@Override
	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	@Override
	protected InnerRowIterator createIterator() {
		checkClosed();
		final Iterator<Row> iter = getInput(0).innerIterator();
		// The skip stops early on a short input, so a start past the end gives an empty result
		// rather than an error.
		for (int i = 0; i < start && iter.hasNext(); i++) {
			iter.next();
		}
		return new InnerRowIterator() {
			private int count;

			@Override
			protected boolean _hasNext() {
				// count is checked before the input, so once length rows have been returned, or
				// when length is 0, the input is not asked for any further row.
				return count < length && iter.hasNext();
			}

			@Override
			protected Row _next() {
				count++;
				return iter.next();
			}
		};
	}

	@Override
	public void realClose() {
	}
}
