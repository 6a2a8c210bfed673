/*
 * MIN takes any child type, and its result type is the child's type, because the minimum is itself
 * one of the inputs.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * MIN(x).
 */
public class MinExpr extends AggExpr {

	public MinExpr(Optional<NodeLocation> location, Expr child) {
		super(location, child, DataType.AnyType, "MIN");
	}

	@Override
	public DataType getDataType() {
		return getChild().getDataType();
	}
}
