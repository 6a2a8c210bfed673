package kd.bos.algo.dataset.store.heap;

import kd.bos.algo.Row;

/**
 * Decides whether heap stores may keep one more row in memory.
 */
public interface HeapLimitPolicy {

	boolean canAddRow(Row row);

	void releaseRowCount(int rowCount);
}
