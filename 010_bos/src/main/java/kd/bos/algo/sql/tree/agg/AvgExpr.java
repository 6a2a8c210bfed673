/*
 * AVG expects a numeric child, and its result type is always BigDecimal, so an integer column
 * averaging 1 and 2 reports a decimal type, not IntegerType.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * AVG(x) as BigDecimal.
 */
public class AvgExpr extends AggExpr {

	public AvgExpr(Optional<NodeLocation> location, Expr child) {
		super(location, child, NumericType.instance, "AVG");
	}

	@Override
	public DataType getDataType() {
		return DataType.BigDecimalType;
	}
}
