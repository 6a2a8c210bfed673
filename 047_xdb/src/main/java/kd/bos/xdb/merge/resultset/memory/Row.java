package kd.bos.xdb.merge.resultset.memory;

import java.util.Arrays;

/**
 * One row held in memory; equal when all values are equal.
 */
public final class Row {
	private final Object[] values;
	private int hash;

	public Row(int cols) {
		values = new Object[cols];
	}

	public void set(int i, Object v) {
		values[i] = v;
	}

	public Object get(int i) {
		return values[i];
	}

	public int size() {
		return values.length;
	}

	/**
	 * Called when all values are set.
	 */
	public void finishSet() {
		hash = Arrays.hashCode(values);
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Row && Arrays.equals(values, ((Row) o).values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
