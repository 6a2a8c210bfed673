package kd.bos.algo.dataset;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Makes rows from value arrays.
 */
public class RowFactory {

	private RowFactory() {
	}

	/**
	 * The row keeps the given array.
	 */
	public static Row createRow(RowMeta rowMeta, Object[] values) {
		return new SettableArrayRow(rowMeta, values, true);
	}

	/**
	 * Converts each value in place to its field's type and returns the same array.
	 */
	public static Object[] convert(RowMeta rowMeta, Object[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = rowMeta.getFieldDataType(i).convert(values[i]);
		}
		return values;
	}
}
