/*
 * Matches a value's string form against a SQL LIKE pattern, translating the pattern into a regular
 * expression on each evaluation.
 */
package kd.bos.algo.sql.tree;

import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * a [NOT] LIKE pattern, where % stands for any text and _ for one character; null gives false.
 */
public class Like extends BinaryExpr {

	private final boolean not;

	public Like(Optional<NodeLocation> location, Expr value, Expr pattern, boolean not) {
		super(location, value, pattern, DataType.AnyType, DataType.StringType);
		this.not = not;
	}

	@Override
	public DataType getDataType() {
		return DataType.BooleanType;
	}

	@Override
	public String sql() {
		return "(" + getLeft().sql() + (not ? " NOT LIKE " : " LIKE ") + getRight().sql() + ")";
	}

	@Override
	public Calc compile(CompileContext context) {
		Calc value = compileChild(context, 0);
		Calc pattern = compileChild(context, 1);
		return (row, row2) -> {
			Object v = value.execute(row, row2);
			Object p = pattern.execute(row, row2);
			if (v == null || p == null) {
				return Boolean.FALSE;
			}
			// Both sides go through toString, so the number 12 matches pattern '1%'; the match
			// result is flipped for NOT LIKE.
			return toRegex(p.toString()).matcher(v.toString()).matches() != not;
		};
	}

	static Pattern toRegex(String like) {
		StringBuilder sb = new StringBuilder();
		// Splits before and after each % and _ so that they stand as separate parts, then quotes
		// the literal text, so a.b% becomes quoted a.b followed by .* and its dot stays literal.
		for (String part : like.split("(?<=[%_])|(?=[%_])")) {
			sb.append("%".equals(part) ? ".*" : "_".equals(part) ? "." : Pattern.quote(part));
		}
		// DOTALL lets % and _ match line breaks too.
		return Pattern.compile(sb.toString(), Pattern.DOTALL);
	}
}
