/*
 * Evaluates the child on the same row pair and hands the raw value to the target DataType's
 * convert on every call.
 */
package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;

/**
 * The child's value converted to a type.
 */
public class CastCalc implements Calc {

	private final Calc child;
	private final DataType dataType;

	public CastCalc(Calc child, DataType dataType) {
		this.child = child;
		this.dataType = dataType;
	}

	@Override
	public Object execute(Row row, Row row2) {
		return dataType.convert(child.execute(row, row2));
	}
}
