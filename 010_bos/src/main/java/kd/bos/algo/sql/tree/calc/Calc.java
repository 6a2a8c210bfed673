package kd.bos.algo.sql.tree.calc;

import kd.bos.algo.Row;

/**
 * A compiled expression: its value for a row (and, where the expression reads one, a second row
 * such as the previous one).
 */
@FunctionalInterface
public interface Calc {

	Object execute(Row row, Row row2);
}
