/*
 * Names an expression's result column while passing type and evaluation straight through to the
 * wrapped child.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.AnyType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * An expression with the name its result column gets.
 */
public class Alias extends UnaryExpr {

	private final String alias;

	public Alias(Optional<NodeLocation> location, Expr child, String alias) {
		super(location, child, AnyType.instance);
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	@Override
	public DataType getDataType() {
		return getChild().getDataType();
	}

	@Override
	public String sql() {
		return getChild().sql() + " AS " + alias;
	}

	/**
	 * Compiles to the child's own Calc, so the alias adds no work per row; the name shows only in
	 * sql(), e.g. (a + 1) AS total.
	 */
	@Override
	public Calc compile(CompileContext context) {
		return compileChild(context, 0);
	}
}
