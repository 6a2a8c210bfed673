package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;

import kd.bos.algo.DataType;
import kd.bos.algo.Row;

/**
 * The child's value, or zero of the type when it is null.
 */
public class NullToZeroCalc implements Calc {

	private final Calc child;
	private final Object zero;

	public NullToZeroCalc(DataType dataType, Calc child) {
		this.child = child;
		this.zero = dataType.isNumber() && dataType.getJavaClass() != Number.class ? dataType.convert(BigDecimal.ZERO) : 0;
	}

	@Override
	public Object execute(Row row, Row row2) {
		Object v = child.execute(row, row2);
		return v == null ? zero : v;
	}
}
