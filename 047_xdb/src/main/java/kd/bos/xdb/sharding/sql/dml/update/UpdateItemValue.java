package kd.bos.xdb.sharding.sql.dml.update;

import com.alibaba.druid.sql.ast.SQLExpr;

/**
 * The value a SET item assigns: its expression, the parameters it uses and, for one parameter or a
 * literal, that value.
 */
public final class UpdateItemValue {
	/**
	 * SINGLE: one value (a parameter or a literal); MULTI: an expression over several parameters.
	 */
	public enum ValueType {
		SINGLE, MULTI
	}

	private final SQLExpr expr;
	private final ValueType valueType;
	private final Object param;
	private final int varRefCount;
	private final boolean onlyVarRef;

	UpdateItemValue(SQLExpr expr, ValueType valueType, Object param, int varRefCount, boolean onlyVarRef) {
		this.expr = expr;
		this.valueType = valueType;
		this.param = param;
		this.varRefCount = varRefCount;
		this.onlyVarRef = onlyVarRef;
	}

	public SQLExpr getExpr() {
		return expr;
	}

	public ValueType getValueType() {
		return valueType;
	}

	public Object getParam() {
		return param;
	}

	public int getVarRefCount() {
		return varRefCount;
	}

	public boolean isOnlyVarRef() {
		return onlyVarRef;
	}
}
