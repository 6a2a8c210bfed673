/*
 * Evaluates a fixed set of scalar functions chosen by name. The constructor lowercases and
 * validates the name; getDataType derives the result type from it, and compile builds a Calc that
 * evaluates all arguments per row and passes them to call, which dispatches by name.
 */
package kd.bos.algo.sql.tree.func;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.Expr;
import kd.bos.algo.sql.tree.NodeLocation;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;
import kd.bos.algo.util.AlgoUtil;

/**
 * A scalar function by name: abs, upper, lower, trim, length, substring(s, start[, length]) with
 * start from 1, concat(a, b, ...), coalesce(a, b, ...) (also ifnull). Null arguments give null,
 * except for concat and coalesce.
 */
public class FormulaExpr extends Expr {

	private static final Set<String> NAMES = new HashSet<>(Arrays.asList("abs", "upper", "lower", "trim", "length",
			"substring", "concat", "coalesce", "ifnull"));

	private final String name;

	public FormulaExpr(Optional<NodeLocation> location, String name, Expr[] args) {
		super(location, args, repeatDataTypes(DataType.AnyType, args.length));
		// Stored lowercase so the switches below match ABS or Abs as abs.
		this.name = name.toLowerCase();
		if (!isFormula(name)) {
			throw AlgoException.create("This function not support: %s", name);
		}
	}

	public static boolean isFormula(String name) {
		return NAMES.contains(name.toLowerCase());
	}

	public String getName() {
		return name;
	}

	@Override
	public DataType getDataType() {
		// Upper, lower, trim, substring and concat all fall through to String.
		switch (name) {
		case "abs":
		case "coalesce":
		case "ifnull":
			return children[0].getDataType();
		case "length":
			return DataType.IntegerType;
		default:
			return DataType.StringType;
		}
	}

	@Override
	public String sql() {
		return name + "(" + joinChildrenSql(children) + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc[] args = compileChildren(context);
		return (row, row2) -> {
			Object[] v = new Object[args.length];
			for (int i = 0; i < v.length; i++) {
				v[i] = args[i].execute(row, row2);
			}
			return call(v);
		};
	}

	private Object call(Object[] v) {
		if ("concat".equals(name)) {
			StringBuilder sb = new StringBuilder();
			for (Object o : v) {
				sb.append(o == null ? "" : o);
			}
			return sb.toString();
		}
		if ("coalesce".equals(name) || "ifnull".equals(name)) {
			for (Object o : v) {
				if (o != null) {
					return o;
				}
			}
			return null;
		}
		// From here on only the first argument decides null: upper(null) gives null.
		if (v[0] == null) {
			return null;
		}
		String s = v[0].toString();
		switch (name) {
		case "abs":
			if (v[0] instanceof Integer) {
				return Math.abs((Integer) v[0]);
			} else if (v[0] instanceof Long) {
				return Math.abs((Long) v[0]);
			} else if (v[0] instanceof Double) {
				return Math.abs((Double) v[0]);
			}
			// Other Number types go through BigDecimal, so their abs comes back as a BigDecimal.
			return AlgoUtil.toBigDecimal((Number) v[0]).abs();
		case "upper":
			return s.toUpperCase();
		case "lower":
			return s.toLowerCase();
		case "trim":
			return s.trim();
		case "length":
			return s.length();
		default:
			// This default branch is substring; a null start or a null length gives null.
			if (v[1] == null || (v.length > 2 && v[2] == null)) {
				return null;
			}
			// start is 1-based and clamped at 0: substring('hello', 2, 3) gives start 1 and end
			// min(4, 5) = 4, so 'ell'.
			int start = Math.max(((Number) v[1]).intValue() - 1, 0);
			int end = v.length > 2 ? Math.min(start + ((Number) v[2]).intValue(), s.length()) : s.length();
			// A start past the end of the string, or a negative length that pushes end below
			// start, yields an empty string instead of an exception.
			return start >= s.length() ? "" : s.substring(start, Math.max(end, start));
		}
	}
}
