package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * A type not known before the values are seen; accepts every other type.
 */
public class AnyType extends DataType {

	private static final long serialVersionUID = -1416451311262924012L;

	public static final AnyType instance = new AnyType();

	private AnyType() {
		super("any", 9, null);
	}
}
