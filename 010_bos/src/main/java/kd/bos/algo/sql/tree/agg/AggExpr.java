/*
 * Base for single-argument aggregates: it renders as FUNC(child) and compiles only to the child's
 * per-row value, leaving the folding across rows to whatever consumes that value.
 */
package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.UnaryExpr;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * An aggregate over one expression, e.g. SUM(x).
 */
public abstract class AggExpr extends UnaryExpr implements IAgg {

	private final String funcName;

	protected AggExpr(Optional<NodeLocation> location, Expr child, DataType inputType, String funcName) {
		super(location, child, inputType);
		this.funcName = funcName;
	}

	@Override
	public String sql() {
		return funcName + "(" + getChild().sql() + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		// No aggregation happens here; for SUM(x) each row simply yields x.
		return compileChild(context, 0);
	}
}
