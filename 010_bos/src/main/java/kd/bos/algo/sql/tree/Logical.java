/*
 * Combines two conditions with short-circuit evaluation, treating anything but Boolean.TRUE, null
 * included, as false.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * a AND b, a OR b over booleans, the right side evaluated only when needed; null counts as false.
 */
public class Logical extends BinaryExpr {

	private final boolean and;

	public Logical(Optional<NodeLocation> location, Expr left, Expr right, boolean and) {
		super(location, left, right, DataType.BooleanType, DataType.BooleanType);
		this.and = and;
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return "(" + getLeft().sql() + (and ? " AND " : " OR ") + getRight().sql() + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc left = compileChild(context, 0);
		Calc right = compileChild(context, 1);
		return (row, row2) -> {
			boolean a = Boolean.TRUE.equals(left.execute(row, row2));
			// The left side decides alone when it is false under AND or true under OR, and that
			// value is the result; e.g. AND with a null left returns false without evaluating the
			// right.
			if (and ? !a : a) {
				return a;
			}
			return Boolean.TRUE.equals(right.execute(row, row2));
		};
	}
}
