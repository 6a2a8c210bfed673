package kd.bos.xdb.sharding.sql.parser;

import com.alibaba.druid.sql.ast.SQLExpr;

/**
 * A condition holding a parameter, with the parameter's position among the conditions' ones.
 */
public final class ConditionInfo {
	private final SQLExpr expr;
	private final int posIndex;

	public ConditionInfo(SQLExpr expr, int posIndex) {
		this.expr = expr;
		this.posIndex = posIndex;
	}

	public SQLExpr getSQLExpr() {
		return expr;
	}

	public int getPosIndex() {
		return posIndex;
	}

	@Override
	public String toString() {
		return expr + "#" + posIndex;
	}
}
