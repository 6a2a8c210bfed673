package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.Row;
import kd.bos.algo.util.AlgoUtil;

/**
 * CASE v WHEN w1 THEN r1 ... END: the result of the first w equal to v, else null.
 */
public class CaseWhenSimpleCalc implements Calc {

	protected final Calc valueCalc;
	protected final Calc[] conditionCalcs;
	protected final Calc[] resultCalcs;

	public CaseWhenSimpleCalc(Calc valueCalc, Calc[] conditionCalcs, Calc[] resultCalcs) {
		this.valueCalc = valueCalc;
		this.conditionCalcs = conditionCalcs;
		this.resultCalcs = resultCalcs;
	}

	@Override
	public Object execute(Row row, Row row2) {
		Object value = valueCalc.execute(row, row2);
		for (int i = 0; i < conditionCalcs.length; i++) {
			if (AlgoUtil.equal(value, conditionCalcs[i].execute(row, row2))) {
				return resultCalcs[i].execute(row, row2);
			}
		}
		return otherwise(row, row2);
	}

	protected Object otherwise(Row row, Row row2) {
		return null;
	}
}
