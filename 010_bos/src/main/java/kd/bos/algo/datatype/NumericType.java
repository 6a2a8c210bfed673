package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * The numeric types; instance stands for "any number" where an operand is checked.
 */
public class NumericType extends DataType {

	private static final long serialVersionUID = 4045315045913862047L;

	public static final NumericType instance = new NumericType("numeric", 20, Number.class);

	public NumericType(String name, int ordinal, Class<?> javaClass) {
		super(name, ordinal, javaClass);
	}

	@Override
	public boolean accepts(DataType other) {
		return this == instance ? other instanceof NumericType || super.accepts(other) : super.accepts(other);
	}
}
