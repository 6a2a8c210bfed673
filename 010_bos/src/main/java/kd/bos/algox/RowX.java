package kd.bos.algox;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A row as AlgoX functions see it: values by index, in the order of the row meta's fields.
 */
public class RowX implements Serializable {

	private static final long serialVersionUID = 3851150004659040286L;

	private final Object[] values;

	public RowX(int size) {
		this.values = new Object[size];
	}

	public RowX(Object[] values) {
		this.values = values;
	}

	public Object get(int index) {
		return values[index];
	}

	public void set(int index, Object value) {
		values[index] = value;
	}

	public int size() {
		return values.length;
	}

	public Object[] values() {
		return values;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
