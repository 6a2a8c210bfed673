/*
 * Adapts a RowX to the Row interface by delegating reads to it, so it can be passed wherever rows
 * are expected.
 */
package kd.bos.algo.dataset.store;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algox.RowX;

/**
 * An AlgoX RowX seen as a Row of a row meta.
 */
public class RowXAsRow extends AbstractRow {

	private final RowX rowX;

	public RowXAsRow(RowMeta rowMeta, RowX rowX) {
		super(rowMeta);
		this.rowX = rowX;
	}

	public RowX getRowX() {
		return rowX;
	}

	@Override
	public Object get(int index) {
		return rowX.get(index);
	}

	@Override
	public Object[] values() {
		return rowX.values();
	}

	@Override
	public Row persist() {
		// The clone gives the persisted row an array of its own, separate from the one
		// rowX.values() returned.
		return RowFactory.createRow(rowMeta, rowX.values().clone());
	}
}
