package kd.bos.algo.sql.tree;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.NumericType;

/**
 * The result type of a CASE: the type its branches share; numbers of different types give
 * BigDecimal, other mixtures AnyType, null branches do not count.
 */
class CaseWhenTypes {

	private CaseWhenTypes() {
	}

	static DataType guessDataType(Expr caseExpr, CaseWhenClause[] whenClauses, boolean hasElse) {
		DataType type = DataType.NullType;
		int n = whenClauses.length + (hasElse ? 1 : 0);
		for (int i = 0; i < n; i++) {
			DataType t = i < whenClauses.length ? whenClauses[i].getResultExpr().getDataType()
					: caseExpr.getChild(caseExpr.getChildrenCount() - 1).getDataType();
			if (t == DataType.NullType || t == type) {
				continue;
			}
			if (type == DataType.NullType) {
				type = t;
			} else if (type instanceof NumericType && t instanceof NumericType) {
				type = DataType.BigDecimalType;
			} else {
				return DataType.AnyType;
			}
		}
		return type;
	}
}
