package kd.bos.algo.sql.tree;

import java.util.Optional;

import kd.bos.algo.DataType;
import kd.bos.algo.sql.tree.calc.Calc;
import kd.bos.algo.sql.tree.calc.CompileContext;

/**
 * WHEN condition THEN result, one branch of a CASE; for a simple CASE the condition is the value
 * compared with the CASE value.
 */
public class CaseWhenClause extends Expr {

	public CaseWhenClause(Optional<NodeLocation> location, Expr conditionExpr, Expr resultExpr) {
		super(location, new Expr[] { conditionExpr, resultExpr }, new DataType[] { DataType.AnyType, DataType.AnyType });
	}

	public Expr getConditionExpr() {
		return children[0];
	}

	public Expr getResultExpr() {
		return children[1];
	}

	@Override
	public DataType getDataType() {
		return getResultExpr().getDataType();
	}

	@Override
	public String sql() {
		return "WHEN " + getConditionExpr().sql() + " THEN " + getResultExpr().sql();
	}

	@Override
	public Calc compile(CompileContext context) {
		return compileChild(context, 1);
	}
}
