package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.Row;

/**
 * CASE WHEN ... ELSE e END: e when no condition is true.
 */
public class CaseWhenSearchWithElseCalc extends CaseWhenSearchCalc {

	private final Calc elseCalc;

	public CaseWhenSearchWithElseCalc(Calc[] conditionCalcs, Calc[] resultCalcs, Calc elseCalc) {
		super(conditionCalcs, resultCalcs);
		this.elseCalc = elseCalc;
	}

	@Override
	protected Object otherwise(Row row, Row row2) {
		return elseCalc.execute(row, row2);
	}
}
