/*
 * Negates its child per row, giving true for anything that is not Boolean.TRUE, so the result is
 * never null.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * NOT a; null counts as false, so NOT null is true.
 */
public class Not extends UnaryExpr {

	public Not(Optional<NodeLocation> location, Expr child) {
		super(location, child, DataType.BooleanType);
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return "(NOT " + getChild().sql() + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc child = compileChild(context, 0);
		// Because a null operand makes Comparison yield false, NOT (x = NULL) comes out true.
		return (row, row2) -> !Boolean.TRUE.equals(child.execute(row, row2));
	}
}
