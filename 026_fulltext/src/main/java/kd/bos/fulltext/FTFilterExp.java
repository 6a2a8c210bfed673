package kd.bos.fulltext;

import java.util.Arrays;

/**
 * A full-text filter as text ("(name like ? and number like ?)") with the values of its '?' marks in order.
 */
public class FTFilterExp {
	private String exp;
	private FTValue[] values;

	public FTFilterExp(String exp, FTValue[] values) {
		this.exp = exp;
		this.values = values;
	}

	public String getExp() {
		return exp;
	}

	public FTValue[] getValues() {
		return values;
	}

	@Override
	public String toString() {
		return exp + " " + Arrays.toString(values);
	}
}
