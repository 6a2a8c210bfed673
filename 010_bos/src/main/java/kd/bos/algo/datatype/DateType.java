/*
 * Passes the name, ordinal and Java class straight to DataType and adds no behaviour of its own.
 */
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * The date and timestamp types.
 */
public class DateType extends DataType {

	private static final long serialVersionUID = -2931720707447236640L;

	public DateType(String name, int ordinal, Class<?> javaClass) {
		super(name, ordinal, javaClass);
	}
}
