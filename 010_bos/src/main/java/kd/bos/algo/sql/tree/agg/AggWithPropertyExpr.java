package kd.bos.algo.sql.tree.agg;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.BinaryExpr;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * An aggregate that picks a row by one expression and gives another (the property) of that row;
 * its per-row value is {compared value, property}.
 */
public abstract class AggWithPropertyExpr extends BinaryExpr implements IAgg {

	private final String funcName;

	protected AggWithPropertyExpr(Optional<NodeLocation> location, Expr expr, Expr propertyExpr, String funcName) {
		super(location, expr, propertyExpr, DataType.AnyType, DataType.AnyType);
		this.funcName = funcName;
	}

	@Override
	public DataType getDataType() {
		return getRight().getDataType();
	}

	@Override
	public String sql() {
		return funcName + "(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc value = compileChild(context, 0);
		Calc property = compileChild(context, 1);
		return (row, row2) -> new Object[] { value.execute(row, row2), property.execute(row, row2) };
	}
}
