/*
 * fromOQL parses the statement text as MySQL and takes the where expression of the first
 * statement's select. It turns that expression into a Filter tree by recursing through AND/OR
 * nodes down to comparisons, each of which gives a field name and a plain value. For example,
 * where a = 1 and b in ('x','y') gives compose(AND, single(EQ, a, 1), single(IN, b, [x, y])).
 */
package kd.bos.nosql.operate;

import java.util.List;

import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.SQLName;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.statement.SQLSelectQueryBlock;
import com.alibaba.druid.sql.ast.statement.SQLSelectStatement;
import com.alibaba.druid.util.JdbcConstants;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * An OQL statement ("select ... from ... where ...") read for its where condition, parsed with
 * Druid's SQL parser into a Filter.
 */
public class Query {
	private final Filter<Object> filter;

	private Query(Filter<Object> filter) {
		this.filter = filter;
	}

	public static Query fromOQL(String oql) {
		List<SQLStatement> statements = SQLUtils.parseStatements(oql, JdbcConstants.MYSQL);
		// Only the first statement is read, and it must be a select.
		SQLSelectQueryBlock block = ((SQLSelectStatement) statements.get(0)).getSelect().getQueryBlock();
		SQLExpr where = block.getWhere();
		// A statement with no where clause gives a null filter.
		return new Query(where == null ? null : toFilter(where));
	}

	public Filter<?> getFilter() {
		return filter;
	}

	private static Filter<Object> toFilter(SQLExpr expr) {
		// NOT IN sets isNot, so it becomes NIN, and the list values go into an Object[].
		if (expr instanceof SQLInListExpr) {
			SQLInListExpr in = (SQLInListExpr) expr;
			Object[] values = in.getTargetList().stream().map(Query::value).toArray();
			return Filter.single(in.isNot() ? CompareType.NIN : CompareType.IN, field(in.getExpr()), values);
		}
		if (expr instanceof SQLBinaryOpExpr) {
			SQLBinaryOpExpr op = (SQLBinaryOpExpr) expr;
			switch (op.getOperator()) {
			case BooleanAnd:
				return Filter.compose(CompareType.AND, toFilter(op.getLeft()), toFilter(op.getRight()));
			case BooleanOr:
				return Filter.compose(CompareType.OR, toFilter(op.getLeft()), toFilter(op.getRight()));
			case Equality:
				return single(CompareType.EQ, op);
			case NotEqual:
			// Both != and <> read as NEQ.
			case LessThanOrGreater:
				return single(CompareType.NEQ, op);
			case GreaterThan:
				return single(CompareType.GT, op);
			case GreaterThanOrEqual:
				return single(CompareType.GTE, op);
			case LessThan:
				return single(CompareType.LT, op);
			case LessThanOrEqual:
				return single(CompareType.LTE, op);
			case Like:
				return single(CompareType.LIKE, op);
			default:
			}
		}
		// Any other operator or expression kind, such as BETWEEN or a bare column, ends here with
		// a parse error.
		throw new KDException(BosErrorCode.parse, "unsupported OQL condition: " + expr);
	}

	private static Filter<Object> single(CompareType type, SQLBinaryOpExpr op) {
		// The field is always the left operand, so a condition written value-first yields the
		// value's text as the field.
		return Filter.single(type, field(op.getLeft()), value(op.getRight()));
	}

	private static String field(SQLExpr expr) {
		return expr instanceof SQLName ? ((SQLName) expr).getSimpleName() : expr.toString();
	}

	private static Object value(SQLExpr expr) {
		if (expr instanceof SQLNullExpr) {
			return null;
		}
		if (expr instanceof SQLValuableExpr) {
			// A literal gives its Java value; anything else, such as a column, gives its SQL text.
			return ((SQLValuableExpr) expr).getValue();
		}
		return expr.toString();
	}
}
