package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * The type of a field or literal that only ever holds null.
 */
public class NullType extends DataType {

	private static final long serialVersionUID = 3190316733843651437L;

	public static final NullType instance = new NullType();

	private NullType() {
		super("null", 0, null);
	}
}
