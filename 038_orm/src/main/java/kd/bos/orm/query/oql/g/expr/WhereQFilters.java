/*
 * Converts a where expression string into a QFilter tree. parseFrom parses the text once with the
 * Druid SQL parser in MySQL dialect. createQFilter walks the parsed expression: AND/OR become
 * QFilter and/or calls, and each comparison, in-list or null test becomes one QFilter.
 * Placeholders take values from params strictly in the order the walk meets them, left operand
 * before right. usedParamCount reports how many the last call consumed; each call resets it, so
 * one parsed instance can serve several parameter sets. Unsupported shapes or operators raise
 * IllegalArgumentException.
 */
package kd.bos.orm.query.oql.g.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import com.alibaba.druid.DbType;
import com.alibaba.druid.sql.SQLUtils;
import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExpr;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOpExprGroup;
import com.alibaba.druid.sql.ast.expr.SQLBinaryOperator;
import com.alibaba.druid.sql.ast.expr.SQLBooleanExpr;
import com.alibaba.druid.sql.ast.expr.SQLCharExpr;
import com.alibaba.druid.sql.ast.expr.SQLIdentifierExpr;
import com.alibaba.druid.sql.ast.expr.SQLInListExpr;
import com.alibaba.druid.sql.ast.expr.SQLIntegerExpr;
import com.alibaba.druid.sql.ast.expr.SQLNullExpr;
import com.alibaba.druid.sql.ast.expr.SQLNumberExpr;
import com.alibaba.druid.sql.ast.expr.SQLPropertyExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;

import kd.bos.orm.query.QFilter;

/**
 * A where expression ("a.enable=? and (b>1 or c like 'x%')") parsed into a QFilter: and/or as
 * nests, "?" taking the parameters in order (one "?" in an in-list may take a collection), a
 * property on the right side giving a property comparison.
 */
public class WhereQFilters {

    private final SQLExpr expr;
    /**
     * Counts placeholders even past the end of params, so a value greater than params.length shows
     * that values were missing.
     */
    private int usedParamCount;

    private WhereQFilters(SQLExpr expr) {
        this.expr = expr;
    }

    public static WhereQFilters parseFrom(String exp) {
        return new WhereQFilters(SQLUtils.toSQLExpr(exp, DbType.mysql));
    }

    public int usedParamCount() {
        return usedParamCount;
    }

    public QFilter createQFilter(Object[] params) {
        usedParamCount = 0;
        // A null params is treated as empty, so every placeholder then yields null.
        return toFilter(expr, params == null ? new Object[0] : params);
    }

    private QFilter toFilter(SQLExpr e, Object[] params) {
        if (e instanceof SQLBinaryOpExprGroup) {
            SQLBinaryOpExprGroup g = (SQLBinaryOpExprGroup) e;
            QFilter f = null;
            for (SQLExpr item : g.getItems()) {
                QFilter next = toFilter(item, params);
                // Folded left in item order; for example, "a or b or c" becomes (a.or(b)).or(c).
                f = f == null ? next : (g.getOperator() == SQLBinaryOperator.BooleanOr ? f.or(next) : f.and(next));
            }
            return f;
        }
        if (e instanceof SQLInListExpr) {
            SQLInListExpr in = (SQLInListExpr) e;
            List<Object> values = new ArrayList<>();
            for (SQLExpr item : in.getTargetList()) {
                Object v = value(item, params);
                // One lone placeholder holding a collection or an array expands into the list. For
                // example, "id in (?)" with [1,2,3] gives values 1, 2 and 3, while "id in (?, ?)"
                // adds each parameter as one value.
                if (in.getTargetList().size() == 1 && v instanceof Collection) {
                    values.addAll((Collection<?>) v);
                } else if (in.getTargetList().size() == 1 && v instanceof Object[]) {
                    values.addAll(Arrays.asList((Object[]) v));
                } else {
                    values.add(v);
                }
            }
            // The left side is rendered back to text by name and used as the property.
            return new QFilter(name(in.getExpr()), in.isNot() ? "not in" : "in", values);
        }
        if (!(e instanceof SQLBinaryOpExpr)) {
            throw new IllegalArgumentException("unsupported condition: " + SQLUtils.toSQLString(e));
        }
        SQLBinaryOpExpr b = (SQLBinaryOpExpr) e;
        SQLBinaryOperator op = b.getOperator();
        if (op == SQLBinaryOperator.BooleanAnd || op == SQLBinaryOperator.BooleanOr) {
            QFilter left = toFilter(b.getLeft(), params);
            QFilter right = toFilter(b.getRight(), params);
            // The left side is converted first, so its placeholders take the earlier parameters.
            return op == SQLBinaryOperator.BooleanAnd ? left.and(right) : left.or(right);
        }
        String property = name(b.getLeft());
        // Only null tests reach here. The right operand is not read, so it consumes no parameter.
        if (op == SQLBinaryOperator.Is || op == SQLBinaryOperator.IsNot) {
            return new QFilter(property, op == SQLBinaryOperator.Is ? "is null" : "is not null", null);
        }
        String cp;
        switch (op) {
            case Equality: cp = "="; break;
            case NotEqual: cp = "!="; break;
            case LessThanOrGreater: cp = "<>"; break;
            case GreaterThan: cp = ">"; break;
            case GreaterThanOrEqual: cp = ">="; break;
            case LessThan: cp = "<"; break;
            case LessThanOrEqual: cp = "<="; break;
            case Like: cp = "like"; break;
            case NotLike: cp = "not like"; break;
            default:
                throw new IllegalArgumentException("unsupported operator: " + op.name);
        }
        SQLExpr right = b.getRight();
        // An identifier or dotted name on the right, as in "a.qty > b.qty", gives a
        // property-to-property comparison (the true flag) and consumes no parameter.
        if (right instanceof SQLIdentifierExpr || right instanceof SQLPropertyExpr) {
            return new QFilter(property, cp, name(right), true);
        }
        return new QFilter(property, cp, value(right, params));
    }

    private static String name(SQLExpr e) {
        // Renders through Druid in MySQL syntax, so the property text follows Druid's formatting
        // rather than the original spelling.
        return SQLUtils.toSQLString(e, DbType.mysql);
    }

    private Object value(SQLExpr e, Object[] params) {
        if (e instanceof SQLVariantRefExpr) {
            // Too few parameters yield null but still advance the count. For example, "a=? and
            // b=?" with one value gives b = null and a count of 2.
            if (usedParamCount >= params.length) {
                usedParamCount++;
                return null;
            }
            return params[usedParamCount++];
        }
        if (e instanceof SQLIntegerExpr) {
            // Literals come back as Druid holds them: numbers as Number, and strings as their text
            // without quotes.
            return ((SQLIntegerExpr) e).getNumber();
        }
        if (e instanceof SQLNumberExpr) {
            return ((SQLNumberExpr) e).getNumber();
        }
        if (e instanceof SQLCharExpr) {
            return ((SQLCharExpr) e).getText();
        }
        if (e instanceof SQLBooleanExpr) {
            return ((SQLBooleanExpr) e).getBooleanValue();
        }
        if (e instanceof SQLNullExpr) {
            return null;
        }
        throw new IllegalArgumentException("unsupported value: " + SQLUtils.toSQLString(e));
    }
}
