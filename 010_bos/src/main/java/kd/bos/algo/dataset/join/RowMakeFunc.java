package kd.bos.algo.dataset.join;

import kd.bos.algo.Row;

/**
 * Makes a joined row from an outer and an inner row; either may be null in an outer join.
 */
@FunctionalInterface
public interface RowMakeFunc {

	Row make(Row outter, Row inner);
}
