package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * A row over a value array. A reused row (persistent false) gets new values by setValues, so
 * persist() copies it; a persistent one is its own copy.
 */
public class SettableArrayRow extends AbstractRow {

	private Object[] values;
	private final boolean persistent;

	public SettableArrayRow(RowMeta rowMeta, Object[] values, boolean persistent) {
		super(rowMeta);
		this.values = values;
		this.persistent = persistent;
	}

	public void setValues(Object[] values) {
		this.values = values;
	}

	@Override
	public Object get(int index) {
		return values[index];
	}

	@Override
	public Object[] values() {
		return values;
	}

	@Override
	public Row persist() {
		return persistent ? this : new SettableArrayRow(rowMeta, values.clone(), true);
	}
}
