package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.Row;

/**
 * CASE v WHEN ... ELSE e END: e when no value matches.
 */
public class CaseWhenSimpleWithElseCalc extends CaseWhenSimpleCalc {

	private final Calc elseCalc;

	public CaseWhenSimpleWithElseCalc(Calc valueCalc, Calc[] conditionCalcs, Calc[] resultCalcs, Calc elseCalc) {
		super(valueCalc, conditionCalcs, resultCalcs);
		this.elseCalc = elseCalc;
	}

	@Override
	protected Object otherwise(Row row, Row row2) {
		return elseCalc.execute(row, row2);
	}
}
