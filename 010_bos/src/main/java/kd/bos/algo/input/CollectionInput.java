package kd.bos.algo.input;

import java.util.Collection;
import java.util.Iterator;

import kd.bos.algo.Input;
import kd.bos.algo.InputExecutor;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.RowFactory;

/**
 * Rows held in memory, one value array a row in the order of the row meta's fields; values are
 * converted to the field types as they are read.
 */
public class CollectionInput implements Input {

	private static final long serialVersionUID = 3461224779358848917L;

	private final RowMeta rowMeta;
	private final Collection<Object[]> rows;

	public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
		this.rowMeta = rowMeta;
		this.rows = rows;
	}

	@Override
	public RowMeta getRowMeta() {
		return rowMeta;
	}

	public InputExecutor<CollectionInput> createExecutor() {
		return new InputExecutor<CollectionInput>() {
			private Iterator<Object[]> iter;

			@Override
			public void open() {
				iter = rows.iterator();
			}

			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public Row next() {
				Object[] values = iter.next().clone();
				return RowFactory.createRow(rowMeta, RowFactory.convert(rowMeta, values));
			}

			@Override
			public void close() {
				iter = null;
			}
		};
	}
}
