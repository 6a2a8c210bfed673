package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * String concatenation (a + b with a string operand, or a || b); a null operand counts as empty,
 * two nulls give null.
 */
public class StringAdd extends BinaryExpr {

	public StringAdd(Optional<NodeLocation> location, Expr left, Expr right) {
		super(location, left, right, DataType.AnyType, DataType.AnyType);
	}

	@Override
	public DataType getDataType() {
		return DataType.StringType;
	}

	@Override
	public String sql() {
		return "(" + getLeft().sql() + " || " + getRight().sql() + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc left = compileChild(context, 0);
		Calc right = compileChild(context, 1);
		return (row, row2) -> {
			Object a = left.execute(row, row2);
			Object b = right.execute(row, row2);
			if (a == null && b == null) {
				return null;
			}
			return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
		};
	}
}
