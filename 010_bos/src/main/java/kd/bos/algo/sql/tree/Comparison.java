/*
 * Compares two values with one of six operators and yields a Boolean per row; equality goes
 * through AlgoUtil.equal and ordering through AlgoUtil.compareValue.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.util.AlgoUtil;

/**
 * a op b for op one of = <> < <= > >=; numbers compare by value. A null operand gives false, so a
 * filter drops the row.
 */
public class Comparison extends BinaryExpr {

	private final String op;

	public Comparison(Optional<NodeLocation> location, Expr left, Expr right, String op) {
		super(location, left, right, DataType.AnyType, DataType.AnyType);
		// The != spelling is stored as <>, so sql() prints a single form and compile needs only
		// one case for it.
		this.op = "!=".equals(op) ? "<>" : op;
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return "(" + getLeft().sql() + " " + op + " " + getRight().sql() + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc left = compileChild(context, 0);
		Calc right = compileChild(context, 1);
		return (row, row2) -> {
			Object a = left.execute(row, row2);
			Object b = right.execute(row, row2);
			// A null on either side returns false even for <>, so NULL <> 1 is false.
			if (a == null || b == null) {
				return Boolean.FALSE;
			}
			switch (op) {
			case "=":
				return AlgoUtil.equal(a, b);
			case "<>":
				return !AlgoUtil.equal(a, b);
			case "<":
				return AlgoUtil.compareValue(a, b) < 0;
			case "<=":
				return AlgoUtil.compareValue(a, b) <= 0;
			case ">":
				return AlgoUtil.compareValue(a, b) > 0;
			// Any operator other than the five above is treated as >=.
			default:
				return AlgoUtil.compareValue(a, b) >= 0;
			}
		};
	}
}
