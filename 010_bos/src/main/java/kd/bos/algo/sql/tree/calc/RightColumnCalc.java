package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.Row;

/**
 * A field of the second row; null without one.
 */
public class RightColumnCalc implements Calc {

	private final int index;

	public RightColumnCalc(int index) {
		this.index = index;
	}

	@Override
	public Object execute(Row row, Row row2) {
		return row2 == null ? null : row2.get(index);
	}
}
