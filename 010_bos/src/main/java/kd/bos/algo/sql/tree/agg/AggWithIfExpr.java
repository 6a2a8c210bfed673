package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.BinaryExpr;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * An aggregate over the rows where a condition holds; its per-row value is the expression where
 * the condition is true, else null.
 */
public abstract class AggWithIfExpr extends BinaryExpr implements IAgg {

	protected AggWithIfExpr(Optional<NodeLocation> location, Expr expr, Expr condition) {
		super(location, expr, condition, DataType.AnyType, DataType.BooleanType);
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc value = compileChild(context, 0);
		Calc condition = compileChild(context, 1);
		return (row, row2) -> Boolean.TRUE.equals(condition.execute(row, row2)) ? value.execute(row, row2) : null;
	}
}
