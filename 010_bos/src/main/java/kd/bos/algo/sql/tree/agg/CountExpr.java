/*
 * COUNT accepts a child of any type and always reports LongType, whatever the counted expression
 * yields.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;

/**
 * COUNT(x): the rows where x is not null.
 */
public class CountExpr extends AggExpr {

	public CountExpr(Optional<NodeLocation> location, Expr child) {
		super(location, child, DataType.AnyType, "COUNT");
	}

	@Override
	public DataType getDataType() {
		return DataType.LongType;
	}
}
