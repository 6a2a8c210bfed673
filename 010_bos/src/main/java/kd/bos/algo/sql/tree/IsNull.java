/*
 * Tests whether its child's value is null, optionally negated, and never yields null itself.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * a IS NULL, or a IS NOT NULL.
 */
public class IsNull extends UnaryExpr {

	private final boolean not;

	public IsNull(Optional<NodeLocation> location, Expr child, boolean not) {
		super(location, child, DataType.AnyType);
		this.not = not;
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return "(" + getChild().sql() + (not ? " IS NOT NULL)" : " IS NULL)");
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc child = compileChild(context, 0);
		// The null test is compared against the flag: for value 5, IS NULL gives false != false =
		// false, and IS NOT NULL gives false != true = true.
		return (row, row2) -> (child.execute(row, row2) == null) != not;
	}
}
