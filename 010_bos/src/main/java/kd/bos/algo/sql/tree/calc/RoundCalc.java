package kd.bos.algo.sql.tree.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.algo.Row;
import kd.bos.algo.util.AlgoUtil;

/**
 * A number rounded half up to a count of decimal digits (negative: to tens, hundreds...), kept in
 * its own type; null stays null.
 */
public class RoundCalc implements Calc {

	private final Calc child;
	private final Calc digits;

	public RoundCalc(Calc child, Calc digits) {
		this.child = child;
		this.digits = digits;
	}

	@Override
	public Object execute(Row row, Row row2) {
		Object v = child.execute(row, row2);
		Object d = digits.execute(row, row2);
		if (v == null || d == null) {
			return null;
		}
		BigDecimal r = AlgoUtil.toBigDecimal((Number) v).setScale(((Number) d).intValue(), RoundingMode.HALF_UP);
		if (v instanceof Integer) {
			return r.intValue();
		} else if (v instanceof Long) {
			return r.longValue();
		} else if (v instanceof Double) {
			return r.doubleValue();
		}
		return r;
	}
}
