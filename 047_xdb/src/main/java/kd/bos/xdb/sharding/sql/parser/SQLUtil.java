/*
 * Static helpers the sharding parser uses on SQL text and Druid ASTs. They strip quotes from table
 * names, turn a list parameter into its elements, and widen an IN or LIKE condition so each
 * element gets its own '?' mark. They also inline parameters into SQL text as literals. listValues
 * feeds expandInOrLike, and toSQLString formats each value through literal.
 */
package kd.bos.xdb.sharding.sql.parser;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import kd.bos.xdb.util.DateUtil;

/**
 * SQL syntax helpers of the sharding parser.
 */
public final class SQLUtil {
	private SQLUtil() {
	}

	/**
	 * A table name without its quotes (`t`, "t", [t]).
	 */
	public static String unWrapSQLTableName(String name) {
		name = name.trim();
		// Only the first character is checked, and then the last one is cut off; a one-character
		// name is returned as is.
		if (name.length() > 1) {
			char c = name.charAt(0);
			if (c == '`' || c == '"' || c == '[') {
				return name.substring(1, name.length() - 1);
			}
		}
		return name;
	}

	/**
	 * The elements of a list parameter (array or collection), or null for a single value.
	 */
	public static List<Object> listValues(Object param) {
		if (param instanceof Collection) {
			return new ArrayList<>((Collection<?>) param);
		}
		// A byte[] stays a single value rather than a list; any other array, including primitive
		// ones, is read element by element through reflection.
		if (param != null && param.getClass().isArray() && param.getClass() != byte[].class) {
			int n = Array.getLength(param);
			List<Object> ret = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				ret.add(Array.get(param, i));
			}
			return ret;
		}
		return null;
	}

	/**
	 * Gives "x in (?)" one mark per element of a list parameter, and turns "x like ?" with a list
	 * into "(x like ? or x like ? ...)".
	 */
	public static void expandInOrLike(SQLExpr condition, Object param) {
		List<Object> values = listValues(param);
		if (values == null) {
			return;
		}
		if (condition instanceof SQLInListExpr) {
			SQLInListExpr in = (SQLInListExpr) condition;
			// Only a list holding exactly one bare mark is rewritten. For 3 elements, x in (?)
			// becomes x in (?, ?, ?); an empty list still keeps one mark.
			if (in.getTargetList().size() == 1 && in.getTargetList().get(0) instanceof SQLVariantRefExpr) {
				in.getTargetList().clear();
				for (int i = 0; i < Math.max(1, values.size()); i++) {
					SQLVariantRefExpr ref = new SQLVariantRefExpr("?");
					ref.setParent(in);
					in.getTargetList().add(ref);
				}
			}
		} else if (condition instanceof SQLBinaryOpExpr
				&& (((SQLBinaryOpExpr) condition).getOperator() == SQLBinaryOperator.Like
						|| ((SQLBinaryOpExpr) condition).getOperator() == SQLBinaryOperator.NotLike)
				&& ((SQLBinaryOpExpr) condition).getRight() instanceof SQLVariantRefExpr && values.size() > 0) {
			SQLBinaryOpExpr like = (SQLBinaryOpExpr) condition;
			// NOT LIKE joins its copies with AND (x not like ? and x not like ?), while LIKE joins
			// them with OR.
			boolean not = like.getOperator() == SQLBinaryOperator.NotLike;
			SQLExpr chain = null;
			for (int i = 0; i < values.size(); i++) {
				// The left side is cloned for each copy so no AST node has two parents.
				SQLBinaryOpExpr one = new SQLBinaryOpExpr(like.getLeft().clone(), like.getOperator(), new SQLVariantRefExpr("?"));
				chain = chain == null ? one
						: new SQLBinaryOpExpr(chain, not ? SQLBinaryOperator.BooleanAnd : SQLBinaryOperator.BooleanOr, one);
			}
			// Parentheses are added only when there are two or more copies, so the chain keeps its
			// meaning inside an enclosing AND.
			if (chain instanceof SQLBinaryOpExpr && values.size() > 1) {
				((SQLBinaryOpExpr) chain).setParenthesized(true);
			}
			SQLUtils.replaceInParent(like, chain);
		}
	}

	/**
	 * Writes the parameters into the SQL text in place of its '?' marks (outside quoted text).
	 */
	public static String toSQLString(String sql, Object[] params) {
		StringBuilder sb = new StringBuilder(sql.length() + params.length * 8);
		int p = 0;
		boolean quoted = false;
		for (int i = 0; i < sql.length(); i++) {
			char ch = sql.charAt(i);
			// Each single quote flips the quoted state; an escaped '' flips it twice and so leaves
			// the state unchanged.
			if (ch == '\'') {
				quoted = !quoted;
			}
			// Marks beyond the number of parameters are kept as '?'.
			if (ch == '?' && !quoted && p < params.length) {
				sb.append(literal(params[p++]));
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	private static String literal(Object v) {
		if (v == null) {
			return "null";
		}
		// Numbers and booleans are written bare, and a Date is formatted first. Anything else is
		// quoted with its single quotes doubled, so it's becomes 'it''s'.
		if (v instanceof Number || v instanceof Boolean) {
			return v.toString();
		}
		if (v instanceof Date) {
			v = DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
		}
		return '\'' + v.toString().replace("'", "''") + '\'';
	}
}
