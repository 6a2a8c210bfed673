package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.Row;

/**
 * CASE WHEN c1 THEN r1 ... END: the result of the first true condition, else null.
 */
public class CaseWhenSearchCalc implements Calc {

	protected final Calc[] conditionCalcs;
	protected final Calc[] resultCalcs;

	public CaseWhenSearchCalc(Calc[] conditionCalcs, Calc[] resultCalcs) {
		this.conditionCalcs = conditionCalcs;
		this.resultCalcs = resultCalcs;
	}

	@Override
	public Object execute(Row row, Row row2) {
		for (int i = 0; i < conditionCalcs.length; i++) {
			if (Boolean.TRUE.equals(conditionCalcs[i].execute(row, row2))) {
				return resultCalcs[i].execute(row, row2);
			}
		}
		return otherwise(row, row2);
	}

	protected Object otherwise(Row row, Row row2) {
		return null;
	}
}
