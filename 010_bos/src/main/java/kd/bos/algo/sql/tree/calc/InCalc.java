package kd.bos.algo.sql.tree.calc;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.algo.Row;
import kd.bos.algo.util.AlgoUtil;

/**
 * v IN (a, b, ...): whether v equals one of the list (numbers by value); a list value that is a
 * collection or an array (a parameter) stands for all its elements. Null v gives false.
 */
public class InCalc implements Calc {

	private final Calc[] calcs;

	public InCalc(Calc[] calcs) {
		this.calcs = calcs;
	}

	@Override
	public Object execute(Row row, Row row2) {
		Object v = calcs[0].execute(row, row2);
		if (v == null) {
			return Boolean.FALSE;
		}
		for (int i = 1; i < calcs.length; i++) {
			Object x = calcs[i].execute(row, row2);
			if (x instanceof Object[]) {
				x = Arrays.asList((Object[]) x);
			}
			if (x instanceof Collection) {
				for (Object e : (Collection<?>) x) {
					if (AlgoUtil.equal(v, e)) {
						return Boolean.TRUE;
					}
				}
			} else if (AlgoUtil.equal(v, x)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}
}
