package kd.bos.xdb.sharding.sql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;

/**
 * A column reference split into its owner (table or alias, may be null) and field, lower case.
 */
public final class PropertyInfo {
	private final String owner;
	private final String field;

	private PropertyInfo(String owner, String field) {
		this.owner = owner;
		this.field = field;
	}

	/**
	 * Returns null for an expression that is no column, unless strict, where it throws.
	 */
	public static PropertyInfo of(SQLExpr expr, boolean strict) {
		if (expr instanceof SQLPropertyExpr) {
			SQLPropertyExpr p = (SQLPropertyExpr) expr;
			return new PropertyInfo(unquote(p.getOwnernName()), unquote(p.getName()));
		}
		if (expr instanceof SQLIdentifierExpr) {
			return new PropertyInfo(null, unquote(((SQLIdentifierExpr) expr).getName()));
		}
		if (strict) {
			throw new IllegalArgumentException("Not a column: " + expr);
		}
		return null;
	}

	private static String unquote(String s) {
		if (s == null) {
			return null;
		}
		if (s.length() > 1 && (s.charAt(0) == '`' || s.charAt(0) == '"')) {
			s = s.substring(1, s.length() - 1);
		}
		return s.toLowerCase();
	}

	public String getOwner() {
		return owner;
	}

	public String getField() {
		return field;
	}

	@Override
	public String toString() {
		return owner == null ? field : owner + '.' + field;
	}
}
