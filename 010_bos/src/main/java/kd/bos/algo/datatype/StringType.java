/*
 * A singleton DataType named string and carried by String. The private constructor leaves instance
 * as the only object.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * The type of string values.
 */
public class StringType extends DataType {

	private static final long serialVersionUID = -6297474040934373286L;

	public static final StringType instance = new StringType();

	private StringType() {
		super("string", 6, String.class);
	}
}
