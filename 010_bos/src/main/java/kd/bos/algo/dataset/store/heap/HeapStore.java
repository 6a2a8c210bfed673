package kd.bos.algo.dataset.store.heap;

import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;

/**
 * Rows in memory while the limit policy admits them; a refused row is handed back to the caller,
 * which goes on to disk. Closing gives the admitted rows back to the policy.
 */
public abstract class HeapStore {

	private final HeapLimitPolicy limitPolicy;
	private int admitted;

	protected HeapStore(HeapLimitPolicy limitPolicy) {
		this.limitPolicy = limitPolicy;
	}

	protected abstract void addRow(Row row);

	public abstract Iterator<Row> getResultIterator();

	public abstract Iterator<Row> getOriginalIterator();

	public abstract int getRowCount();

	public abstract Store toStore(RowMeta rowMeta);

	/**
	 * False when the policy refuses the row; it is then not kept.
	 */
	public boolean write(Row row) {
		if (!limitPolicy.canAddRow(row)) {
			return false;
		}
		admitted++;
		addRow(row);
		return true;
	}

	/**
	 * Writes rows until one is refused; returns that row (the rest stay in the iterator), or null
	 * when all were kept.
	 */
	public Row writeIterator(Iterator<Row> iter) {
		while (iter.hasNext()) {
			Row row = iter.next();
			if (!write(row)) {
				return row;
			}
		}
		return null;
	}

	public void close() {
		limitPolicy.releaseRowCount(admitted);
		admitted = 0;
	}
}
