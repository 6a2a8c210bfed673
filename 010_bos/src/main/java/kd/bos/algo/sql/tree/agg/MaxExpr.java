/*
 * MAX accepts any child type and reports the child's own type, since the result is one of the
 * input values.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * MAX(x).
 */
public class MaxExpr extends AggExpr {

	public MaxExpr(Optional<NodeLocation> location, Expr child) {
		super(location, child, DataType.AnyType, "MAX");
	}

	@Override
	public DataType getDataType() {
		return getChild().getDataType();
	}
}
