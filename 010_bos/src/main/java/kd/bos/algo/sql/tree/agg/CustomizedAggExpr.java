/*
 * Wraps a user aggregate function: its name becomes the SQL function name, and its declared result
 * type becomes this expression's type.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * A user aggregate (CustomAggFunction) over one expression.
 */
public class CustomizedAggExpr extends AggExpr {

	private final CustomAggFunction<?> func;

	public CustomizedAggExpr(Optional<NodeLocation> location, CustomAggFunction<?> func, Expr child) {
		// func is dereferenced before the field is set, so a null func fails here.
		super(location, child, DataType.AnyType, func.getFunName());
		this.func = func;
	}

	public CustomAggFunction<?> getFunc() {
		return func;
	}

	@Override
	public DataType getDataType() {
		return func.getResultType();
	}
}
