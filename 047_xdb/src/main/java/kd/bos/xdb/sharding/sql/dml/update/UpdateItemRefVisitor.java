/*
 * Walks a SET value's expression and collects, in visiting order, the parameter values its '?'
 * marks point to. It then sorts the value into one of three kinds: a bare mark, a value with no
 * marks (a literal or another expression), or an expression over marks.
 */
package kd.bos.xdb.sharding.sql.dml.update;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.expr.SQLValuableExpr;
import com.alibaba.druid.sql.ast.expr.SQLVariantRefExpr;
import com.alibaba.druid.sql.visitor.SQLASTVisitorAdapter;

/**
 * Reads the parameters a SET value uses.
 */
public final class UpdateItemRefVisitor {
	private final Object[] params;

	public UpdateItemRefVisitor(Object[] params) {
		this.params = params;
	}

	public UpdateItemValue visitUpdateItemValue(SQLExpr value) {
		List<Object> used = new ArrayList<>(2);
		value.accept(new SQLASTVisitorAdapter() {
			@Override
			public boolean visit(SQLVariantRefExpr x) {
				if ("?".equals(x.getName())) {
					int i = x.getIndex();
					// Null params, or an index outside them, records null instead of failing, so
					// the count still matches the number of marks.
					used.add(params != null && i >= 0 && i < params.length ? params[i] : null);
				}
				return true;
			}
		});
		boolean onlyVarRef = value instanceof SQLVariantRefExpr;
		if (onlyVarRef) {
			return new UpdateItemValue(value, UpdateItemValue.ValueType.SINGLE, used.isEmpty() ? null : used.get(0), used.size(), true);
		}
		if (used.isEmpty()) {
			// An expression with no marks that is not a literal, such as a column reference, gets
			// a null value.
			Object literal = value instanceof SQLValuableExpr ? ((SQLValuableExpr) value).getValue() : null;
			return new UpdateItemValue(value, UpdateItemValue.ValueType.SINGLE, literal, 0, false);
		}
		// An expression such as ? + 1 is MULTI even with one mark; its param is then the array of
		// the used values, not a single value.
		return new UpdateItemValue(value, UpdateItemValue.ValueType.MULTI, used.toArray(), used.size(), false);
	}
}
